/*
 * Shows the chart studies grouped by category in an expandable list, and returns the id of the
 * study the user taps to the caller as an OK result. Every edit to the search field refilters the
 * list adapter. The groups are expanded while a filter of two or more characters is active and
 * collapsed otherwise. The editor action filters the same way, expands the groups when the filter
 * changed, and hides the keyboard. T4Service is bound while the screen is resumed and unbound when
 * it pauses, and the bound service is kept in a field.
 */
package com.mitetia.t4android.chart.studypicker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mitetia.application.chart.studies.StudyDefinition;
import com.mitetia.connection.T4Service;
import com.mitetia.t4android.R;

public class StudyPickerActivity extends AppCompatActivity {
    public static final String TAG = "StudyPickerActivity";
    /**
     * This is the intent extra key under which onStudySelected returns the chosen
     * StudyDefinition's id.
     */
    public final static String RESULT_STUDY_ID =  "RESULT_STUDY_ID";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While this screen is in front, the hardware volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_studypicker);

        mSearchEditText = (EditText) findViewById(R.id.study_picker_search_text);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action on the search field, whatever its actionId, is handled as a
                // search-button press and reported as consumed.
                onSearchButtonClicked(v);
                return true;
            }
        });

        mListView = (ExpandableListView) findViewById(R.id.study_picker_list);
        mListAdapter = new StudyPickerListAdapter(this);
        mListView.setAdapter(mListAdapter);

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Find study id and return it
                StudyDefinition study = (StudyDefinition)mListAdapter.getChild(groupPosition, childPosition);
                onStudySelected(study);
                return true;
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs after each edit, not only when the search is submitted.
                onSearchTextUpdated(s.toString());
            }
        });

        // Keeps the soft keyboard hidden when the screen opens, even though the search field is on
        // it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent bindIntent = new Intent(this, T4Service.class);
        // Binding here and unbinding in onPause keeps the two calls paired across each resume and
        // pause. BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(bindIntent, t4Connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(t4Connection);
    }

    public void onStudySelected(final StudyDefinition study) {
        Intent resultIntent = new Intent();
        // The caller reads the id under RESULT_STUDY_ID, and finish closes the picker.
        resultIntent.putExtra(RESULT_STUDY_ID, study.id());
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    public void onSearchButtonClicked(final android.view.View v) {
        EditText searchText = (EditText) findViewById(R.id.study_picker_search_text);
        // The text is read again from the field found by id, not from the view passed in. Groups
        // expand only if the adapter reports that the search string changed.
        boolean updated = mListAdapter.setSearchString(searchText.getEditableText().toString());
        if (updated) {
            for (int i = 0; i < mListAdapter.getGroupCount(); i++) {
                mListView.expandGroup(i, false);
            }
        }

        // The keyboard is hidden only when an EditText holds focus.
        if ((getCurrentFocus() != null && getCurrentFocus() instanceof EditText)){
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
    }

    private void onSearchTextUpdated(final String searchText){
        boolean updated = mListAdapter.setSearchString(searchText);

        if (updated) {
            // Typing one character such as "m" still filters the list, but getIsFiltered is false,
            // so the groups collapse. Typing "ma" makes it true and expands them.
            if (mListAdapter.getIsFiltered()) {
                for (int i = 0; i < mListAdapter.getGroupCount(); i++) {
                    mListView.expandGroup(i, false);
                }
            }
            else {
                for (int i = 0; i < mListAdapter.getGroupCount(); i++) {
                    mListView.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Runs after the service binds; its body is empty.
     */
    private void onServiceConnected() {
    }

    private T4Service mService;
    /**
     * These callbacks store the bound service in mService and clear it on disconnect.
     */
    private ServiceConnection t4Connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            T4Service.LocalBinder localBinder = (T4Service.LocalBinder) binder;
            mService = localBinder.getService();
            StudyPickerActivity.this.onServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };private EditText mSearchEditText;
    private ExpandableListView mListView;
    private StudyPickerListAdapter mListAdapter;
}
