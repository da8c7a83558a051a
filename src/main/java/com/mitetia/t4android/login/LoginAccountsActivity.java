/*
 * Shows the saved recent logins as a list that ends with a new-login row, and sends the user on to
 * LoginActivity, either directly or after a GetSSIMethodsTaskFragment has run. Whenever UserData
 * holds no recent logins (in onCreate, in onResume, or after a removal from the context menu), the
 * task stack is cleared and LoginActivity opens with saved_login false. Picking a recent login, or
 * arriving with a NAVIGATE_TO extra, builds a bundle of saved_* extras and hands it to the task
 * fragment. Its callbacks show a delayed progress dialog when it starts and, on completion, launch
 * LoginActivity with the returned bundle. The fragment is added under a tag so a recreated
 * instance can find it again and keep receiving its callbacks.
 */
package com.mitetia.t4android.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.mitetia.api.UserData;
import com.mitetia.api.UserLogin;
import com.mitetia.connection.ServerType;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.LoginResult;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TaskCallbacks so the headless task fragment can report start, progress, cancellation
 * and completion to whichever instance of this activity currently hosts it.
 */
public class LoginAccountsActivity
        extends AppCompatActivity
        implements GetSSIMethodsTaskFragment.TaskCallbacks {

    public static final String TAG = "LoginAccountsActivity";

    // ---------------------------------------------------------------------------------------------

    private static final String TAG_TASK_FRAGMENT = "get_ssi_methods_task_fragment";
    /**
     * Null when no task has been started, or after onCancelled or onPostExecute clears it;
     * onCreate restores it by looking up TAG_TASK_FRAGMENT.
     */
    private GetSSIMethodsTaskFragment mGetSSIMethodsTaskFragment;

    // ---------------------------------------------------------------------------------------------

    final Handler handler = new Handler();

    private LoginAccountsListAdapter mListAdapter;
    private ListView mListView;
    /**
     * Created by displayProgressDialog and nulled by closeProgressDialog; the delayed show checks
     * this field, so a dialog closed within 200 ms never appears.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a launcher MAIN intent is finished here; a non-root instance started any other way,
        // for example with NAVIGATE_TO extras, carries on.
        if (!isTaskRoot()) {
            // Android launched another instance of the root activity into an existing task
            // So just finish.
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // After a rotation savedInstanceState is non-null, so the NAVIGATE_TO branch below is
        // skipped and this lookup alone reconnects to a task already in flight.
        final FragmentManager fm = getSupportFragmentManager();
        // Check to see if we have retained the worker fragment.
        mGetSSIMethodsTaskFragment = (GetSSIMethodsTaskFragment) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_login_accounts);

        final Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.t4_icon);

        mListView = this.findViewById(R.id.recent_accounts_list);

        // Recent logins
        final List<UserLogin> logins = UserData.getRecentLogins();
        // With an empty list the adapter is never built; onResume repeats this check and returns
        // before it touches mListAdapter.
        if (logins.size() == 0) {
            // No logins.
            // Clear activity stack and go to the LoginActivity

            Intent loadIntent = new Intent(LoginAccountsActivity.this, LoginActivity.class);
            // Clear activity stack
            loadIntent.setFlags(loadIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Disable transition animation
            loadIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            loadIntent.putExtra("saved_login", false);
            startActivity(loadIntent);
            return;
        }

        // Process navigation if instructed to do so
        if (savedInstanceState == null && getIntent().hasExtra("NAVIGATE_TO")) {
            try {
                Log.d("T4Activity", "onServiceConnected(), NAVIGATE_TO_VIEW: " + getIntent().getStringExtra("NAVIGATE_TO") + ", NAVIGATE_TO_SERVER: " + getIntent().getStringExtra("NAVIGATE_TO_SERVER") + ", NAVIGATE_TO_FIRM: " + getIntent().getStringExtra("NAVIGATE_TO_FIRM") + ", NAVIGATE_TO_USERNAME: " + getIntent().getStringExtra("NAVIGATE_TO_USERNAME"));

                // valueOf throws if NAVIGATE_TO_SERVER is missing or not a constant name; the
                // catch logs it and the screen falls back to the normal list.
                ServerType server = ServerType.valueOf(getIntent().getStringExtra("NAVIGATE_TO_SERVER"));
                String firm = getIntent().getStringExtra("NAVIGATE_TO_FIRM");
                String username = getIntent().getStringExtra("NAVIGATE_TO_USERNAME");

                // Now log back in
                T4Service.configureCrashReporting(server);
                Intent loadIntent = new Intent(this, LoginActivity.class);
                loadIntent.putExtra("saved_login", true);
                loadIntent.putExtra("saved_server", server.getValue());
                loadIntent.putExtra("saved_firm", firm);
                loadIntent.putExtra("saved_username", username);
                // LOGINRESULT is forwarded only when present, with Unknown as the fallback value
                // read by getIntExtra.
                if (getIntent().hasExtra("LOGINRESULT")) {
                    loadIntent.putExtra("LOGINRESULT", getIntent().getIntExtra("LOGINRESULT", LoginResult.Unknown.getValue()));
                }
                T4Activity.copyNavigationDetails(getIntent(), loadIntent);

                // These extras go to the task fragment rather than straight to LoginActivity;
                // onPostExecute later launches LoginActivity with the bundle the task returns.
                mGetSSIMethodsTaskFragment = GetSSIMethodsTaskFragment.newInstance(loadIntent.getExtras());
                fm.beginTransaction().add(mGetSSIMethodsTaskFragment, TAG_TASK_FRAGMENT).commit();
            } catch (Exception ex) {
                Log.e(TAG, "onCreate(), Error processing navigation instruction.", ex);
            }
        }

        mListAdapter = new LoginAccountsListAdapter();
        // NewLogin is appended after the recent logins, so the last row is the new-login entry;
        // getItemViewType gives it its own layout.
        mListAdapter.setLogins(logins);
        mListAdapter.add(UserLogin.NewLogin);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The NewLogin row also reaches loginUser, where its Type sends it down the else
                // branch.
                final UserLogin login = (UserLogin) mListAdapter.getItem(position);
                Log.d(TAG, "onItemClick: " + login);
                loginUser(login);
            }
        });
        mListView.setAdapter(mListAdapter);
        // Registration is what makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(mListView);

        ((ImageView) findViewById(R.id.cts_logo_image)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoginAccountsActivity.this.onLogoClicked();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is read again on every resume, so the rows match UserData each time the screen
        // comes back to the front.
        final List<UserLogin> logins = UserData.getRecentLogins();
        if (logins.size() == 0) {
            // No logins.
            // Clear activity stack and go to the LoginActivity

            Intent loadIntent = new Intent(LoginAccountsActivity.this, LoginActivity.class);
            // Clear activity stack
            loadIntent.setFlags(loadIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Disable transition animation
            loadIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            loadIntent.putExtra("saved_login", false);
            startActivity(loadIntent);
            return;
        }

        // setLogins clears the adapter first, so adding NewLogin again here does not duplicate it.
        mListAdapter.setLogins(logins);
        mListAdapter.add(UserLogin.NewLogin);
        mListAdapter.notifyDataSetChanged();

        if (getIntent().hasExtra("LOGINRESULT")) {
            // They have logged out ...
            LoginResult loginResult = LoginResult.get(getIntent().getIntExtra("LOGINRESULT", LoginResult.Unknown.getValue()));
            // The extra is removed after reading so the dialog shows once, not again on the next
            // resume with the same intent.
            getIntent().removeExtra("LOGINRESULT");
            // Only LoggedInElsewhere produces a dialog; any other result is consumed without a
            // message.
            if (loginResult == LoginResult.LoggedInElsewhere) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.logged_out_title)
                        .setMessage(R.string.logged_out_msg_loggedinelsewhere)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // They can only click OK
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A dialog still attached when the activity stops is dismissed; if the task calls back
        // into a recreated activity, onPreExecute creates a new one.
        closeProgressDialog();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.recent_accounts_list) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final UserLogin login = mListAdapter.get(info.position);
            // Only recent-login rows get menu items; the NewLogin row gets none.
            if (login.Type == UserLogin.RECENT_LOGIN) {
                menu.setHeaderTitle(login.toString());
                final String[] menuItems = getResources().getStringArray(R.array.recent_account_list_item_context_menu);
                for (int i = 0; i < menuItems.length; i++) {
                    // Item ids equal the array index, so onContextItemSelected treats id 0, the
                    // first string in the array, as the remove action.
                    menu.add(Menu.NONE, i, i, menuItems[i]);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final UserLogin login = mListAdapter.get(info.position);
        if (item.getItemId() == 0) {
            // Remove the login from the recent logins
            final List<UserLogin> logins = UserData.getRecentLogins();
            // A match means compareTo returns 0; if nothing matches, -1 remains and the list is
            // saved unchanged.
            int posToRemove = -1;
            for (int i=0; i<logins.size(); i++) {
                if (login.compareTo(logins.get(i)) == 0) {
                    posToRemove = i;
                    break;
                }
            }
            if (posToRemove >= 0) {
                logins.remove(posToRemove);
            }
            UserData.saveRecentLogins(logins);
            // Rebuild the rows with a trailing NewLogin entry, or leave for LoginActivity once the
            // last recent login has gone.
            if (logins.size() > 0) {
                mListAdapter.setLogins(logins);
                mListAdapter.add(UserLogin.NewLogin);
                mListAdapter.notifyDataSetChanged();
            } else {
                // No logins.
                // Clear activity stack and go to the LoginActivity

                Intent loadIntent = new Intent(LoginAccountsActivity.this, LoginActivity.class);
                // Clear activity stack
                loadIntent.setFlags(loadIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                // Disable transition animation
                loadIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                loadIntent.putExtra("saved_login", false);
                startActivity(loadIntent);
            }
        } else {
            return true;
        }
        return true;
    }

    @Override
    public void onPreExecute() {
        // Show a "Please wait ..." progress dialog.
        // Note that we also get called when the task is recreated after a rotate so a progress
        // dialog will be shown while the task executes.
        displayProgressDialog(getString(R.string.login_progess_label_preparing));
    }

    @Override
    public void onProgressUpdate(int percent) {
        // Currently we don't display a percentage in the login dialog
    }

    @Override
    public void onCancelled() {
        closeProgressDialog();
        mGetSSIMethodsTaskFragment = null;
        // Force the activity to recreate and show the login dialog
        Intent reloadIntent = getIntent();
        // The new instance gets a null savedInstanceState, so if the intent still carries
        // NAVIGATE_TO, that branch in onCreate runs again.
        finish();
        startActivity(reloadIntent);
    }

    @Override
    public void onPostExecute(Bundle extras) {
        // Hide the "Please wait ..." progress dialog and start the LoginActivity
        closeProgressDialog();
        // Clearing the reference records that no task is in progress for this activity.
        mGetSSIMethodsTaskFragment = null;

        // Transition to the normal login screen
        Intent launch = new Intent(LoginAccountsActivity.this, LoginActivity.class);
        // The task's bundle is passed through unchanged, so every key it holds reaches
        // LoginActivity.
        launch.putExtras(extras);
        startActivity(launch);
    }

    private void loginUser(UserLogin login) {
        Intent loginIntent = new Intent(LoginAccountsActivity.this, LoginActivity.class);
        // Recent logins go through the task fragment with their stored server, firm, user name and
        // password; the NewLogin row opens LoginActivity at once with saved_login false.
        if (login.Type == UserLogin.RECENT_LOGIN) {
            // The bundle for onPostExecute() is returned to the LoginActivity ...
            loginIntent.putExtra("saved_login", true);
            loginIntent.putExtra("saved_server", login.Server.getValue());
            loginIntent.putExtra("saved_firm", login.Firm);
            loginIntent.putExtra("saved_username", login.UserName);
            loginIntent.putExtra("saved_password", login.Password);

            // The task fragment fetches the SSI methods and then invokes onPostExecute with them
            // in the bundle.
            mGetSSIMethodsTaskFragment = GetSSIMethodsTaskFragment.newInstance(loginIntent.getExtras());
            // Adding under TAG_TASK_FRAGMENT is what lets onCreate find this fragment again after
            // the activity is recreated.
            getSupportFragmentManager().beginTransaction().add(mGetSSIMethodsTaskFragment, TAG_TASK_FRAGMENT).commit();
        } else {
            loginIntent.putExtra("saved_login", false);
            startActivity(loginIntent);
        }
    }

    /**
     * Displays a progress dialog with the specified text and a progress indicator.
     */
    private void displayProgressDialog(CharSequence text) {
        // Any earlier dialog is closed first, so mProgressDialog refers to a single dialog at a
        // time.
        closeProgressDialog();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(text);
        // Allow/prevent the user backing "out" of the dialog
        mProgressDialog.setCancelable(true);
        // Do not allow them to dismiss by touching the outside of the dialog
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Forces dialog to show a 'spinner' progress indicator
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Pressing back during the wait cancels the dialog and finishes this activity.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The user backed out of the dialog, finish the activity.
                LoginAccountsActivity.this.finish();
            }
        });

        // Going to show the dialog now ...
        // Display it in an establish period of time as we don't want a needless
        // "flicker" as the dialog appears and disappears when things happen really fast.
        handler.postDelayed(new Runnable() {
            public void run() {
                // The field is read when the runnable runs: if closeProgressDialog ran within the
                // 200 ms it is null and nothing shows; if a newer dialog replaced it, the newer
                // one is shown.
                if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                    // Display the progress dialog with the label specified
                    mProgressDialog.show();
                }
            }
        }, 200);
    }

    /**
     * If the progress dialog is currently displayed, this method will close it.
     */
    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Nulling the field is what cancels a pending delayed show.
            mProgressDialog = null;
        }
    }

    private void onLogoClicked() {
    }

    // ---------------------------------------------------------------------------------------------

    private static class LoginAccountsListAdapter extends BaseAdapter {
        /**
         * setLogins copies the caller's entries into this list, so later edits to the caller's
         * list do not change the rows.
         */
        List<UserLogin> mLogins = new ArrayList<>();

        public void add(UserLogin login) {
            mLogins.add(login);
        }

        public void setLogins(List<UserLogin> logins) {
            mLogins.clear();
            mLogins.addAll(logins);
        }

        public UserLogin get(int position) {
            return mLogins.get(position);
        }

        @Override
        public int getCount() {
            return mLogins.size();
        }

        @Override
        public Object getItem(int position) {
            return mLogins.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever setLogins reorders or removes
            // rows.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType returns the Type field, so ListView only hands back a recycled row
            // of the same type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mLogins.get(position).Type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final UserLogin login = mLogins.get(position);
            // Recent-login rows reuse convertView, which the view type keeps to the same layout;
            // the NewLogin row is inflated fresh on every call.
            if (login.Type == UserLogin.RECENT_LOGIN) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.recent_account_list_item, null);

                    ViewHolderItem viewHolder = new ViewHolderItem();
                    viewHolder.loginTextViewItem = (TextView) convertView.findViewById(R.id.recent_account_description);
                    convertView.setTag(viewHolder);
                }
            } else {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.recent_account_list_new_login_item, null);

                ViewHolderItem viewHolder = new ViewHolderItem();
                viewHolder.loginTextViewItem = (TextView) convertView.findViewById(R.id.recent_account_description);
                convertView.setTag(viewHolder);
            }

            // update the row view
            updateView(convertView, login);
            return convertView;
        }

        public void updateView(View itemView, UserLogin login) {
            ViewHolderItem viewHolder = (ViewHolderItem) itemView.getTag();

            if (viewHolder != null) {
                // Show the login's description
                String alias = login.toString();

                // setText is skipped when the text already matches, so rebinding a row that shows
                // this login does no extra work.
                if (viewHolder.loginTextViewItem != null && !viewHolder.loginTextViewItem.getText().equals(alias))
                    viewHolder.loginTextViewItem.setText(alias);
            }
        }

        private class ViewHolderItem {
            TextView loginTextViewItem;
        }
    }
}
