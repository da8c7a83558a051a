package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Enum-like set of sign-in methods whose values double as bit flags. None (0) stands for no flags.
 * Entries that get() creates for unknown values join the same map and array.
 */
@AsEnum
public final class SimpleSignInMethod
{
    private static final String TAG = "SimpleSignInMethod";
    
    @Constant(0)  public static final SimpleSignInMethod None;
    @Constant(1)  public static final SimpleSignInMethod PIN;
    @Constant(2)  public static final SimpleSignInMethod Bio;
    private static SimpleSignInMethod[] mValues;
    /**
     * Declared above the static block so the map already exists when the block fills it; declared
     * below with an initializer, the block would find it null.
     */
    private static Map<Integer, SimpleSignInMethod> map = new HashMap();
    
    static {
        List<SimpleSignInMethod> list = new ArrayList<SimpleSignInMethod>();
        None   = new SimpleSignInMethod(0, "None");  list.add(None);
        PIN    = new SimpleSignInMethod(1, "PIN");  list.add(PIN);
        Bio    = new SimpleSignInMethod(2, "Bio");  list.add(Bio);
        // Construct map of values by key
        for( SimpleSignInMethod elt : list ){
            map.put(elt.getValue(), elt);
        }
        // Then an array for caching
        mValues = new SimpleSignInMethod[list.size()];
        list.toArray(mValues);
    }
    
    private final int value;
    private final String name;

    private SimpleSignInMethod(int value, String name)
    {
        this.value = value;
        this.name = name;
    }
    
    public int getValue()
    {
        return value;
    }
    
    /** Get enum by value. If not already exists, a new one will be added with name "?{value}"
     * @param value
     * @return A SimpleSignInMethod
     */
    public static SimpleSignInMethod get(int value)
    {
        // On a miss, the new entry is stored in the map and appended to a fresh copy of mValues.
        // Later calls with that value return the same instance, and fromFlags tests it too.
        SimpleSignInMethod rval = map.get(value);
        if( rval == null ){
            Log.e(TAG, "get(), Non-existent value " +Integer.toString(value)+ " created and added without name.");
            rval = new SimpleSignInMethod(value, "?" +Integer.toString(value));
            map.put(value, rval);
            List<SimpleSignInMethod> list = new ArrayList<SimpleSignInMethod>();
            Collections.addAll(list, mValues);
            list.add(rval);
            mValues = new SimpleSignInMethod[list.size()];
            list.toArray(mValues);
        }
        return rval;
    }

    @Override
    public String toString()
    {
        return "SimpleSignInMethod." + name;
    }
    
    /** Deduces the set of SimpleSignInMethods implied by a bitfield of flags. */
    public static Set<SimpleSignInMethod> fromFlags(int flags)
    {
        Set<SimpleSignInMethod> rval = new HashSet<SimpleSignInMethod>();
        // Example: flags 3 gives {PIN, Bio} and flags 0 gives an empty set. Every bit of a value
        // must be set, so an entry made by get(3) would also match flags 3.
        for( SimpleSignInMethod ssim : mValues ){
            // None is interpreted as the absence of flags so cannot be included in the set
            if( ssim.getValue() != None.getValue()
            &&  (ssim.getValue() &flags) == ssim.getValue() ){
                rval.add(ssim);
            }
        }
        return rval;
    }
    
    /** Turns a set of SimpleSignInMethods into a bitfield of flags. */
    public static int toFlags(Set<SimpleSignInMethod> set)
    {
        // An empty set, or one holding only None, yields 0.
        int rval = 0;
        for( SimpleSignInMethod ssim : set ){
            rval |= ssim.getValue();
        }
        return rval;
    }
}
