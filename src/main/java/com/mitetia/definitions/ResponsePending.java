/*
 * Maps integer codes 0 to 5 to shared ResponsePending instances, working as an enum that accepts
 * codes outside its list. The static block creates the six constants and records them in map and
 * in the mValues array in code order. get looks up map and, for a missing code, logs an error,
 * creates an instance without a name and appends it to both.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object for the enum ResponsePending
 *  
 */
@AsEnum
public class ResponsePending {
    private static final String TAG = "ResponsePending";
    /**
     * Shared by the static block and get; declaring it ahead of the static block makes it non-null
     * when the block fills it.
     */
    private static Map<Integer, ResponsePending> map = new HashMap<Integer, ResponsePending>();

	private final int value;
    @Constant(0) public static final ResponsePending None;
    @Constant(1) public static final ResponsePending Submission;
    @Constant(2) public static final ResponsePending Revision;
    @Constant(3) public static final ResponsePending Pull;
    @Constant(4) public static final ResponsePending Status;
    @Constant(5) public static final ResponsePending NoChange;
    private static ResponsePending[] mValues;
	static {
    	List<ResponsePending> values = new ArrayList<ResponsePending>();
		None = new ResponsePending(0);
		values.add(None);
		Submission = new ResponsePending(1);
		values.add(Submission);
		Revision = new ResponsePending(2);
		values.add(Revision);
		Pull = new ResponsePending(3);
		values.add(Pull);
		Status = new ResponsePending(4);
		values.add(Status);
		NoChange = new ResponsePending(5);
		values.add(NoChange);
		for (ResponsePending v : values) {
			map.put(v.getValue(), v);
		}
		mValues = new ResponsePending[values.size()];
		values.toArray(mValues);
	}

	ResponsePending(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}

	/**
	 * Each unknown code is added once: a repeated call finds the stored instance, so the log and
	 * the array rebuild happen only on the first call.
	 */
	public static ResponsePending get(int value) {
    	ResponsePending ret = map.get(value);
    	if (ret == null) {
        	Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
    		ret = new ResponsePending(value);
    		map.put(value, ret);
    		List<ResponsePending> values = new ArrayList<ResponsePending>();
    		Collections.addAll(values, mValues);
    		values.add(ret);
    		mValues = new ResponsePending[values.size()];
    		values.toArray(mValues);
    	}
    	return ret;
    }

	public ResponsePending[] values()
	{
		return mValues;
	}
	
	/**
	 * Gives only the code, e.g. "ResponsePending(3)" for Pull.
	 */
	public String toString() {
		return "ResponsePending(" + getValue() + ")";
	}
}
