/*
 * Keeps two process-wide key/value stores of settings, one persistent and one non-persistent, and
 * notifies registered handlers when either changes. Each save or remove writes into the instance's
 * map and then calls onSettingsChanged. That method passes the change to each registered handler
 * whose getContextType matches this instance, unless a batch is open. Typed getters cast the
 * stored object, so reading a key as a different type than it was saved with throws
 * ClassCastException.
 */
package com.mitetia.application;

import com.mitetia.Log;
import com.mitetia.definitions.priceconversion.Price;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContextSettings
{
	private static final String TAG = "ContextSettings"; 
	
	public interface ContextSettingsChangedHandler
	{
		public void onContextSettingsChanged();
		public ContextType getContextType();
	}
	
	public static enum ContextType
	{
		Persistent,
		NonPersistent;
	}
	
	public static final ContextSettings persistent = new ContextSettings(ContextType.Persistent); 
	public static final ContextSettings nonpersistent = new ContextSettings(ContextType.NonPersistent);
	
	/**
	 * Static and shared by both instances; handlers select a store through getContextType. The
	 * copy-on-write list lets handlers register or unregister while onSettingsChanged iterates.
	 * The contains check keeps a handler from being added twice, so it gets one call per
	 * notification.
	 */
	private static List<ContextSettingsChangedHandler> mContextSettingsChangedHandlers = new CopyOnWriteArrayList<>();
	public static void registerForContextSettingsChanges(ContextSettingsChangedHandler handler)
	{
	    if(!mContextSettingsChangedHandlers.contains(handler))
	        mContextSettingsChangedHandlers.add(handler);
	}
	
	public static void unregisterForContextSettingsChanges( ContextSettingsChangedHandler handler )
	{
	    if(mContextSettingsChangedHandlers.contains(handler))
	        mContextSettingsChangedHandlers.remove(handler);
	}
	
	//==================================================================================================
	// Begin instance
	
	
	private final ContextType mContextType;
	
	private ContextSettings(ContextType type)
	{
		mContextType = type;
	}
	
	/**
	 * Values are stored boxed under the type they were saved with: Integer, Long, Float, Boolean,
	 * String or Price.
	 */
	private Map<String, Object> mContextSettings = new HashMap<String, Object>();

	/**
	 * Nesting depth of open batches; notifications go out only while it is zero.
	 */
	private int mBeginBatchCounter = 0;
	
	private void onSettingsChanged(String name)
	{
		// Each handler runs inside its own try, so an exception from one is logged and the
		// remaining handlers are still called.
		if(mBeginBatchCounter == 0)
		    for(ContextSettingsChangedHandler handler : mContextSettingsChangedHandlers)
		    	if(mContextType.equals(handler.getContextType()))
		    		try
		    		{
		    			handler.onContextSettingsChanged();
		    		} catch(Exception ex) { Log.e(TAG, "onSettingsChanged(), Error.", ex); }
	}

    public void beginBatchUpdate()
    {
    	mBeginBatchCounter++;
    }

    public void endBatchUpdate(boolean dataChanged)
    {
    	// Clamping at zero keeps an unmatched end call from leaving the counter negative, which
    	// would suppress later notifications. Example: begin, begin, end(true) leaves depth 1 and
    	// notifies nobody; the next end(true) reaches 0 and sends one notification. If that last
    	// call passes false, changes made during the batch are never announced.
    	mBeginBatchCounter--;
    	if(mBeginBatchCounter < 0)
    		mBeginBatchCounter = 0;
    	if(dataChanged && mBeginBatchCounter == 0)
    		onSettingsChanged("");
    }
    
	// ctxStickSettings.clear()
	public void clear()
	{
		// Unlike remove and the save methods, clearing does not notify handlers.
		mContextSettings.clear();
	}
	
	// ctxStickSettings.remove("name");
	public void remove(String name)
	{
        mContextSettings.remove(name);
        onSettingsChanged(name);
	}
	
	// ctxStickSettings.saveString("name", "value");
	public void saveString(String name, String value)
	{
		mContextSettings.put(name, value);
        onSettingsChanged(name);
	}	
	
	// String value = ctxStickSettings.getString("name");
	public String getString(String name)
	{
	    // A missing key is logged at debug level and returns null. A key present with a null value
	    // returns null without logging.
	    if(mContextSettings.containsKey(name))
		    return (String)mContextSettings.get(name);
	    Log.d(TAG, "getString(), name: "+name+" not found. keys: "+mContextSettings.keySet());
	    return null;
	}
	
	// String value = ctxStickSettings.getString("name", "default value");
	public String getString(String name, String defaultValue)
	{
	    String value = (String)mContextSettings.get(name);
	    return (value != null ? value : defaultValue);
	}
	
	// ctxStickSettings.saveInt("name", 53);
	public void saveInt(String name, int value)
	{
		mContextSettings.put(name, value);
		onSettingsChanged(name);
	}
	
	// Integer value = ctxStickSettings.getInt("name");
	public Integer getInt(String name)
	{
	    // Returns null for a missing key, so callers must not unbox the result directly.
	    return (Integer)mContextSettings.get(name);
	}

	// int value = ctxStickSettings.getInt("name", 53);
	public int getInt(String name, int defaultValue)
	{
	    Integer value = (Integer)mContextSettings.get(name);
	    // Example: after saveInt("n", 5), getInt("n", 53) gives 5, and for an absent key it gives
	    // 53.
	    return (value != null)?value:defaultValue;
	}

    // ctxStickSettings.saveLong("name", 53L);
    public void saveLong(String name, long value)
    {
        mContextSettings.put(name, value);
        onSettingsChanged(name);
    }

    // Long value = ctxStickSettings.getLong("name");
    public Long getLong(String name)
    {
        return (Long)mContextSettings.get(name);
    }

    // long value = ctxStickSettings.getLong("name", 53L);
    public long getLong(String name, long defaultValue)
    {
        Long value = (Long)mContextSettings.get(name);
        return (value != null)?value:defaultValue;
    }
    
    public void saveFloat(String name, float value)
    {
        mContextSettings.put(name, value);
        onSettingsChanged(name);
    }

    public Float getFloat(String name)
    {
        return (Float)mContextSettings.get(name);
    }

    public float getFloat(String name, float defaultValue)
    {
        Float value = (Float)mContextSettings.get(name);
        return (value != null)?value:defaultValue;
    }
    
    public void savePrice(String name, Price price)
    {
        mContextSettings.put(name, price);
        onSettingsChanged(name);
    }

    public Price getPrice(String name)
    {
        return (Price)mContextSettings.get(name);
    }

    public Price getPrice(String name, Price defaultValue)
    {
    	// The only lenient getter: a value of another type is logged and the default is returned
    	// instead of throwing ClassCastException.
    	Object objVal = mContextSettings.get(name);
    	if(objVal != null)
    	{
    		if(objVal instanceof Price)
		        return (Price)objVal;
    		
            Log.d(TAG, "getPrice(), Value with name '%s' is of type %s", name, objVal.getClass().getName());
    	}
    	else
            Log.v(TAG, "getPrice(), No value saved with name '%s'", name);

	    return defaultValue;
    }
    
    public void saveBool(String name, boolean value)
    {
        mContextSettings.put(name, value);
        onSettingsChanged(name);
    }

    public Boolean getBool(String name)
    {
        return (Boolean)mContextSettings.get(name);
    }

    public boolean getBool(String name, boolean defaultValue)
    {
        Boolean value = (Boolean)mContextSettings.get(name);
        return (value != null)?value:defaultValue;
    }
    
    public Map<String, Object> getAllContextSettings()
    {
        // Returns the live internal map, so writes through it change the store without any handler
        // being notified.
        return mContextSettings;
    }
    
}
