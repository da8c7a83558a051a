/*
 * Shows a dialog with a numeric stepper and a ten-key keypad for picking a volume from 0 to
 * MAX_VOLUME. Each keypad key looks up a value in one of three tables (fixed X and Y tables, or
 * the user-editable Z table), and that value is either appended as digits to the current number or
 * added to it, depending on the sum toggle. The mode, sum flag and Z table live in an immutable
 * VolumePickerState that is replaced on every change. That state is saved in the instance Bundle,
 * and stored as JSON in persistent settings while the connection service bound in onStart is
 * available; once the service connects, the stored JSON is loaded and the keypad relabelled. On OK
 * the stepper value goes to the target fragment through onActivityResult, or else to the
 * registered OnVolumeSelectedListener together with the request code and tag taken from the
 * arguments.
 */
package com.mitetia.t4android.volumepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.gson.Gson;
import com.mitetia.application.ContextSettings;
import com.mitetia.connection.T4Service;
import com.mitetia.t4android.R;
import com.mitetia.t4android.views.TextStepper;

import java.util.HashMap;
import java.util.Map;

public class VolumePickerDialogFragment
	extends AppCompatDialogFragment
	{
	// Intent extra key for the selected volume.
	public static final String VOLUME_VALUE = "VOLUME_VALUE";

	private static final String TAG = "VolumePickerDlgFrag";

	// Argument keywords.
	// These are used internally, but inserted/extracted from the supplied/retrieved Bundle.
	private static final String ARG_TITLE = "dialog_title";
	private static final String ARG_VALUE = "volumepicker__initial_value";
	/**
	 * Only the four-argument newInstance writes this key and ARG_TAG; onCreateDialog falls back to
	 * 0 and "" when they are absent.
	 */
	private static final String ARG_REQUESTCODE = "volumepicker_requestcode";
	private static final String ARG_TAG = "volumepicker_tag";

	// When true, the connection service is not bound.
	private static final boolean OFFLINE_MODE = false;

	/**
	 * Upper bound used both for the stepper range and for the checks in processNumberKey; a key
	 * press whose result would exceed it is ignored, so 12345 followed by an X key 6 (123456)
	 * leaves the value unchanged.
	 */
	private static final int MAX_VOLUME = 99999;


/**
 * Identity table, so in X mode each key enters its own digit.
 */
private static final int[] X_VALUES = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
/**
 * In append mode a Y key adds its digits, so value 2 followed by key 3 gives "2" + "10" = 210; in
 * sum mode the same key adds 10.
 */
private static final int[] Y_VALUES = new int[] { 0, 1, 5, 10, 20, 25, 50, 75, 100, 200 };
/**
 * Starting Z table. The initial mState holds this very array, so long-click assignments made
 * before any state is restored write into it.
 */
private static final int[] DEFAULT_Z_VALUES = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 10, 15 };

	/**
	 * Keypad mode with an int code; the code is what writeToParcel stores and what get maps back
	 * from.
	 */
	private enum KeypadMode
	    {
		X(0),
		Y(1),
		Z(2);

		private final int value;

		KeypadMode(int value) { this.value = value; }

		public int getValue() { return value; }

		/**
		 * Filled once by the static block below from values(), giving a code-to-constant lookup.
		 */
		private static Map<Integer, KeypadMode> map = new HashMap<>();

		static
			{
			for (KeypadMode type : KeypadMode.values())
				map.put(type.getValue(), type);
			}

		/**
		 * Returns null for any code other than 0, 1 or 2.
		 */
		public static KeypadMode get(int type) {
			return map.get(type);
			}
		}

	// DATA MEMBERS
	private TextView mTitleTextView;
	/**
	 * Holds the current volume; every keypad action, the OK handler and long-click assignment read
	 * and write through it.
	 */
	private TextStepper mStepper;
	/**
	 * mButtonX, mButtonY and mButtonZ act as a radio group; the code keeps exactly one checked in
	 * onToggleButtonClick and updateOnState.
	 */
	private ToggleButton mButtonX;
	private ToggleButton mButtonY;
	private ToggleButton mButtonZ;
	/**
	 * Chooses sum mode (checked) or append mode (unchecked) for processNumberKey.
	 */
	private ToggleButton mButtonSum;
	private Button mButtonClear;
	private Button mButton0;
	private Button mButton1;
	private Button mButton2;
	private Button mButton3;
	private Button mButton4;
	private Button mButton5;
	private Button mButton6;
	private Button mButton7;
	private Button mButton8;
	private Button mButton9;

	// Interface callback
	private VolumePickerDialogFragment.OnVolumeSelectedListener mCallback;
	/**
	 * Echoed back to mCallback so a caller with several pickers can tell the results apart.
	 */
	private int mCallbackRequestCode;
	private String mCallbackTag;

	// PERSISTED STATE
	private VolumePickerState mState = new VolumePickerState(KeypadMode.X, true, DEFAULT_Z_VALUES);
	/**
	 * Same key is used for the Parcelable in the instance Bundle and for the JSON string in
	 * persistent settings.
	 */
	private static final String STATE_VOLUME_PICKER = "volumepicker.config";

	/**
	 * Variant without request code or tag; the listener then receives 0 and "".
	 */
	public static VolumePickerDialogFragment newInstance(String title, int initialValue)
		{
		VolumePickerDialogFragment frag = new VolumePickerDialogFragment();

		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putInt(ARG_VALUE, initialValue);
		frag.setArguments(args);
		return frag;
		}

	/**
	 * Stores all four values in the arguments Bundle so they survive fragment recreation.
	 */
	@SuppressWarnings({ "WeakerAccess", "unused" })
	public static VolumePickerDialogFragment newInstance(String title, int initialValue, int requestCode, String tag)
		{
		VolumePickerDialogFragment frag = new VolumePickerDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putInt(ARG_VALUE, initialValue);
		args.putInt(ARG_REQUESTCODE, requestCode);
		args.putString(ARG_TAG, tag);
		frag.setArguments(args);
		return frag;
		}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
		{
		// Keep fragment alive even though host is changing configuration.
		Log.d(TAG, "onCreateDialog()");

		// Retaining the instance keeps mState and mCallback across configuration changes;
		// onDestroyView pairs with this.
		setRetainInstance(true);

		// Inflate the dialog...
		Bundle args = getArguments();
		String titleValue = args.getString(ARG_TITLE);
		// Applied to the stepper only after its range is set near the end of this method.
		final int initialValue = args.getInt(ARG_VALUE);

		// Store request information if a fragment is not provided, but is just an activity.
		mCallbackRequestCode = args.getInt(ARG_REQUESTCODE, 0);
		// Empty string when no tag was supplied.
		mCallbackTag = args.getString(ARG_TAG, "");

		// ---------------------------------

		Log.d(TAG, "onCreateDialog(), value: " + initialValue);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater.
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Pass null as the parent view to prevent system warning.
		View view = inflater.inflate(R.layout.dialog_volumepicker3, null);

		mStepper = view.findViewById(R.id.volume_stepper);

		mTitleTextView = view.findViewById(R.id.dialog_title);
		mTitleTextView.setText(titleValue);

		mButtonX = view.findViewById(R.id.button_x);
		mButtonY = view.findViewById(R.id.button_y);
		mButtonZ = view.findViewById(R.id.button_z);
		mButtonSum = view.findViewById(R.id.button_sum);

		mButtonClear = view.findViewById(R.id.button_clear);
		mButton0 = view.findViewById(R.id.button_0);
		mButton1 = view.findViewById(R.id.button_1);
		mButton2 = view.findViewById(R.id.button_2);
		mButton3 = view.findViewById(R.id.button_3);
		mButton4 = view.findViewById(R.id.button_4);
		mButton5 = view.findViewById(R.id.button_5);
		mButton6 = view.findViewById(R.id.button_6);
		mButton7 = view.findViewById(R.id.button_7);
		mButton8 = view.findViewById(R.id.button_8);
		mButton9 = view.findViewById(R.id.button_9);


		// All four toggles share one listener that dispatches on view id.
		View.OnClickListener ToggleListener = new View.OnClickListener()
			{
			public void onClick(View view) { onToggleButtonClick(view); }
			};

		mButtonX.setOnClickListener(ToggleListener);
		mButtonY.setOnClickListener(ToggleListener);
		mButtonZ.setOnClickListener(ToggleListener);
		mButtonSum.setOnClickListener(ToggleListener);


		// The clear key and the ten number keys share one listener that dispatches on view id.
		View.OnClickListener KeypadListener = new View.OnClickListener()
			{
			public void onClick(View view) {
				onButtonClick(view);
				}
			};

		mButtonClear.setOnClickListener(KeypadListener);
		mButton0.setOnClickListener(KeypadListener);
		mButton1.setOnClickListener(KeypadListener);
		mButton2.setOnClickListener(KeypadListener);
		mButton3.setOnClickListener(KeypadListener);
		mButton4.setOnClickListener(KeypadListener);
		mButton5.setOnClickListener(KeypadListener);
		mButton6.setOnClickListener(KeypadListener);
		mButton7.setOnClickListener(KeypadListener);
		mButton8.setOnClickListener(KeypadListener);
		mButton9.setOnClickListener(KeypadListener);

		// Registered on every number key, but only takes effect while long-clicking is enabled,
		// which happens only in Z mode.
		View.OnLongClickListener KeyLongClickListener = new View.OnLongClickListener()
			{
			@Override
			public boolean onLongClick(View view)
				{
				return onButtonLongClick(view);
				}
			};

		mButton0.setOnLongClickListener(KeyLongClickListener);
		mButton1.setOnLongClickListener(KeyLongClickListener);
		mButton2.setOnLongClickListener(KeyLongClickListener);
		mButton3.setOnLongClickListener(KeyLongClickListener);
		mButton4.setOnLongClickListener(KeyLongClickListener);
		mButton5.setOnLongClickListener(KeyLongClickListener);
		mButton6.setOnLongClickListener(KeyLongClickListener);
		mButton7.setOnLongClickListener(KeyLongClickListener);
		mButton8.setOnLongClickListener(KeyLongClickListener);
		mButton9.setOnLongClickListener(KeyLongClickListener);

		// Long-click starts disabled to match the default X mode; updateOnState or
		// onToggleButtonClick enables it when Z mode is selected.
		mButton0.setLongClickable(false);
		mButton1.setLongClickable(false);
		mButton2.setLongClickable(false);
		mButton3.setLongClickable(false);
		mButton4.setLongClickable(false);
		mButton5.setLongClickable(false);
		mButton6.setLongClickable(false);
		mButton7.setLongClickable(false);
		mButton8.setLongClickable(false);
		mButton9.setLongClickable(false);


		// Final local so the anonymous OK listener can reach the stepper.
		final TextStepper stepper = mStepper;

		builder
			.setView(view)
			// Add action buttons
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface dialog, int id)
					{
					// Focus is cleared before onDialogPositiveClick reads the stepper value.
					stepper.clearFocus();
					onDialogPositiveClick();
					}
				})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id)
					{
					onDialogNegativeClick();
					}
				});

		// Range 0 to MAX_VOLUME with step 1, the same bound the keypad checks use.
		mStepper.setRange(0, MAX_VOLUME, 1);
		mStepper.setValue(initialValue);

		// Create the alert dialog object and return it. End of onCreateDialog().
		return builder.create();
		}


	/**
	 * Used only when no target fragment is set; the target fragment takes precedence in
	 * onDialogPositiveClick.
	 */
	public void setOnVolumeSelectedListener(VolumePickerDialogFragment.OnVolumeSelectedListener listener)
		{
		mCallback = listener;
		}

	public interface OnVolumeSelectedListener
		{
		/**
		 * Receives the request code and tag from the arguments and the chosen volume.
		 */
		void onVolumeSelected(int requestCode, int volume, String tag);
		}

	/**
	 * Runs after onCreateDialog, so the views that updateOnState touches already exist when a
	 * saved state is restored.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
		{
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null)
			{
			VolumePickerState state = savedInstanceState.getParcelable(STATE_VOLUME_PICKER);
			if (state != null)
				{
				mState = state;
				updateOnState();
				}
			}
		}

	/**
	 * Saves the parcelable state so mode, sum flag and Z table come back after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
		super.onSaveInstanceState(savedInstanceState);
		// Save the current picker state.
		savedInstanceState.putParcelable(STATE_VOLUME_PICKER, mState);
		}

	/**
	 * With a retained instance, clearing the dismiss message stops the dialog from being dismissed
	 * when its view is torn down for a configuration change.
	 */
	@Override
	public void onDestroyView()
		{
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
		}

	/**
	 * Target fragment gets RESULT_OK with the value under VOLUME_VALUE; otherwise the listener is
	 * called; with neither, the value is dropped.
	 */
	private void onDialogPositiveClick()
		{
		// OK button pressed.
		// Send back the current value.
		if (getTargetFragment() != null)
			{
			Intent data = new Intent();
			data.putExtra(VOLUME_VALUE , mStepper.getValue());
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
			}
		else if (mCallback != null)
			mCallback.onVolumeSelected(mCallbackRequestCode, mStepper.getValue(), mCallbackTag);
		}

	/**
	 * Only a target fragment hears about cancellation; a listener set through
	 * setOnVolumeSelectedListener gets no call.
	 */
	private void onDialogNegativeClick()
		{
		// Negative button pressed. Report cancellation without a value.
		if (getTargetFragment() != null)
			{
			Intent data = new Intent();
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
			}
		}


	/**
	 * The sum toggle only updates the flag; a mode toggle forces the exclusive check pattern,
	 * swaps the mode in a new state and relabels the keys; afterwards long-click is set from the Z
	 * toggle and the state is persisted.
	 */
	private void onToggleButtonClick(View view)
		{
		switch (view.getId())
			{
			case R.id.button_sum:
				// The ToggleButton has already flipped its own check by the time onClick runs, so
				// isChecked reflects the new choice.
				mState = new VolumePickerState(mState.Mode, mButtonSum.isChecked(), mState.ZValues);
				break;

			case R.id.button_x:
				// Forcing the pressed button on undoes the toggle's own flip, so tapping an
				// already selected mode keeps it selected.
				mButtonX.setChecked(true);
				mButtonY.setChecked(false);
				mButtonZ.setChecked(false);

				mState = new VolumePickerState(KeypadMode.X, mState.Sum, mState.ZValues);

				updateButtonValues();
				break;

			case R.id.button_y:
				mButtonX.setChecked(false);
				mButtonY.setChecked(true);
				mButtonZ.setChecked(false);

				mState = new VolumePickerState(KeypadMode.Y, mState.Sum, mState.ZValues);
				updateButtonValues();
				break;

			case R.id.button_z:
				mButtonX.setChecked(false);
				mButtonY.setChecked(false);
				mButtonZ.setChecked(true);

				mState = new VolumePickerState(KeypadMode.Z, mState.Sum, mState.ZValues);
				updateButtonValues();
				break;

			default:
				// do nothing.
			}

			// Long-clicks (reassigning Z values) are only allowed in Z mode.
if (mButtonZ.isChecked())
	{
	mButton0.setLongClickable(true);
	mButton1.setLongClickable(true);
	mButton2.setLongClickable(true);
	mButton3.setLongClickable(true);
	mButton4.setLongClickable(true);
	mButton5.setLongClickable(true);
	mButton6.setLongClickable(true);
	mButton7.setLongClickable(true);
	mButton8.setLongClickable(true);
	mButton9.setLongClickable(true);
	}
else
	{
	mButton0.setLongClickable(false);
	mButton1.setLongClickable(false);
	mButton2.setLongClickable(false);
	mButton3.setLongClickable(false);
	mButton4.setLongClickable(false);
	mButton5.setLongClickable(false);
	mButton6.setLongClickable(false);
	mButton7.setLongClickable(false);
	mButton8.setLongClickable(false);
	mButton9.setLongClickable(false);
	}		

		// Store/persist the volume picker config state.
		savePickerState();

		}

	/**
	 * Number keys go to processNumberKey with their position (0 to 9), not their displayed value.
	 */
	private void onButtonClick(View view)
		{
		switch (view.getId())
			{
			case R.id.button_0:
				processNumberKey(0);
				break;

			case R.id.button_1:
				processNumberKey(1);
				break;

			case R.id.button_2:
				processNumberKey(2);
				break;

			case R.id.button_3:
				processNumberKey(3);
				break;

			case R.id.button_4:
				processNumberKey(4);
				break;

			case R.id.button_5:
				processNumberKey(5);
				break;

			case R.id.button_6:
				processNumberKey(6);
				break;

			case R.id.button_7:
				processNumberKey(7);
				break;

			case R.id.button_8:
				processNumberKey(8);
				break;

			case R.id.button_9:
				processNumberKey(9);
				break;

			// -------------------------

			case R.id.button_clear:
				// Clear resets to zero whatever the mode or sum setting.
				mStepper.setValue(0);
				break;

			default:
				// Shouldn't happen.
				break;
			}
		}

	/**
	 * Assigns the current stepper value to the pressed key's slot in the Z table; returning false
	 * leaves the long press unconsumed.
	 */
	private boolean onButtonLongClick(View view) {

		// Ignore long-clicks unless Z mode is selected.
		if (!mButtonZ.isChecked())
			return false;

		// Stays -1 for an unexpected view id, which leads to returning false.
		int index = -1;
		switch (view.getId())
			{
			case R.id.button_0:
				index = 0;
				break;

			case R.id.button_1:
				index = 1;
				break;

			case R.id.button_2:
				index = 2;
				break;

			case R.id.button_3:
				index = 3;
				break;

			case R.id.button_4:
				index = 4;
				break;

			case R.id.button_5:
				index = 5;
				break;

			case R.id.button_6:
				index = 6;
				break;

			case R.id.button_7:
				index = 7;
				break;

			case R.id.button_8:
				index = 8;
				break;

			case R.id.button_9:
				index = 9;
				break;
			}

		if (index >= 0)
			{
			// Assign the current stepper value to the long-clicked Z button.
			int[] zvalues = mState.ZValues;
			// Writes into the array the current state holds; the new state below wraps that same
			// array.
			zvalues[index] = mStepper.getValue();

			mState = new VolumePickerState(mState.Mode, mState.Sum, zvalues);
			updateButtonValues();

			// Store/persist the volume picker config state.
			savePickerState();

			// Confirms the assignment by key position, for example "… 3" after long-pressing key
			// 3.
			String msg = getString(R.string.volumepicker_updatebutton) + " " + index;
			Toast t = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP, 0, 0);
			t.show();

			return true;
			}
		else
			return false;
		}


	/**
	 * Derives the mode from the toggles rather than mState; X wins over Y, and Z is returned
	 * whenever neither X nor Y is checked.
	 */
	private KeypadMode getKeyPadMode()
		{
		if (mButtonX.isChecked())
			return KeypadMode.X;
		else if (mButtonY.isChecked())
			return KeypadMode.Y;
		else
			return KeypadMode.Z;
		}


	/**
	 * Maps a key position to a value from the active table and combines it with the current value.
	 * In sum mode, 120 with Y key 4 gives 120 + 20 = 140; in append mode, 12 with Y key 3 gives
	 * "12" + "10" = 1210. Results outside 0 to MAX_VOLUME are ignored.
	 */
	private void processNumberKey(int button_number)
		{
		int[] keypad_values = X_VALUES;
		KeypadMode keypad_mode = getKeyPadMode();
		switch (keypad_mode)
			{
			case X:
				break;

			case Y:
				keypad_values = Y_VALUES;
				break;

			case Z:
				keypad_values = mState.ZValues;
				break;
			}

		if (mButtonSum.isChecked())
			{
			// Sum mode.
			int newvalue = mStepper.getValue() + keypad_values[button_number];
			if (newvalue <= MAX_VOLUME && newvalue >= 0)
				mStepper.setValue(newvalue);
			}
		else
			{
			// Append mode.
			// Given the current stepper value, append the newly pressed button value.
			String newtext = Integer.toString(mStepper.getValue()) + Integer.toString(keypad_values[button_number]);
			// Parsed as long because appending can exceed int, for example "99999" + "99999" =
			// 9999999999 with Z values; the range check then rejects it before the cast.
			long newvalue = Long.parseLong(newtext);

			if (newvalue <= MAX_VOLUME && newvalue >= 0)
				mStepper.setValue((int) newvalue);
			}
		}

	/**
	 * Pushes mState onto the toggles, the long-click setting and the key labels; called after a
	 * Bundle restore and after the service connects.
	 */
	private void updateOnState()
		{
		// Sync UI with saved state.
		switch (mState.Mode)
			{
			case X:
				mButtonX.setChecked(true);
				mButtonY.setChecked(false);
				mButtonZ.setChecked(false);
				break;

			case Y:
				mButtonX.setChecked(false);
				mButtonY.setChecked(true);
				mButtonZ.setChecked(false);
				break;

			case Z:
				mButtonX.setChecked(false);
				mButtonY.setChecked(false);
				mButtonZ.setChecked(true);
				break;

			default:
				// Shouldn't happen.
				break;
			}

			// Long-clicks (reassigning Z values) are only allowed in Z mode.
if (mButtonZ.isChecked())
	{
	mButton0.setLongClickable(true);
	mButton1.setLongClickable(true);
	mButton2.setLongClickable(true);
	mButton3.setLongClickable(true);
	mButton4.setLongClickable(true);
	mButton5.setLongClickable(true);
	mButton6.setLongClickable(true);
	mButton7.setLongClickable(true);
	mButton8.setLongClickable(true);
	mButton9.setLongClickable(true);
	}
else
	{
	mButton0.setLongClickable(false);
	mButton1.setLongClickable(false);
	mButton2.setLongClickable(false);
	mButton3.setLongClickable(false);
	mButton4.setLongClickable(false);
	mButton5.setLongClickable(false);
	mButton6.setLongClickable(false);
	mButton7.setLongClickable(false);
	mButton8.setLongClickable(false);
	mButton9.setLongClickable(false);
	}		

		// Sum toggle is set from state here, after the mode toggles.
		mButtonSum.setChecked(mState.Sum);
		updateButtonValues();
		}

	/**
	 * Uses mState.Mode, not the toggles, to choose which table labels the ten keys.
	 */
	private void updateButtonValues()
		{
		// Retrieve the correct values for the current configuration.
		// Change the button text.
		int[] keypad_values = X_VALUES;
		KeypadMode keypad_mode = mState.Mode;
		switch (keypad_mode)
			{
			case X:
				break;

			case Y:
				keypad_values = Y_VALUES;
				break;

			case Z:
				keypad_values = mState.ZValues;
				break;
			}

		mButton0.setText(String.valueOf(keypad_values[0]));
		mButton1.setText(String.valueOf(keypad_values[1]));
		mButton2.setText(String.valueOf(keypad_values[2]));
		mButton3.setText(String.valueOf(keypad_values[3]));
		mButton4.setText(String.valueOf(keypad_values[4]));
		mButton5.setText(String.valueOf(keypad_values[5]));
		mButton6.setText(String.valueOf(keypad_values[6]));
		mButton7.setText(String.valueOf(keypad_values[7]));
		mButton8.setText(String.valueOf(keypad_values[8]));
		mButton9.setText(String.valueOf(keypad_values[9]));
		}


	// Bound connection service; null while unbound.
	@SuppressWarnings("FieldCanBeLocal")
	private T4Service mT4Service;
	/**
	 * Delivers the bound service; the follow-up work is posted to the handler instead of running
	 * inside this callback.
	 */
	private ServiceConnection t4Connection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
			{
			T4Service.LocalBinder binder = (T4Service.LocalBinder) service;
			mT4Service = binder.getService();

			handler.post(new Runnable() {
				public void run() {
					VolumePickerDialogFragment.this.onServiceConnected();
					}
				});
			}

		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			// Clearing the reference makes savePickerState and restorePickerState skip their work
			// until the next connection.
			mT4Service = null;
			Log.d(TAG, "onServiceDisconnected()");
			}
		};

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds the
	 * fragment.
	 */
	private Handler handler = new Handler();


	@Override
	public void onStart()
		{
		super.onStart();

		// OFFLINE_MODE is false, so binding always runs here.
		if (!OFFLINE_MODE)
			{
			// Initialize and bind to the connection service.
			Log.d(TAG, "onStart(), Binding service.");
			Intent t4intent = new Intent(getActivity(), T4Service.class);
			getActivity().bindService(t4intent, t4Connection, Context.BIND_AUTO_CREATE);
			}
		}

	@Override
	public void onStop()
		{
		super.onStop();

		if (!OFFLINE_MODE)
			{
			Log.d(TAG, "onStop(), Unbinding service.");
			// Pairs with the bind in onStart, so each start and stop cycle binds exactly once.
			getActivity().unbindService(t4Connection);

			// Clear all service-bound references.
			mT4Service = null;
			}
		}

	/**
	 * Loads stored state first so updateOnState shows it rather than the in-memory defaults.
	 */
	private void onServiceConnected()
		{
		// Retrieve and restore user preferences, now that service is established.
		restorePickerState();
		updateOnState();
		}

	/**
	 * Serializes mState with Gson and stores it only while the service is bound; otherwise only a
	 * warning is logged and the change stays in memory.
	 */
	private void savePickerState()
		{
		if (mT4Service != null)
			{
			Gson gson = new Gson();

			String pickerState = gson.toJson(mState);

			ContextSettings.persistent.saveString(STATE_VOLUME_PICKER, pickerState);

			Log.d(TAG, "savePickerState(), Saved picker state. State: '" + pickerState);
			}
		else
			Log.w(TAG, "savePickerState(), Error: service is not available.");
		}

	private void restorePickerState()
		{
		// Also requires the host's user data to be present before reading settings.
		if (mT4Service != null && mT4Service.host.getUserData() != null)
			{
			try
				{
				// An empty string means nothing was stored, and mState is kept as it is.
				String pickerState = ContextSettings.persistent.getString(STATE_VOLUME_PICKER, "");

				if (pickerState != null && pickerState.length() > 0)
					{
					Gson gson = new Gson();
					// Any parse failure is caught below and logged, leaving the previous mState in
					// place.
					mState = gson.fromJson(pickerState, VolumePickerState.class);
					}

				}
			catch (Exception e)
				{
				Log.e(TAG, "restorePickerState(), Error.", e);
				}
			}
		}


	/**
	 * Immutable snapshot of mode, sum flag and Z table; ZValues is a final reference, but its
	 * contents can still be written.
	 */
	public static class VolumePickerState implements Parcelable
		{
		public static final Parcelable.Creator<VolumePickerState> CREATOR = new Parcelable.Creator<VolumePickerState>()
			{
			public VolumePickerState createFromParcel(Parcel in)
				{
				return new VolumePickerState(in);
				}

			public VolumePickerState[] newArray(int size)
				{
				return new VolumePickerState[size];
				}
			};

		public final KeypadMode Mode;
		public final boolean Sum;
		public final int[] ZValues;

		@Override
		public int describeContents()
			{
			return 0;
			}

		@Override
		public void writeToParcel(Parcel dest, @SuppressWarnings("unused") int flags)
			{
			// Write order is mode code, sum byte, Z array; the Parcel constructor must read in
			// this same order.
			dest.writeInt(Mode.getValue());
			dest.writeByte((byte) (Sum ? 1 : 0));
			dest.writeIntArray(ZValues);
			}

		private VolumePickerState(Parcel in)
			{
			// An unknown mode code yields a null Mode.
			Mode = KeypadMode.get(in.readInt());
			Sum = in.readByte() != 0;
			ZValues = in.createIntArray();
			}

		/**
		 * Stores the given array reference without copying, so the caller and the state share it.
		 */
		public VolumePickerState(KeypadMode mode, boolean sum, int[] zvalues)
			{
			Mode = mode;
			Sum = sum;
			ZValues = zvalues;
			}

		}

	}
