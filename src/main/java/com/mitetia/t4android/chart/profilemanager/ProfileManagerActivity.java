/*
 * Lists the chart profiles stored in ChartProfiles and lets the user create, rename, copy, delete,
 * reorder or open them. Opening one returns its ID to the caller under RESULT_PROFILE_ID. Toolbar
 * actions act on the checked row, while tapping a row shows a context menu for that row. Each
 * naming action shows a prompt dialog, then a do* method checks the name. An empty or non-unique
 * name raises an alert whose OK reopens the prompt with the rejected text. Accepted changes go to
 * ChartProfiles first, and then the adapter is refreshed through update. The T4Service binding
 * lasts from onResume to onPause.
 */
package com.mitetia.t4android.chart.profilemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mobeta.android.dslv.DragSortListView;
import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.chart.settings.ChartProfiles;
import com.mitetia.connection.T4Service;
import com.mitetia.t4android.R;

public class ProfileManagerActivity extends AppCompatActivity {
    public static final String TAG = "ProfileManagerActivity";
    /**
     * Intent extra key under which the chosen profile's ID is returned with RESULT_OK.
     */
    public static final String RESULT_PROFILE_ID = "RESULT_PROFILE_ID";

    /**
     * Holds the bound service between onServiceConnected and onServiceDisconnected, and is null at
     * other times.
     */
    private T4Service mService;


    private DragSortListView mListView;
    private ProfileManagerListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_chart_profilemanager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mListView = (DragSortListView) findViewById(R.id.profile_list);
        mListAdapter = new ProfileManagerListAdapter();
        mListView.setAdapter(mListAdapter);

        // Drag-and-drop reorders profiles through onDrop, and the remove gesture goes to onRemove,
        // which asks for confirmation before deleting.
        mListView.setDropListener(onDrop);
        mListView.setRemoveListener(onRemove);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A normal tap opens the same context menu as a long-press; this depends on the
                // registerForContextMenu call below.
                parent.showContextMenuForChild(view);
            }
        });

        registerForContextMenu(mListView);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Disable keyboard popup on edit dialog
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chart_profilemanager, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // INVALID_POSITION means no row is checked. Edit, copy and delete are shown only while a row is checked.
        boolean itemSelected = (mListView.getCheckedItemPosition() != AdapterView.INVALID_POSITION);

        // Each item is null-checked, so a menu resource lacking one of these IDs is tolerated.
        MenuItem item = menu.findItem(R.id.action_edit);
        if(item != null) {
            item.setVisible(itemSelected);
        }

        item = menu.findItem(R.id.action_copy);
        if(item != null) {
            item.setVisible(itemSelected);
        }

        item = menu.findItem(R.id.action_delete);
        if(item != null) {
            item.setVisible(itemSelected);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The position is negative when no row is checked, so profile stays null, and the delete,
        // edit and copy handlers return at once.
        int itemPosition = mListView.getCheckedItemPosition();
        ChartProfile profile = null;
        if(itemPosition >= 0){
            profile = (ChartProfile) mListAdapter.getItem(itemPosition);
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_delete:
                deleteProfile(profile);
                return true;

            case R.id.action_edit:
                // An empty existing name makes the prompt start with the profile's current name.
                editProfile(profile, "");
                return true;

            case R.id.action_copy:
                copyProfile(profile, "");
                return true;

            case R.id.action_addnew:
                // An empty string leaves the name field blank.
                newProfile("");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        // Only the profile list is registered, but the ID check keeps other views from reaching
        // the cast below.
        if(v.getId() == R.id.profile_list) {
            // info.position is the adapter position of the row that was pressed or tapped.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ChartProfile profile = (ChartProfile) mListAdapter.getItem(info.position);

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_menu_chart_profilemanager, menu);

            menu.setHeaderTitle(profile.profileName);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ChartProfile profile = (ChartProfile) mListAdapter.getItem(info.position);

        switch (item.getItemId()) {
            // Hands the profile ID back to the launching activity with RESULT_OK and closes this
            // screen.
            case R.id.action_open:
                Intent data = new Intent();
                data.putExtra(RESULT_PROFILE_ID, profile.profileID);
                setResult(Activity.RESULT_OK, data);
                finish();
                break;

            case R.id.action_edit:
                editProfile(profile, "");
                break;

            case R.id.action_delete:
                deleteProfile(profile);
                break;

            case R.id.action_copy:
                copyProfile(profile, "");
                break;
        }

        // Returns true for every item, so the event counts as handled even when no case matches.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, T4Service.class);
        // Binds on every resume; the unbind in onPause pairs with it, so binds and unbinds stay
        // balanced across pause and resume cycles.
        bindService(intent, t4Connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unbindService(t4Connection);
    }


    /**
     * Stores the service from the local binder, then calls the activity's onServiceConnected hook
     * once mService is set.
     */
    private ServiceConnection t4Connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            final T4Service.LocalBinder binder = ((T4Service.LocalBinder) iBinder);

            mService = binder.getService();
            ProfileManagerActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private void onServiceConnected() {
    }


    //region Implement actions

    private void newProfile(String existingName) {
        View view = getLayoutInflater().inflate(R.layout.dialog_prompt_profile_name, null);
        final TextView profileNameTextView = (TextView) view.findViewById(R.id.profile_name);
        // A non-empty value is the name rejected on the previous try, put back so the user can
        // correct it instead of retyping.
        if(!existingName.isEmpty()) {
            profileNameTextView.setText(existingName);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_manager_new_profile_dialog_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doCreateNewProfile(profileNameTextView.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .show();
    }

    /**
     * Checks for an empty name first, then for uniqueness via ChartProfiles.checkName. Either
     * failure shows an alert whose OK calls newProfile(name); for an empty name that reopens a
     * blank prompt.
     */
    private void doCreateNewProfile(final String name) {
        if (name.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.profile_manager_profile_invalid_name_dialog_title)
                    .setMessage(R.string.profile_manager_profile_invalid_name_dialog_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            newProfile(name);
                        }
                    })
                    .show();
        } else if (!ChartProfiles.checkName(name)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.profile_manager_profile_invalid_name_dialog_title)
                    .setMessage(R.string.profile_manager_profile_non_unique_name_dialog_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            newProfile(name);
                        }
                    })
                    .show();
        } else {
            // Add new profile
            ChartProfile profile = ChartProfiles.createNewProfile(null);
            // The name is set before addProfile, so the profile is stored already named;
            // createNewProfile gets null here, whereas the copy path passes the source profile.
            profile.profileName = name;

            ChartProfiles.addProfile(profile);

            // update returns the new row's position; only a non-negative position is checked and
            // scrolled into view, which also makes the toolbar's edit, copy and delete actions
            // apply to it.
            int pos = mListAdapter.update(profile);
            if (pos >= 0) {
                mListView.setItemChecked(pos, true);
                mListView.smoothScrollToPosition(pos);
            }
        }
    }

    private void editProfile(final ChartProfile profile, String existingName) {
        if(profile == null) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_prompt_profile_name, null);
        final TextView profileNameTextView = (TextView) view.findViewById(R.id.profile_name);
        // A rejected name is shown again when present. Otherwise the field holds the current name;
        // so after an empty name fails, editProfile(profile, "") falls back to the profile's
        // current name.
        if((existingName != null) && (!existingName.isEmpty())) {
            profileNameTextView.setText(existingName);
        } else {
            profileNameTextView.setText(profile.profileName);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_manager_profile_edit_dialog_title)
                .setMessage(R.string.profile_manager_profile_edit_dialog_msg)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doEditProfile(profile, profileNameTextView.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .show();
    }

    private void doEditProfile(final ChartProfile profile, final String name) {
        // Check for change
        if (name.equals(profile.profileName)) {
            // An unchanged name leaves before validation, so no alert, store update or list
            // refresh happens.
            return;
        }

        if (name.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.profile_manager_profile_invalid_name_dialog_title)
                    .setMessage(R.string.profile_manager_profile_invalid_name_dialog_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            editProfile(profile, name);
                        }
                    })
                    .show();
        } else if (!ChartProfiles.checkName(name)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.profile_manager_profile_invalid_name_dialog_title)
                    .setMessage(R.string.profile_manager_profile_non_unique_name_dialog_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            editProfile(profile, name);
                        }
                    })
                    .show();
        } else {
            // Update profile info
            profile.profileName = name;
            // The profile is renamed in place and then reported to ChartProfiles; update(null)
            // afterwards refreshes the list without changing the checked row.
            ChartProfiles.profileUpdated(profile);
            mListAdapter.update(null);
        }
    }

    private void copyProfile(final ChartProfile profile, String existingName) {
        if(profile == null) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_prompt_profile_name, null);
        final TextView profileNameTextView = (TextView) view.findViewById(R.id.profile_name);
        if((existingName != null) && (!existingName.isEmpty())) {
            profileNameTextView.setText(existingName);
        } else {
            profileNameTextView.setText(profile.profileName);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_manager_profile_copy_dialog_title)
                .setMessage(R.string.profile_manager_profile_copy_dialog_msg)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doCopyProfile(profile, profileNameTextView.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .show();
    }

    private void doCopyProfile(final ChartProfile profile, final String name) {
        // Copy validates in the same way as create. Unlike edit, it has no unchanged-name
        // shortcut, so keeping the pre-filled source name still goes through checkName.
        if (name.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.profile_manager_profile_invalid_name_dialog_title)
                    .setMessage(R.string.profile_manager_profile_invalid_name_dialog_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            copyProfile(profile, name);
                        }
                    })
                    .show();
        } else if (!ChartProfiles.checkName(name)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.profile_manager_profile_invalid_name_dialog_title)
                    .setMessage(R.string.profile_manager_profile_non_unique_name_dialog_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            copyProfile(profile, name);
                        }
                    })
                    .show();
        } else {
            // Builds the copy from the source profile, renames it, and stores it before refreshing
            // and selecting its row.
            ChartProfile newProfile = ChartProfiles.createNewProfile(profile);
            newProfile.profileName = name;

            ChartProfiles.addProfile(newProfile);

            int pos = mListAdapter.update(newProfile);
            if (pos >= 0) {
                mListView.setItemChecked(pos, true);
                mListView.smoothScrollToPosition(pos);
            }
        }
    }

    /**
     * Asks for confirmation first. OK deletes the profile, while Cancel and a back-press only
     * refresh the list from the unchanged store.
     */
    private void deleteProfile(final ChartProfile profile) {
        if(profile == null) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(profile.profileName)
                .setMessage(R.string.profile_manager_profile_delete_dialog_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doDeleteProfile(profile);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Refreshing when nothing is deleted redraws the list from ChartProfiles,
                        // which also covers the case where the dialog came from a drag-sort remove
                        // gesture.
                        mListAdapter.update(null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mListAdapter.update(null);
                    }
                })
                .show();
    }

    private void doDeleteProfile(final ChartProfile profile) {
        // The profile is removed from the store before the refresh, so the redrawn list no longer
        // shows it.
        ChartProfiles.removeProfile(profile);

        mListAdapter.update(null);
    }

    //endregion

    //region DragSortListView

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // from and to are list positions passed straight to ChartProfiles.moveProfile, so list
            // order must match store order. A drop onto the same position does nothing.
            if (from != to) {
                ChartProfiles.moveProfile(from, to);
                mListAdapter.update(null);
            }
        }
    };

    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // The remove gesture does not delete directly; it goes through deleteProfile and its
            // confirmation dialog.
            ChartProfile profile = (ChartProfile) mListAdapter.getItem(which);
            deleteProfile(profile);
        }
    };

    //endregion
}
