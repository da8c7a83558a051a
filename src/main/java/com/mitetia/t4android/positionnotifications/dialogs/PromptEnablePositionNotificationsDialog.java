/*
 * A dialog fragment that asks a yes/no question and passes the answer to its host. onAttach
 * captures the hosting context as the listener. Each button calls respond, which forwards true or
 * false only when that capture succeeded. A host that does not implement the interface leaves the
 * listener null: the dialog still shows, but the answer is dropped after a debug log line.
 */
package com.mitetia.t4android.positionnotifications.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.mitetia.Log;
import com.mitetia.t4android.R;

/**
 * Asks whether to turn on position-update notifications. The answer goes to the hosting
 * activity, which must implement OnPromptEnablePositionNotificationsListener.
 */
public class PromptEnablePositionNotificationsDialog extends AppCompatDialogFragment {
    private static final String TAG = "PromptEnablePosNotifDlg";

    private OnPromptEnablePositionNotificationsListener mListener;

    public interface OnPromptEnablePositionNotificationsListener {
        void onPromptResponse(boolean enable);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnPromptEnablePositionNotificationsListener) context;
        } catch (ClassCastException e) {
            Log.d(TAG, context.toString()
                    + " does not implement OnPromptEnablePositionNotificationsListener.");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_position_updates_prompt_title)
                .setMessage(R.string.dialog_position_updates_prompt_message)
                .setPositiveButton(R.string.dialog_yes, (dialog, which) -> respond(true))
                .setNegativeButton(R.string.dialog_no, (dialog, which) -> respond(false))
                .create();
    }

    /**
     * Both buttons end here. The null check covers a host that failed the cast in onAttach.
     */
    private void respond(boolean enable) {
        if (mListener != null)
            mListener.onPromptResponse(enable);
    }
}
