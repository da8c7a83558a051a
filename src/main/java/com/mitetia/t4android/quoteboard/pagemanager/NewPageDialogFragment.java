/*
 * Shows a dialog for creating a quote board page. It can be a custom page named in a text field,
 * or an automatic page driven by a position filter picked from a spinner. Two radio buttons switch
 * which input is visible, and pressing OK sends the chosen type, filter and name to the host
 * through NewPageDialogListener. The host context is captured as that listener in onAttach, so it
 * has to implement the interface before OK is pressed. The selected type and filter position are
 * kept across recreation through the saved state bundle.
 */
package com.mitetia.t4android.quoteboard.pagemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.DialogFragment;

import com.mitetia.Log;
import com.mitetia.application.accountboard.PositionFilter;
import com.mitetia.application.quoteboard.settings.QuoteBoardPageType;
import com.mitetia.t4android.R;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NewPageDialogFragment extends DialogFragment
{
    /**
     * Bundle key for the page type, saved as 0 for custom and 1 for automatic.
     */
    private static final String LAST_PAGE_TYPE_SELECTED = "LAST_PAGE_TYPE_SELECTED";
    /**
     * Bundle key for the spinner position; the position is stored, not the filter value.
     */
    private static final String LAST_PAGE_FILTER_SELECTED = "LAST_PAGE_FILTER_SELECTED";

    private static final String  TAG = "NewPageDialogFragment";

    private RadioButton mPageTypeCustomRadioButton;
    private RadioButton mPageTypeAutomaticRadioButton;
    private Spinner mPageFilterSpinner;
    private SpinnerAdapter mPageFilterSpinnerAdapter;
    private EditText mPageNameEditText;

    private RadioButton mPageTypeRadioGroup;

    // Use this instance of the interface to deliver action event back to the calling caller
    public interface NewPageDialogListener
    {
        /**
         * The title is read from the name field and the filter from the spinner for both page
         * types, even when that input is hidden.
         */
        void onNewPageConfirmed(DialogFragment dialog, String pageTitle, QuoteBoardPageType pageType, PositionFilter rule);
    }

    private NewPageDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateDialog()");
        setRetainInstance(true); // whilst retained, onDetach and onAttach do not get called.

        getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_quoteboard_new_page, null);

        mPageTypeCustomRadioButton = contentView.findViewById(R.id.page_type_custom_radio_button);
        mPageTypeAutomaticRadioButton = contentView.findViewById(R.id.page_type_auto_radio_button);
        mPageNameEditText = contentView.findViewById(R.id.page_name_edit_text);
        mPageFilterSpinner = contentView.findViewById(R.id.page_filter_spinner);

        // Default choice, replaced below when the saved state holds an earlier choice.
        mPageTypeCustomRadioButton.setChecked(true);
        mPageTypeCustomRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Custom pages are named by the user, so the filter spinner is hidden.
                mPageFilterSpinner.setVisibility(View.GONE);
                mPageNameEditText.setVisibility(View.VISIBLE);
            }
        });

        mPageTypeAutomaticRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Automatic pages are defined by the filter, so the name field is hidden.
                mPageNameEditText.setVisibility(View.GONE);
                mPageFilterSpinner.setVisibility(View.VISIBLE);
            }
        });

        // TODO: It'd be nice if these values were translated
        List<String> filterValues = Stream.of(PositionFilter.values())
                .map(val -> val.getTitle()).collect(Collectors.toList());

        // Spinner positions follow the declaration order of PositionFilter.values(), and the
        // switch in the OK handler relies on that order.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, filterValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPageFilterSpinner.setAdapter(adapter);

        if (savedInstanceState != null && savedInstanceState.containsKey(LAST_PAGE_TYPE_SELECTED))
        {
            int pageTypePos = savedInstanceState.getInt(LAST_PAGE_TYPE_SELECTED);

            // Any saved value other than 0 restores the automatic choice.
            if(pageTypePos == 0)
            {
                mPageTypeCustomRadioButton.setChecked(true);
                mPageFilterSpinner.setVisibility(View.GONE);
                mPageNameEditText.setVisibility(View.VISIBLE);
            }
            else
            {
                mPageTypeAutomaticRadioButton.setChecked(true);
                mPageFilterSpinner.setVisibility(View.VISIBLE);
                mPageNameEditText.setVisibility(View.GONE);
            }

            if(savedInstanceState.containsKey(LAST_PAGE_FILTER_SELECTED))
            {
                mPageFilterSpinner.setSelection(savedInstanceState.getInt(LAST_PAGE_FILTER_SELECTED));
            }
        }
        else
        {
            // Default, show custom page name...
            mPageTypeCustomRadioButton.setChecked(true);
            mPageFilterSpinner.setVisibility(View.GONE);
            mPageNameEditText.setVisibility(View.VISIBLE);
        }

        builder
        .setView(contentView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                QuoteBoardPageType type = mPageTypeAutomaticRadioButton.isChecked() ? QuoteBoardPageType.Automatic : QuoteBoardPageType.Custom;

                // Gives -1 when nothing is selected, which the switch below leaves as Active.
                int selected = mPageFilterSpinner.getSelectedItemPosition();

                PositionFilter filter = PositionFilter.Active;
                // Maps positions by fixed index, so it must stay in step with the order of
                // PositionFilter.values() used to fill the spinner. Any position outside 0 to 3
                // keeps Active.
                switch(selected)
                {
                    case 0: filter = PositionFilter.All; break;
                    case 1: filter = PositionFilter.Active; break;
                    case 2: filter = PositionFilter.Open; break;
                    case 3: filter = PositionFilter.Flat; break;
                }

                mListener.onNewPageConfirmed(NewPageDialogFragment.this, mPageNameEditText.getText().toString(), type, filter);
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            // Empty handler: AlertDialog dismisses itself after a button click, so cancel just
            // closes without calling the listener.
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        })
        .setTitle(R.string.quoteboard_pagemanager_new_page_dialog_title);

        return builder.create();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // If onCreateDialog has not run, the view fields are still null. The exception is caught
        // and logged, no keys are saved, and the next onCreateDialog falls back to the custom
        // default.
        try
        {
            outState.putInt(LAST_PAGE_TYPE_SELECTED, mPageTypeCustomRadioButton.isChecked() ? 0 : 1);
            outState.putInt(LAST_PAGE_FILTER_SELECTED, mPageFilterSpinner.getSelectedItemPosition());
        }
        catch(Exception ex)
        {
            android.util.Log.e(TAG, "Error saving instance state.");
        }
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance())
        {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    // Override the Fragment.onAttach() method to instantiate the NewPageDialogListener
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try
        {
            // Instantiate the NewPageDialogListener so we can send events to the host
            mListener = (NewPageDialogListener) context;
        }
        catch (ClassCastException e)
        {
            // When the cast fails the error is only logged, and mListener keeps its previous
            // value, which starts as null.
            Log.e(TAG, context.toString() + " must implement NewPageDialogListener");
        }
    }
}
