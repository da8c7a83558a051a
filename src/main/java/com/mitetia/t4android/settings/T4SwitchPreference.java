package com.mitetia.t4android.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * SwitchPreference subclass whose constructors all funnel into the three-argument one.
 */
public class T4SwitchPreference extends SwitchPreference
{
	/**
	 * Construct a new SwitchPreference with the given style options.
	 *
	 * @param context The Context that will style this preference
	 */
	public T4SwitchPreference( Context context )
	{
		this( context, null );
	}
	
	/**
	 * Construct a new SwitchPreference with the given style options.
	 *
	 * @param context The Context that will style this preference
	 * @param attrs Style attributes that differ from the default
	 */
	public T4SwitchPreference( Context context, AttributeSet attrs )
	{
		// Uses the theme's switchPreferenceStyle so it looks like a stock SwitchPreference when no
		// style is given.
		this( context, attrs, android.R.attr.switchPreferenceStyle );
	}
	
	/**
	 * Construct a new SwitchPreference with the given style options.
	 *
	 * @param context The Context that will style this preference
	 * @param attrs Style attributes that differ from the default
	 * @param defStyle Theme attribute defining the default style options
	 */
	public T4SwitchPreference( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}
}
