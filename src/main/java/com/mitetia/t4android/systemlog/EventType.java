/*
 * Enumerates the kinds of system log events, each with a numeric code, a display description and
 * an icon resource. A static map built once from values() turns a code back into its constant, and
 * any code it lacks maps to Other.
 */
package com.mitetia.t4android.systemlog;

import com.mitetia.t4android.R;

import java.util.HashMap;
import java.util.Map;

public enum EventType
{
	/**
	 * Every constant currently uses the same icon.
	 */
	System( 0, "System", R.drawable.t4_mode_undef ),
	Login( 1, "Login", R.drawable.t4_mode_undef ),
	Logout( 2, "Logout", R.drawable.t4_mode_undef ),
	Connect( 3, "Connect", R.drawable.t4_mode_undef ),
	Disconnect( 4, "Disconnect", R.drawable.t4_mode_undef ),
	Error( 5, "Error", R.drawable.t4_mode_undef ),
	Other( 6, "Other", R.drawable.t4_mode_undef );

	private final int value;
	private final String descr;
	private final int iconRes;
	
	private EventType( int value, String descr, int res )
	{
		this.value = value;
		this.descr = descr;
		this.iconRes = res;
	}
	
    public int getValue()
    {
    	return( value );
    }
    
    public String getDecription()
    {
    	return( descr );
    }
    
    public int getIconlRes()
    {
    	return( iconRes );
    }
    
    /**
     * Keyed by getValue, so codes must stay unique or later constants replace earlier ones.
     */
    private static Map<Integer,EventType> map = new HashMap<Integer,EventType>();
    static
    {
        for( EventType type : EventType.values() )
        {
            map.put( type.getValue(), type );
        }
    }
    
    public static EventType get( int value )
    {
    	EventType type = map.get( value );

    	return( type!=null ? type : EventType.Other );
    }
    
    @Override
    public String toString()
    {
    	// Returns the constant name, which here matches each description.
    	return( name() );
    }
}
