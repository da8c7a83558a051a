/*
 * Shows an hour and minute as a preference row with a text preview, edits it in a TimePicker
 * dialog and persists it as an "hour:minute" string. The dialog's picker is built by
 * onCreateDialogView and loaded from lastHour and lastMinute, which onDialogClosed updates only if
 * the change listener accepts the new time. The initial value is parsed from the persisted or
 * default string by getHour and getMinute.
 */
package com.mitetia.t4android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mitetia.Log;
import com.mitetia.application.chart.SessionTime;
import com.mitetia.t4android.R;

public class TimePickerDialogPreference extends DialogPreference
{
	private static final String TAG = "TimePickerDialogPreference";
	
	/**
	 * Layout placed in the row's widget area; onBindView looks up the preview TextView inside it.
	 */
	private int mItemLayoutId = R.layout.session_time_preference_preview;
	private int lastHour = 0;
	private int lastMinute = 0;
	private TimePicker picker = null;
	private TextView mPreviewTextView;
	
	public TimePickerDialogPreference( Context context, AttributeSet attr )
	{
		super( context, attr );
		initAttrs( attr, 0 );
		
		setPositiveButtonText( "Set" );
		setNegativeButtonText( "Cancel" );
	}
	
	/**
	 * Takes the text before the first colon, so "9:05" gives 9; a string the base-10 parser
	 * rejects throws.
	 */
	public static int getHour( String time )
	{
		String[] pieces = time.split( ":" );
		
		return( Integer.parseInt( pieces[0] ) );
	}
	
	/**
	 * Takes the text after the first colon, so "9:05" gives 5; a string without a colon throws an
	 * index exception.
	 */
	public static int getMinute( String time )
	{
		String[] pieces = time.split( ":" );
		
		return( Integer.parseInt( pieces[1] ) );
	}

    private void initAttrs(AttributeSet attrs, int defStyle)
    {
        setWidgetLayoutResource(mItemLayoutId);
    }
    
    public void setValue( SessionTime value )
    {
    	lastHour = value.getHour();
    	lastMinute = value.getMinute();
    	
    	// Persists SessionTime's own string form, which onSetInitialValue later splits on ":" and
    	// parses back into hour and minute.
    	persistString( value.toString() );
    	
    	notifyChanged(); // notify listeners and UI components.
    }

    public SessionTime getValue()
    {
    	return( new SessionTime( lastHour, lastMinute ) );
    }
    
    @Override
    protected void onBindView( View view )
    {
        super.onBindView( view );
        
        // Kept so onDialogClosed can refresh the preview without waiting for the row to be bound
        // again.
        mPreviewTextView = (TextView) view.findViewById(R.id.session_time_text );
		if( mPreviewTextView != null )
			mPreviewTextView.setText( getValue().toString() );
		else
		{
			Log.e( TAG, TAG + ".onBindView(), TextView 'R.id.session_time_text' not found." );
		}
    }
    
    @Override
    protected View onCreateDialogView()
    {
    	picker = new TimePicker( getContext() );
    	
    	return( picker );
    }
    
    @Override
    protected void onBindDialogView(View v)
    {
        super.onBindDialogView(v);
        
        // The picker was just created by onCreateDialogView, so it starts from the last accepted
        // time, not from any earlier dialog's state.
        picker.setCurrentHour( lastHour );
        picker.setCurrentMinute( lastMinute );
    }

    @Override
    protected void onDialogClosed( boolean positiveResult )
    {
        super.onDialogClosed( positiveResult );
        
        if( positiveResult )
        {
            int hour = picker.getCurrentHour();
            int minute = picker.getCurrentMinute();

        	// No zero padding, so 9:05 is stored as "9:5"; getHour and getMinute still read it
        	// back as 9 and 5.
        	String time = String.valueOf(hour)+":"+String.valueOf(minute);
            
            // A listener returning false vetoes the change, leaving the stored and displayed time
            // untouched.
            if( callChangeListener( time ) )
            {
                lastHour = hour;
                lastMinute = minute;
                persistString( time );
	            if( mPreviewTextView != null )
	                mPreviewTextView.setText( getValue().toString() );
            }
        }
    }
    
    @Override
    protected Object onGetDefaultValue( TypedArray a, int index )
    {
        return( a.getString( index ) );
    }
    
    @Override
    protected void onSetInitialValue( boolean restoreValue, Object defaultValue )
    {
    	String time;
    	
        if( restoreValue )
        {
        	// With no default from XML, a missing stored value falls back to midnight.
        	if( defaultValue==null )
        		time = getPersistedString( "00:00" );
        	else
        		time = getPersistedString( defaultValue.toString() );
        }
        else 
        {
            // Not restoring means nothing is persisted yet, so the XML default is parsed directly.
            time = defaultValue.toString();
        }

        lastHour = getHour( time );
        lastMinute = getMinute( time );
    }
}
