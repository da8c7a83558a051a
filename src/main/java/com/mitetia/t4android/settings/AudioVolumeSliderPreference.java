/*
 * A SeekBarPreference subclass for audio volume that holds a range of 0 to 100, a step of 1 and a
 * default of 80; progress changes go straight to SeekBarPreference.
 */
package com.mitetia.t4android.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

public class AudioVolumeSliderPreference extends SeekBarPreference {

	private final String TAG = getClass().getName();

	/**
	 * Default volume on the 0 to 100 scale set by mMinValue and mMaxValue.
	 */
	private static final int DEFAULT_VALUE = 80;

	private int mMaxValue = 100;
	private int mMinValue = 0;
	private int mInterval = 1;
	private int mCurrentValue;
	private String mUnitsLeft = "";
	private String mUnitsRight = "";
	private SeekBar mSeekBar;

	private TextView mStatusText;

	public AudioVolumeSliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPreference(context, attrs);
	}

	public AudioVolumeSliderPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPreference(context, attrs);
	}

	private void initPreference(Context context, AttributeSet attrs) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		super.onProgressChanged(seekBar, progress, fromUser);
	}

}
