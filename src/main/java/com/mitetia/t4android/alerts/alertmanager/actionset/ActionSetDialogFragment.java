/*
 * Edits one ActionSet in a dialog with two panels in the same space: the set's name and its action
 * list, and a form for a new action whose inputs depend on the chosen action type. Adding an
 * action puts it into mActionSet and refreshes ActionListAdapter, which reads that same set
 * object, then switches back to the list. OK copies the name field into the set and writes the set
 * back into SavedActionSets when an existing entry is edited. It then reports to the target
 * fragment if there is one, and otherwise to OnNewActionSetListener with the set's JSON. The
 * fragment is retained, so its working set outlives re-creation of the dialog.
 */
package com.mitetia.t4android.alerts.alertmanager.actionset;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.hbb20.CountryCodePicker;
import com.mitetia.api.alerts.ActionSet;
import com.mitetia.api.alerts.AlertAction;
import com.mitetia.api.alerts.SavedActionSets;
import com.mitetia.definitions.AlertActionType;
import com.mitetia.t4android.R;

/**
 * Editor dialog for one ActionSet. An index of -1 starts a new, empty set. Any other index edits
 * a copy of the entry at that position in SavedActionSets.instance.ActionSets, which OK stores
 * back in its place. Added actions go straight into mActionSet.
 */
public class ActionSetDialogFragment extends AppCompatDialogFragment {
    @SuppressWarnings("unused")
    private static final String TAG = "ActionSetDialogFragment";
    /**
     * Both factories store the index under this key; -1 marks a new set.
     */
    private static final String ARG_INDEX = "saved_actionset_index";
    /**
     * Position in SavedActionSets.instance.ActionSets, or -1 for a new set that is never written
     * into that list here.
     */
    private int mActionSetIndex;
    private ActionSet mActionSet;
    private ActionListAdapter mListAdapter;
    private ListAdapter mDevicesListAdpater;
    private TextView mTitleTextView;
    private EditText mNameEditText;
    private Button mAddActionButton;
    private Button mTestButton;
    private ListView mListView;
    /**
     * Only consulted on OK, and only when no target fragment is set.
     */
    private OnNewActionSetListener mListener;
    /**
     * Its size drives both circular reveal animations, including the one that runs on the
     * new-action panel.
     */
    private View mExisitingActionsViews;
    private View mNewActionViews;
    private TextView mNewActionTitleTextView;
    private RadioGroup mNewActionActionTypeRadioGroup;
    private ListView mDevicesListView;
    private View mEmailViews;
    private TextView mFlashDescriptionTextView;
    private EditText mEmailEditText;
    private View mMobileNumberViews;
    private View mCountryCodeViews;
    private EditText mMobileNumberEditText;
    private Button mNewActionAddButton;
    private Button mNewActionCancelButton;
    private CountryCodePicker mCountryCodeSpinner;

    /**
     * Equivalent to newInstance(-1).
     */
    public static ActionSetDialogFragment newInstance() {
        ActionSetDialogFragment fragment = new ActionSetDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, -1);
        fragment.setArguments(args);
        return fragment;
    }

    public static ActionSetDialogFragment newInstance(int index) {
        ActionSetDialogFragment fragment = new ActionSetDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the action set editor dialog.
     *
     * Fragment retained across orientation changes
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With the instance retained, onCreateDialog runs again for each new dialog while the
        // fields keep their values, so the checks below can reuse mActionSet.
        setRetainInstance(true);

        // Both factories put ARG_INDEX, so the -1 default applies only if the key is missing.
        mActionSetIndex = getArguments().getInt(ARG_INDEX, -1);

        // mActionSet is non-null here only when the retained instance builds a new dialog; keeping
        // it preserves the actions added so far instead of loading the set again.
        if (mActionSetIndex == -1) {
            mActionSet = (mActionSet != null) ? mActionSet : new ActionSet("");
        } else {
            // A copy, so that Cancel leaves the saved set as it was; OK stores it back.
            mActionSet = (mActionSet != null) ? mActionSet : new ActionSet(SavedActionSets.instance.ActionSets.get(mActionSetIndex).getJsonObject());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_alert_actionset_edit, null);

        mTitleTextView = (TextView) dialogView.findViewById(R.id.alert_actionset_dialog_title);

        mNameEditText = (EditText) dialogView.findViewById(R.id.alert_actionset_name_textview);

        mExisitingActionsViews = dialogView.findViewById(R.id.exisiting_actions_views);

        mAddActionButton = (Button) dialogView.findViewById(R.id.alert_actionset_add_action_button);

        mListView = (ListView) dialogView.findViewById(R.id.alert_actionset_action_list);

        mNewActionViews = dialogView.findViewById(R.id.new_action_views);

        mNewActionActionTypeRadioGroup = (RadioGroup) dialogView.findViewById(R.id.new_action_actiontype_radiogroup);

        mNewActionTitleTextView = (TextView) dialogView.findViewById(R.id.new_action_title);

        mDevicesListView = (ListView) dialogView.findViewById(R.id.new_action_devices_listview);

        mEmailViews = dialogView.findViewById(R.id.new_action_email_views);

        mFlashDescriptionTextView = (TextView) dialogView.findViewById(R.id.new_action_flash_decr_textview);

        mEmailEditText = (EditText) dialogView.findViewById(R.id.new_action_email_edittext);

        mMobileNumberViews = dialogView.findViewById(R.id.new_action_mobilenumber_views);

        mCountryCodeViews = dialogView.findViewById(R.id.new_action_countrycode_views);

        mCountryCodeSpinner = (CountryCodePicker) dialogView.findViewById(R.id.new_action_countrycode_spinner);

        mMobileNumberEditText = (EditText) dialogView.findViewById(R.id.new_action_mobilenumber_edittext);

        mNewActionAddButton = (Button) dialogView.findViewById(R.id.add_button);

        mNewActionCancelButton = (Button) dialogView.findViewById(R.id.cancel_button);

        mTestButton = (Button) dialogView.findViewById(R.id.alert_actionset_test_button);

        // The adapter shares mActionSet, so onAddNewActionButtonClicked only has to notify it.
        mListAdapter = new ActionListAdapter(mActionSet);

        mListView.setAdapter(mListAdapter);

        mAddActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddActionButtonClicked();
            }
        });

        mTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTestButtonClicked();
            }
        });

        // Changing the action type swaps the visible inputs straight away.
        mNewActionActionTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                setupNewActionViews();
            }
        });

        mNewActionAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddNewActionButtonClicked();
            }
        });

        // Only switches back to the list; whatever was typed stays in the form fields of this
        // dialog.
        mNewActionCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExistingActions();
            }
        });

        // Configures the form for the radio button checked at start, then hides it so the dialog
        // opens on the action list.
        setupNewActionViews();
        mNewActionViews.setVisibility(View.GONE);

        builder.setView(dialogView)
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mNameEditText.clearFocus();
                        // The name is copied into the set only here, so Cancel leaves the set's
                        // name unchanged.
                        mActionSet.setName(mNameEditText.getText().toString());
                        onDialogPositiveClick();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onDialogNegativeClick();
                    }
                });

        // Shows the name stored in the set.
        mNameEditText.setText(mActionSet.getName());

        // Only a new set takes focus on its name; an existing set opens without requesting it.
        if (mActionSetIndex == -1) {
            // start with the new action set name field in focus
            mNameEditText.requestFocus();
        }

        return builder.create();
    }

    public void setOnNewActionSetListener(OnNewActionSetListener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private void onDialogPositiveClick() {
        // A new set is not stored here; the target fragment or listener gets to handle it.
        if (mActionSetIndex != -1) {
            SavedActionSets.instance.ActionSets.set(mActionSetIndex, mActionSet);
        }
        // A target fragment takes precedence over the listener. The Intent carries no extras, so
        // only the result code tells the target that OK was pressed.
        if(getTargetFragment() != null ) {
            Intent intent = new Intent();
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        } else {
            if (mListener != null) {
                mListener.onNewActionSet(mActionSet.getJson());
            }
        }
    }


    /**
     * Cancel tells only the target fragment; the listener hears nothing and the working set is not
     * written anywhere.
     */
    private void onDialogNegativeClick() {
        if(getTargetFragment() != null ) {
            Intent intent = new Intent();
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
        }
    }

    /**
     * Reveals the new-action panel from the top-right corner of the existing-actions area. The
     * radius is that area's diagonal, so the circle covers the whole rectangle: for 300x400 it is
     * hypot(300, 400) = 500. This runs on Lollipop and every later level, and the existing-actions
     * panel keeps its visibility.
     */
    private void onAddActionButtonClicked() {
        // Check the SDK version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // previously invisible view
// get the center for the clipping circle
            int cx = mExisitingActionsViews.getWidth();
            // A zero y puts the circle's centre on the top edge.
            int cy = 0;

// get the final radius for the clipping circle
            float finalRadius = (float) Math.hypot(cx, mExisitingActionsViews.getHeight());

// create the animator for this view (the start radius is zero)
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(mNewActionViews, cx, cy, 0, finalRadius);

// make the view visible and start the animation
            mNewActionViews.setVisibility(View.VISIBLE);

            // The panel was made visible just before this, which the reveal needs in order to be
            // seen.
            anim.start();
        } else {
            // set the view to visible without a circular reveal animation below Lollipop
            mNewActionViews.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The animation runs only when SDK_INT equals LOLLIPOP exactly; every other level switches the
     * views at once. The new-action panel shrinks toward the existing-actions area's centre,
     * starting from the half-diagonal. For a 300x400 area the start radius is hypot(150, 200) = 250.
     */
    private void showExistingActions() {
        // Check the SDK version
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
// get the center for the clipping circle
            int cx = mExisitingActionsViews.getWidth() / 2;
            int cy = mExisitingActionsViews.getHeight() / 2;

// get the start radius for the clipping circle

            float finalRadius = (float) Math.hypot(cx, cy);

// create the animator for this view (the end radius is zero)
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(mNewActionViews, cx, cy, finalRadius, 0);

            // The views are switched only when the shrink ends; hiding the panel sooner would cut
            // the animation off.
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mExisitingActionsViews.setVisibility(View.VISIBLE);
                    mNewActionViews.setVisibility(View.GONE);
                }
            });

// start the animation

            anim.start();
        } else {
            // switch the views without a circular reveal animation
            mExisitingActionsViews.setVisibility(View.VISIBLE);
            mNewActionViews.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the title and shows only the inputs the checked type needs. The final branch covers
     * Notification and also no selection, when the id is -1. onAddNewActionButtonClicked uses the
     * same branch order, so a new type must be added to both methods.
     */
    private void setupNewActionViews() {
        int checkedId = mNewActionActionTypeRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.new_action_textsms_radiobutton) {
            mNewActionTitleTextView.setText(AlertActionType.TextSMS.getName());
            mFlashDescriptionTextView.setVisibility(View.GONE);
            mDevicesListView.setVisibility(View.GONE);
            mEmailViews.setVisibility(View.GONE);
            mCountryCodeViews.setVisibility(View.VISIBLE);
            mMobileNumberViews.setVisibility(View.VISIBLE);
        } else if (checkedId == R.id.new_action_flash_radiobutton) {
            mNewActionTitleTextView.setText(AlertActionType.Flash.getName());
            mFlashDescriptionTextView.setVisibility(View.VISIBLE);
            mDevicesListView.setVisibility(View.GONE);
            mEmailViews.setVisibility(View.GONE);
            mCountryCodeViews.setVisibility(View.GONE);
            mMobileNumberViews.setVisibility(View.GONE);
        } else if (checkedId == R.id.new_action_email_radiobutton) {
            mNewActionTitleTextView.setText(AlertActionType.Email.getName());
            mFlashDescriptionTextView.setVisibility(View.GONE);
            mDevicesListView.setVisibility(View.GONE);
            mEmailViews.setVisibility(View.VISIBLE);
            mCountryCodeViews.setVisibility(View.GONE);
            mMobileNumberViews.setVisibility(View.GONE);
        } else {
            mNewActionTitleTextView.setText(AlertActionType.Notification.getName());
            mFlashDescriptionTextView.setVisibility(View.GONE);
            mDevicesListView.setVisibility(View.VISIBLE);
            mEmailViews.setVisibility(View.GONE);
            mCountryCodeViews.setVisibility(View.GONE);
            mMobileNumberViews.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the action from the checked type, reads its inputs as typed, adds it to the shared
     * set, refreshes the list and returns to it.
     */
    private void onAddNewActionButtonClicked() {
        AlertAction action;

        int checkedId = mNewActionActionTypeRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.new_action_textsms_radiobutton) {
            // The text message action takes the picker's selected country code together with the
            // number typed into the field.
            action = AlertAction.newTxtSMSAction(mCountryCodeSpinner.getSelectedCountryCode(),
                    mMobileNumberEditText.getEditableText().toString(), "(555) 555-0100");
        } else if (checkedId == R.id.new_action_flash_radiobutton) {
            action = AlertAction.newFlashAction();
        } else if (checkedId == R.id.new_action_email_radiobutton) {
            action = AlertAction.newEmailAction(mEmailEditText.getText().toString());
        } else {
            // Reached for Notification and when no radio button is checked.
            action = AlertAction.newNotificationAction();
        }

        mActionSet.addAction(action);
        mListAdapter.notifyDataSetChanged();
        // Selects the last row, where the list scrolls to: a set that had 3 actions has 4 after
        // the add, so row 3 is selected.
        mListView.setSelection(mListAdapter.getCount() - 1);
        showExistingActions();
    }

    private void onTestButtonClicked() {

    }

    /**
     * Interface to be implemented by any Activity or Fragment that want to
     * integrate with this dialog fragment.
     */
    public interface OnNewActionSetListener {
        /**
         * Called on OK with mActionSet.getJson(), for both new and edited sets, but only when no
         * target fragment is set.
         */
        void onNewActionSet(String actionSetJson);
    }
}
