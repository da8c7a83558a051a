package com.mitetia.t4android.login;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.mitetia.Host;
import com.mitetia.api.T4HostService;
import com.mitetia.connection.ServerType;
import com.mitetia.definitions.SimpleSignInMethod;

import java.util.Set;

/**
 * Headless fragment that runs the sign-in method lookup and hands results to its host Activity.
 */
public class GetSSIMethodsTaskFragment extends Fragment {

    private TaskCallbacks mCallbacks;
    private GetSSIMethodsTask mTask;
    private Bundle mBundle;

    /**
     * Hold a reference to the parent Activity so we can report the task's current progress and results.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TaskCallbacks, or this cast throws ClassCastException.
        this.mCallbacks = (TaskCallbacks) context;
    }

    /**
     * Only takes effect below API level 23; newer versions use {@link #onAttach(Context)}.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.mCallbacks = (TaskCallbacks) activity;
        }
    }

    /**
     * This method will only be called once when the retained Fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        // Create and execute the background task.
        mBundle = getArguments();
        mTask = new GetSSIMethodsTask();
        // Runs once per fragment instance, because retention stops onCreate from running again
        // after a configuration change.
        mTask.execute(mBundle);
    }

    /**
     * Set the callback to null so we don't accidentally leak the Activity instance.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Queries the available simple sign-in methods in the background.
     * The callbacks may be null at any time, so each one is checked before use.
     */
    private class GetSSIMethodsTask extends AsyncTask<Bundle, Integer, Bundle> {

        /**
         * Notify the task that work is about to begin.
         * This is called on the UI thread before {@link #doInBackground}.
         */
        @Override
        protected void onPreExecute() {
            if (mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
        }

        @Override
        protected Bundle doInBackground(Bundle... params) {
            Set<SimpleSignInMethod> methods;
            // The arguments bundle must be present. A missing "saved_server" is read as 0.
            methods = T4HostService.getAvailableSSIMethods(
                    params[0].getString("saved_firm"),
                    params[0].getString("saved_username"),
                    ServerType.get(params[0].getInt("saved_server")),
                    Host.getUniqueDeviceID()
            );
            // A null result marks simple sign-in as unsupported, and "ssi_available_methods" is
            // then left unset.
            if (methods != null) {
                params[0].putBoolean("ssi_supported", true);
                params[0].putInt("ssi_available_methods", SimpleSignInMethod.toFlags(methods));
            } else {
                params[0].putBoolean("ssi_supported", false);
            }
            // The same arguments bundle is returned, now holding the added keys, so the caller
            // receives its own values together with the result.
            return params[0];
        }

        /**
         * Forward progress updates from the background task to the callbacks.
         */
        @Override
        protected void onProgressUpdate(Integer... percent) {
            if (mCallbacks != null) {
                mCallbacks.onProgressUpdate(percent[0]);
            }
        }

        /**
         * The task was cancelled from outside - Clean up.
         * This will always run on the UI thread.
         */
        @Override
        protected void onCancelled() {
            if (mCallbacks != null) {
                mCallbacks.onCancelled();
            }
        }

        /**
         * The task finished - notify the UI.
         * This will always run on the UI thread.
         */
        @Override
        protected void onPostExecute(Bundle result) {
            if (mCallbacks != null) {
                mCallbacks.onPostExecute(result);
            }
        }

    }

    /**
     * Callback interface through which the fragment can report the task's progress and results back to the Activity.
     */
    interface TaskCallbacks {
        void onPreExecute();
        void onProgressUpdate(int percent);
        void onCancelled();
        void onPostExecute(Bundle result);
    }

    /**
     * Passes the bundle as fragment arguments so that onCreate can read it through getArguments().
     */
    public static final GetSSIMethodsTaskFragment newInstance(Bundle bundle) {
        GetSSIMethodsTaskFragment taskFragment = new GetSSIMethodsTaskFragment();
        taskFragment.setArguments(bundle);
        return taskFragment;
    }

}
