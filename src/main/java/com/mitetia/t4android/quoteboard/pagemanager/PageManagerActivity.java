/*
 * Lets the user reorder, add, rename, copy, delete and open the pages held in the static
 * QuoteBoardLayout, shown through a DragSortListView whose adapter reads
 * QuoteBoardLayout.instance.Pages directly. Each toolbar or context-menu action calls a prompt
 * method (newPage, editPage, copyPage, deletePage) that shows a dialog; the dialog's OK calls the
 * matching do... method. That method validates the name, changes QuoteBoardLayout, then calls
 * notifyDataSetChanged so the list re-reads the pages. A rejected name shows an error dialog whose
 * OK reopens the prompt. Opening a page hands its position and ID back to the caller through
 * setResult; the activity binds to T4Service only while resumed.
 */
package com.mitetia.t4android.quoteboard.pagemanager;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.mobeta.android.dslv.DragSortListView;
import com.mitetia.application.accountboard.PositionFilter;
import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.application.quoteboard.settings.QuoteBoardPageType;
import com.mitetia.connection.T4Service;
import com.mitetia.t4android.R;

public class PageManagerActivity extends AppCompatActivity implements NewPageDialogFragment.NewPageDialogListener {

    /**
     * Intent extra keys filled by the open action in onContextItemSelected: RESULT_PAGE_IDX holds
     * the row position as an int, and RESULT_PAGE_ID holds that page's PageID.
     */
    public static final String RESULT_PAGE_IDX = "RESULT_PAGE_IDX";
    public static final String RESULT_PAGE_ID = "RESULT_PAGE_ID";

    public static final String TAG = "PageManagerActivity";

    private PageManagerListAdapter mListAdapter;
    private DragSortListView mListView;

    /**
     * Assigned when the bind made in onResume connects, and set back to null on disconnect.
     */
    private T4Service mService;

    /**
     * Runs when a dragged row is dropped; from and to are list positions, which are also indexes
     * into QuoteBoardLayout.instance.Pages because the adapter reads that list by position. A drop
     * on the starting row skips both the move and the refresh.
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    if (from != to) {
                        QuoteBoardLayout.movePage(from, to);
                        // Without this refresh the list keeps drawing the old order, since the
                        // adapter holds no copy of its own.
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            };

    /**
     * A swipe or fling removal does not delete at once; it goes through deletePage's confirmation.
     * If the user cancels, deletePage redraws the list from the unchanged data.
     */
    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    QuoteBoardPage page = (QuoteBoardPage)mListAdapter.getItem(which);
                    PageManagerActivity.this.deletePage(page);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_chart_profilemanager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mListView = (DragSortListView)findViewById(R.id.profile_list);
        mListAdapter = new PageManagerListAdapter();
        mListView.setAdapter(mListAdapter);
        mListView.setDropListener(this.onDrop);
        mListView.setRemoveListener(this.onRemove);

        // A plain tap opens the row's context menu, so a tap and a long press both lead to
        // onCreateContextMenu and onContextItemSelected.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                parent.showContextMenuForChild(view);
            }
        });

        // Register the list view for the context menu.
        registerForContextMenu(mListView);

        if (getSupportActionBar() != null) {
            // Show home button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Keeps the soft keyboard hidden when the activity opens, even though the name dialogs
        // contain a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
     }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_chart_profilemanager, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // getCheckedItemPosition returns INVALID_POSITION when no row is checked. Rows become
        // checked after a create or a copy through setItemChecked, and only then are edit, copy
        // and delete shown. Each findItem result is null-checked because findItem returns null
        // when the inflated menu has no such item.
        boolean selectionMade = (mListView.getCheckedItemPosition() != AdapterView.INVALID_POSITION);

        MenuItem action_edit = menu.findItem(R.id.action_edit);
        if(action_edit!=null)
            action_edit.setVisible(selectionMade);

        MenuItem action_copy = menu.findItem(R.id.action_copy);
        if(action_copy!=null)
            action_copy.setVisible(selectionMade);

        MenuItem action_delete = menu.findItem(R.id.action_delete);
        if(action_delete!=null)
            action_delete.setVisible(selectionMade);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        QuoteBoardPage page = null;
        // With no checked row, page stays null. editPage, copyPage and deletePage all return at
        // once on null.
        int checkedPosition= mListView.getCheckedItemPosition();
        if(checkedPosition>=0)
        {
            page = (QuoteBoardPage)mListAdapter.getItem(checkedPosition);
        }

        switch (item.getItemId())
        {
            case R.id.action_addnew:
                // The new name is not entered here; it arrives later through onNewPageConfirmed.
                newPage("");
                return true;
            case R.id.action_edit:
                editPage(page, "");
                return true;
            case R.id.action_copy:
                copyPage(page, "");
                return true;
            case R.id.action_delete:
                deletePage(page);
                return true;
            // Finishes without setResult, so the caller gets the default canceled result and no
            // page extras.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list view is registered for a context menu, and info.position names the row
        // that opened it. The menu header shows that page's PageName.
        if (view.getId() == R.id.profile_list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            QuoteBoardPage page = (QuoteBoardPage) mListAdapter.getItem(info.position);

            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.context_menu_chart_profilemanager, menu);
            menu.setHeaderTitle(page.PageName);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the row that opened the menu rather than the checked row, so the action applies to
        // the tapped or long-pressed page even when another row is checked.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        QuoteBoardPage page = (QuoteBoardPage)mListAdapter.getItem(info.position);

        switch (item.getItemId()) {
            case R.id.action_open:
                Intent intent = new Intent();
                // Example: opening the third row, whose PageID is 42, returns RESULT_PAGE_IDX = 2
                // and RESULT_PAGE_ID = 42.
                intent.putExtra(RESULT_PAGE_IDX,info.position);
                intent.putExtra(RESULT_PAGE_ID,page.PageID);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.action_edit:
                editPage(page, "");
                break;
            case R.id.action_copy:
                copyPage(page, "");
                break;
            case R.id.action_delete:
                deletePage(page);
                break;
            default:
                break;
        }
        // Returns true for every item, unknown ones included, so no context item is passed on to
        // the superclass.
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The bind here and the unbind in onPause form a pair for each resume and pause, so
        // t4Connection is bound at most once at a time.
        Intent intent = new Intent(this, T4Service.class);
        bindService(intent, t4Connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unbindService(t4Connection);
    }

    private ServiceConnection t4Connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast to LocalBinder follows the same-process local binder pattern; getService
            // gives the T4Service object directly.
            T4Service.LocalBinder binder = (T4Service.LocalBinder) service;
            mService = binder.getService();
            PageManagerActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    private void onServiceConnected()
    {

    }

    /**
     * This activity implements NewPageDialogFragment.NewPageDialogListener, and its
     * onNewPageConfirmed is the path that reaches doCreateNewPage.
     */
    private void newPage(String defaultName)
    {
        NewPageDialogFragment newFragment = new NewPageDialogFragment();
        newFragment.show(getSupportFragmentManager(), "newpage");
    }

    /**
     * A Custom page needs a non-empty name that QuoteBoardLayout.checkName accepts; a failure
     * shows an alert whose OK reopens the new-page dialog through newPage. Any other type creates
     * an Automatic page with the default name from resources and the given filter, with no name
     * check.
     */
    private void doCreateNewPage(final String name, final QuoteBoardPageType newpageType, final PositionFilter filter)
    {
        if(newpageType.equals(QuoteBoardPageType.Custom)) {
            if (name.isEmpty()) {
                new AlertDialog.Builder(this).setTitle(R.string.quoteboard_pagemanager_invalid_page_name_dialog_title)
                        .setMessage(R.string.quoteboard_pagemanager_invalid_page_name_dialog_msg)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichDialog) {
                                newPage(name);
                            }
                        }).show();

            } else if (!QuoteBoardLayout.checkName(name)) {
                new AlertDialog.Builder(this).setTitle(R.string.quoteboard_pagemanager_invalid_page_name_dialog_title)
                        .setMessage(R.string.quoteboard_pagemanager_nonunique_page_name_dialog_msg)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichDialog) {
                                newPage(name);
                            }
                        }).show();
            } else {

                QuoteBoardPage newPage = new QuoteBoardPage();
                newPage.PageName = name;
                // addPage is followed by pageUpdated with null, while doEditPage passes the edited
                // page instead.
                QuoteBoardLayout.addPage(newPage);
                QuoteBoardLayout.pageUpdated(null);
                mListAdapter.notifyDataSetChanged();
                // The code takes the last index as the new page's position. Example: with four
                // pages after the add, index 3 is checked and scrolled into view, and that check
                // makes edit, copy and delete visible. The index >= 0 guard skips selection when
                // the list is empty.
                int index = QuoteBoardLayout.instance.Pages.size() - 1;
                if (index >= 0) {
                    mListView.setItemChecked(index, true);
                    mListView.smoothScrollToPosition(index);
                }
            }
        }
        else
        {
            QuoteBoardPage newPage = new QuoteBoardPage();
            newPage.PageName = getResources().getString(R.string.quoteboard_page_auto_page_default_name);
            // Every type other than Custom ends up stored as Automatic.
            newPage.PageType = QuoteBoardPageType.Automatic;
            newPage.AutoPagePositionFilter = filter;
            QuoteBoardLayout.addPage(newPage);
            QuoteBoardLayout.pageUpdated(null);
            mListAdapter.notifyDataSetChanged();
            int index = QuoteBoardLayout.instance.Pages.size() - 1;
            if (index >= 0) {
                mListView.setItemChecked(index, true);
                mListView.smoothScrollToPosition(index);
            }
        }
    }



    /**
     * Returns silently on null, which happens when the options menu is used with no checked row.
     * The field is pre-filled with defaultName when it is non-empty, and otherwise with the
     * current PageName. Example: the user clears the name, doEditPage shows the error, and its OK
     * calls editPage(page, ""), so the field shows the old PageName again.
     */
    private void editPage(final QuoteBoardPage page, String defaultName)
    {
        if(page==null)
            return;

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null root because the AlertDialog supplies the container through
        // setView.
        View layout = inflater.inflate(R.layout.dialog_prompt_profile_name,null);
        final TextView profileNameTextView = (TextView) layout.findViewById(R.id.profile_name);

        if(defaultName!=null&&defaultName.isEmpty()==false) {
            profileNameTextView.setText(defaultName);
        }
        else {
            profileNameTextView.setText(page.PageName);
        }

        new AlertDialog.Builder(this).setTitle(R.string.quoteboard_pagemanager_edit_page_dialog_title)
                .setMessage(R.string.quoteboard_pagemanager_edit_page_dialog_msge)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichDialog) {
                        String name = profileNameTextView.getText().toString() ;
                        doEditPage(page, name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichDialog) {
                    }
                })
                .show();
    }

    private void doEditPage(final QuoteBoardPage page, final String name)
    {
        // An unchanged, non-empty name returns before checkName, so keeping the current name never
        // reaches the uniqueness check and never shows an error.
        if(name.equals(page.PageName)&&!name.isEmpty())
            return;

        if(name.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(R.string.quoteboard_pagemanager_invalid_page_name_dialog_title)
                    .setMessage(R.string.quoteboard_pagemanager_invalid_page_name_dialog_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichDialog) {
                            editPage(page, name);
                        }
                    }).show();
        }
        else if(!QuoteBoardLayout.checkName(name))
        {
            new AlertDialog.Builder(this).setTitle(R.string.quoteboard_pagemanager_invalid_page_name_dialog_title)
                    .setMessage(R.string.quoteboard_pagemanager_nonunique_page_name_dialog_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichDialog) {
                            editPage(page, name);
                        }
                    }).show();
        }
        else
        {
            // Renames the page object in place; no list entry is replaced, so its position and
            // PageID stay the same.
            page.PageName = name;
            QuoteBoardLayout.pageUpdated(page);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Follows the same pattern as editPage: a null page returns, and the field is pre-filled with
     * defaultName when it is non-empty, otherwise with the source page's name.
     */
    private void copyPage(final QuoteBoardPage page, String defaultName)
    {
        if(page==null)
            return;

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_prompt_profile_name,null);
        final TextView profileNameTextView = (TextView) layout.findViewById(R.id.profile_name);

        if(defaultName!=null&&defaultName.isEmpty()==false) {
            profileNameTextView.setText(defaultName);
        }
        else {
            profileNameTextView.setText(page.PageName);
        }

        new AlertDialog.Builder(this).setTitle(R.string.quoteboard_pagemanager_copy_page_dialog_title)
                .setMessage(R.string.quoteboard_pagemanager_copy_page_dialog_msge)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichDialog) {
                        String name = profileNameTextView.getText().toString() ;
                        doCopyPage(page,name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichDialog) {
                    }
                })
                .show();
    }

    private void doCopyPage(final QuoteBoardPage page, final String name)
    {
        // Unlike doEditPage, there is no shortcut for an unchanged name, so every name goes
        // through the empty check and checkName.
        if(name.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(R.string.quoteboard_pagemanager_invalid_page_name_dialog_title)
                    .setMessage(R.string.quoteboard_pagemanager_invalid_page_name_dialog_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichDialog) {
                            copyPage(page, name);
                        }
                    }).show();
        }
        else if(!QuoteBoardLayout.checkName(name))
        {
            new AlertDialog.Builder(this).setTitle(R.string.quoteboard_pagemanager_invalid_page_name_dialog_title)
                    .setMessage(R.string.quoteboard_pagemanager_nonunique_page_name_dialog_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichDialog) {
                            copyPage(page, name);
                        }
                    }).show();
        }
        else
        {
            // createNewPage builds the copy from the source page; the name is set before addPage,
            // so the entry never sits in the layout under the source's name.
            QuoteBoardPage copy = QuoteBoardLayout.createNewPage(page);
            copy.PageName = name;
            QuoteBoardLayout.addPage(copy);
            mListAdapter.notifyDataSetChanged();
            // As in doCreateNewPage, the last index is checked and scrolled to as the copy's
            // position.
            int index = QuoteBoardLayout.instance.Pages.size() - 1;
            if (index >= 0) {
                mListView.setItemChecked(index, true);
                mListView.smoothScrollToPosition(index);
            }
        }
    }

    /**
     * Returns on null. Cancel and the back key both call notifyDataSetChanged, so a row that a
     * swipe took out of view is drawn again from the unchanged data.
     */
    private void deletePage(final  QuoteBoardPage page)
    {
        if(page==null)
            return;

        new AlertDialog.Builder(this).setTitle(page.getPageTitle())
                .setMessage(R.string.quoteboard_pagemanager_delete_dialog_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichDialog) {
                        doDeletePage(page);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichDialog) {
                        mListAdapter.notifyDataSetChanged();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mListAdapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    private void doDeletePage(final QuoteBoardPage page)
    {
        // removePage is called before the refresh, so the list re-reads the shortened page list.
        QuoteBoardLayout.removePage(page);
        mListAdapter.notifyDataSetChanged();
    }


    /**
     * Callback from the new-page dialog; it passes the chosen name, type and filter straight on to
     * doCreateNewPage.
     */
    @Override
    public void onNewPageConfirmed(DialogFragment dialog, String name, QuoteBoardPageType newpageType, PositionFilter filter) {
       doCreateNewPage(name, newpageType, filter);
    }
}
