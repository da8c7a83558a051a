/*
 * Lets the user pick an alert sound from the app's built-in T4Sounds or from files in the public
 * ringtones directory, and plays each choice as a sample when it is tapped. A value is stored as
 * "T4:" plus the enum name, as an empty string for None, or as a file's absolute path, and
 * getSummary turns it back into a readable name. The entry lists and the MediaPlayer exist only
 * while the dialog is open: onPrepareDialogBuilder rebuilds the lists and creates the player, and
 * onDialogClosed saves the choice after OK and releases the player. The value is kept in mValue
 * and persisted on every set.
 */
package com.mitetia.t4android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;

import com.mitetia.application.settings.AppSettings;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Sounds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlertSoundListPreference extends ListPreference {
	private static final String TAG = "AlertSndListPreference";

	@SuppressWarnings("unused")
	private static final String SNDPREFNS = "http://prefs.example";
	private String mValue;
	/**
	 * Display names and stored values at matching positions; both are empty until the dialog is
	 * prepared.
	 */
	List<String> mEntries = new ArrayList<String>();
	List<String> mEntryValues = new ArrayList<String>();

	private MediaPlayer mMediaPlayer;
	private boolean mSampleWithVolumeSetting;
	/**
	 * Position chosen in the dialog, or -1 when the current value is not in the list.
	 */
	private int mClickedDialogEntryIndex;

	public AlertSoundListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlertSoundPickerDialogPreference, 0, 0);
		// Whether samples play at the user's alert volume; defaults to true.
		this.mSampleWithVolumeSetting = a.getBoolean(R.styleable.AlertSoundPickerDialogPreference_sampleWithVolumeSetting, true);
		a.recycle();

		this.setEntries(new CharSequence[0]);
		this.setEntryValues(new CharSequence[0]);
	}

	public AlertSoundListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlertSoundPickerDialogPreference, defStyle, 0);
		this.mSampleWithVolumeSetting = a.getBoolean(R.styleable.AlertSoundPickerDialogPreference_sampleWithVolumeSetting, true);
		a.recycle();

		this.setEntries(new CharSequence[0]);
		this.setEntryValues(new CharSequence[3]);
	}

	@Override
	public void setValue(String value) {
		mValue = value;
		persistString(value);
	}

	@Override
	public void setValueIndex(int index) {
		if (mEntryValues != null) {
			setValue(mEntryValues.get(index));
		}
	}

	@Override
	public String getValue() {
		return mValue;
	}

	public boolean getSampleWithVolumeSetting() {
		return mSampleWithVolumeSetting;
	}

	public void setSampleWithVolumeSetting(boolean sampleWithVolumeSetting) {
		mSampleWithVolumeSetting = sampleWithVolumeSetting;
	}

	public CharSequence getEntry() {
		int index = getValueIndex();
		return index >= 0 && mEntries != null ? mEntries.get(index) : null;
	}

	/**
	 * Scans from the end, so when a value repeats the last match wins; returns -1 for a null or
	 * unknown value.
	 */
	public int findIndexOfValue(String value) {
		if (value != null && mEntryValues != null) {
			for (int i = mEntryValues.size() - 1; i >= 0; i--) {
				if (mEntryValues.get(i).equals(value)) {
					return i;
				}
			}
		}
		return -1;
	}

	private int getValueIndex() {
		return findIndexOfValue(mValue);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// onDialogClosed releases the player created here, so playSong can only run while the
		// dialog is open.
		mMediaPlayer = new MediaPlayer();
		mEntries.clear();
		mEntryValues.clear();

		for (T4Sounds soundItem : T4Sounds.values()) {
			mEntries.add(soundItem.getDescription());

			// None is stored as an empty string, which playSong treats as silence and getSummary
			// shows as the none text.
			if (soundItem != T4Sounds.None) {
				mEntryValues.add("T4:" + soundItem.name());
			} else {
				mEntryValues.add("");
			}
		}

		try {
			File ringToneDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
			if (ringToneDirectory.exists() && ringToneDirectory.isDirectory()) {
				File[] ringTones = ringToneDirectory.listFiles();
				// Files come after the built-in sounds, so their indexes start after the last
				// T4Sounds entry.
				for (File ringTone : ringTones) {
					Log.d(TAG, "onPrepareDialogBuilder(), RINGTONE: " + ringTone.getAbsolutePath());
					mEntries.add(ringTone.getName());
					mEntryValues.add(ringTone.getAbsolutePath());
				}
			}
		} catch (Exception ex) {
			// If reading storage fails, the error is logged and the list keeps only the built-in
			// sounds.
			Log.e(TAG, "Error loading external ring tones.", ex);
		}

		mClickedDialogEntryIndex = getValueIndex();
		builder.setSingleChoiceItems(mEntries.toArray(new CharSequence[mEntries.size()]), mClickedDialogEntryIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mClickedDialogEntryIndex = which;

						// Tapping only previews the sound; the value is saved in onDialogClosed.
						String pathToSound = mEntryValues.get(which);
						try {
							playSong(pathToSound);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});

		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);
	}

	@Override
	public CharSequence getSummary() {

		String displayText = getValue();

		try {
			// An unknown name after "T4:" throws inside the try, and the raw stored value becomes
			// the summary; a null value likewise stays null.
			if (displayText.isEmpty()) {
				displayText = getContext().getString(R.string.prefs_sound_sound_file_none);
			} else if (displayText.startsWith("T4:")) {
				displayText = T4Sounds.valueOf(displayText.substring(3)).getDescription();
			} else {
				File soundFile = new File(displayText);
				if (soundFile.exists()) {
					displayText = soundFile.getName();
				} else {
					displayText = "<" + getContext().getString(R.string.prefs_sound_sound_file_missing) + ">";
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "getSummary(), Error", ex);
		}

		return displayText;
	}

	private void playSong(String path) throws IllegalArgumentException, IllegalStateException, IOException {

		Log.d(TAG, "playSong(), path: " + path);
		if (path.isEmpty()) {
			return;
		}

		// reset returns a player that may already hold a sample to its idle state, which
		// setDataSource requires.
		mMediaPlayer.reset();

		if (path.startsWith("T4:")) {

			T4Sounds soundItem = T4Sounds.valueOf(path.substring(3));
			// A built-in sound is addressed by an android.resource URI made from the package name
			// and the sound's resource ID.
			String uriPath = "android.resource://" + getContext().getPackageName() + "/" + soundItem.getResourceID();
			mMediaPlayer.setDataSource(getContext(), Uri.parse(uriPath));
		} else {
			mMediaPlayer.setDataSource(getContext(), Uri.fromFile(new File(path)));
		}

		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);

		// Logarithmic volume scale: attenuation grows with log of the remaining range
		final float actualVolume;
		final float maxVolume = 1;
		// Equals log(10)/log(100) = 0.5, so a sample played without the volume setting plays at
		// half volume.
		final float minVolume = (float) (Math.log(10) / Math.log(100));
		if (mSampleWithVolumeSetting) {
			// For example, an AlertVolume of 80 gives log(20)/log(100) ≈ 0.65 and a playback
			// volume of about 0.35, while an AlertVolume of 0 gives 1 and so silence.
			float userVolume = (float) (Math.log(100 - AppSettings.instance.Sounds.AlertVolume) / Math.log(100));
			actualVolume = userVolume;
		} else {
			actualVolume = minVolume;
		}

		mMediaPlayer.setVolume(maxVolume - actualVolume, maxVolume - actualVolume);

		// prepare blocks until the source is ready, and playback then starts at once.
		mMediaPlayer.prepare();
		mMediaPlayer.start();
	}

	/**
	 * Looks up a media-store audio item by exact title and returns its file path, or an empty
	 * string when nothing matches.
	 */
	public String findPathFromName(String name) {
		Cursor cur = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				"title=?", new String[] { String.valueOf(name) }, null);
		String path = "";

		if (cur.moveToFirst()) {
			int column = cur.getColumnIndex("_data");
			path = cur.getString(column);
		}

		cur.close();
		return path;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// A value is saved only after OK, with a valid selection, and when the change listener
		// accepts it.
		if (positiveResult && mClickedDialogEntryIndex >= 0 && mEntryValues != null) {
			String value = mEntryValues.get(mClickedDialogEntryIndex);
			if (callChangeListener(value)) {
				setValue(value);
			}
		}

		mMediaPlayer.stop();
		mMediaPlayer.release();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the persisted string is read, falling back to the current mValue;
		// otherwise the XML default is used.
		setValue(restoreValue ? getPersistedString(mValue) : (String) defaultValue);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.value = getValue();
		return myState;
	}

	/**
	 * Carries the value across instance-state saves when the preference is not persistent.
	 */
	private static class SavedState extends BaseSavedState {

		String value;

		public SavedState(Parcel source) {
			super(source);
			value = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}

		};
	}

}
