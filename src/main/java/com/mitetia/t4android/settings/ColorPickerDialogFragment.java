/*
 * A dialog for choosing a color through three synchronized inputs: swipeable palette pages,
 * red/green/blue text fields and red/green/blue seek bars, with a swatch showing the result. Every
 * input funnels into onColorChanged, which stores mCurrentColor and pushes it to the other
 * controls while mUpdatingColor is set, so the programmatic updates do not feed back as new user
 * edits. The owning ColorPreference is handed in through setPreference before the dialog is shown;
 * OK writes mCurrentColor to it and Cancel just dismisses. All widgets are looked up in
 * onCreateDialog, so the handlers assume that method has run.
 */
package com.mitetia.t4android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.viewpagerindicator.PageIndicator;

import java.util.Locale;
import java.util.Objects;

public class ColorPickerDialogFragment extends DialogFragment implements ColorChangedHandler {
    private static final String TAG = ColorPickerDialogFragment.class.getSimpleName();

    /**
     * Set by ColorPreference.onClick and again by ColorPreference.onAttachedToActivity after
     * recreation; when null the dialog opens on blue with a generic title.
     */
    private ColorPreference mPreference;
    /**
     * Last color passed to onColorChanged; this is what OK saves and what a newly selected palette
     * page highlights.
     */
    private int mCurrentColor = Color.BLUE;
    private ViewPager mPager;
    private View mSelectedColorView;
    private EditText mRedText;
    private EditText mGreenText;
    private EditText mBlueText;
    private SeekBar mRedSeekBar;
    private SeekBar mGreenSeekBar;
    private SeekBar mBlueSeekBar;
    /**
     * True while onColorChanged is writing into the controls; the text and seek-bar listeners
     * ignore events during that window so setText and setProgress do not start another update.
     */
    private boolean mUpdatingColor = false;

    /**
     * Supplies the palette pages for the ViewPager, each wired to report picks to the dialog.
     */
    private static class PalettePagerAdapter extends PagerAdapter {
        private ColorChangedHandler mColorChangedHandler;
        private LayoutInflater mLayoutInflater;

        public PalettePagerAdapter(ColorChangedHandler handler) {
            mColorChangedHandler = handler;
            mLayoutInflater = (LayoutInflater) T4Application.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page is inflated without attaching, then added to the container by hand as
            // PagerAdapter requires, and the layout itself is returned as the page key.
            ViewGroup layout = (ViewGroup) mLayoutInflater.inflate(R.layout.colorpicker_palette_page, container, false);
            PaletteView paletteView = layout.findViewById(R.id.palette_view);
            paletteView.setPalette(position);
            paletteView.setOnColorChangedHandler(mColorChangedHandler);
            // The tag lets onPageSelected and onColorChanged find this page's palette with
            // findViewWithTag.
            paletteView.setTag("palette_" + position);
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object obj) {
            ViewGroup layout = (ViewGroup) obj;
            PaletteView paletteView = layout.findViewById(R.id.palette_view);
            // Clearing the handler stops a discarded page from reporting colors to the dialog.
            paletteView.setOnColorChangedHandler(null);
            container.removeView(layout);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
            // Works because instantiateItem returns the page view itself as the key object.
            return view == obj;
        }
    }

    public static ColorPickerDialogFragment newInstance() {
        return new ColorPickerDialogFragment();
    }

    public void setPreference(ColorPreference preference) {
        mPreference = preference;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts with the soft keyboard hidden so the text fields do not pop it up as the dialog
        // opens; requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(getDialog().getWindow()).setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.colorpicker_dialog_layout, null);

        mPager = view.findViewById(R.id.chip_pager);
        PalettePagerAdapter adapter = new PalettePagerAdapter(this);
        mPager.setAdapter(adapter);
        mPager.setCurrentItem(0);

        PageIndicator indicator = view.findViewById(R.id.chip_pager_page_indicator);
        if (indicator != null) {
            indicator.setViewPager(mPager);
            indicator.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    // When the user swipes to another page, that page's palette is told which
                    // color is current so its selection matches.
                    public void onPageSelected(int position) {
                        PaletteView paletteView = mPager.findViewWithTag("palette_" + position);
                        if (paletteView != null) {
                            paletteView.setSelectedColor(mCurrentColor);
                        }
                    }

                    public void onPageScrollStateChanged(int state) {
                    }
                }
            );
        }
        mPager.setCurrentItem(0);
        mSelectedColorView = view.findViewById(R.id.selected_color);

        mRedText = view.findViewById(R.id.red_text);
        if (mRedText != null) {
            mRedText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Ignored while onColorChanged is filling the fields, otherwise each setText
                    // would re-parse all three fields mid-update.
                    if (!mUpdatingColor) {
                        updateColorOnRGBEditTextChange(mRedText);
                    }
                }
            });
        }

        mGreenText = view.findViewById(R.id.green_text);
        if (mGreenText != null) {
            mGreenText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    if (!mUpdatingColor) {
                        updateColorOnRGBEditTextChange(mGreenText);
                    }
                }
            });
        }

        mBlueText = view.findViewById(R.id.blue_text);
        if (mBlueText != null) {
            mBlueText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    if (!mUpdatingColor) {
                        updateColorOnRGBEditTextChange(mBlueText);
                    }
                }
            });
        }

        SeekBar.OnSeekBarChangeListener seekBarChangeListener =
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls made by onColorChanged;
                        // mUpdatingColor is an extra guard.
                        if (fromUser && !mUpdatingColor) {
                            updateColorOnSeekBarChange(seekBar);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };

        mRedSeekBar = view.findViewById(R.id.red_seek);
        if (mRedSeekBar != null) {
            // Each bar spans one 8-bit channel, 0 to 255.
            mRedSeekBar.setMax(255);
            mRedSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        }

        mGreenSeekBar = view.findViewById(R.id.green_seek);
        if (mGreenSeekBar != null) {
            mGreenSeekBar.setMax(255);
            mGreenSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        }

        mBlueSeekBar = view.findViewById(R.id.blue_seek);
        if (mBlueSeekBar != null) {
            mBlueSeekBar.setMax(255);
            mBlueSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        }

        // A null source means every control is filled, so the text fields, bars and current
        // palette start on blue before any preference value is applied.
        onColorChanged(null, Color.BLUE);

        String title = getString(R.string.pick_a_color);
        if (mPreference != null) {
            title = mPreference.getTitle() + " " + getString(R.string.color);
            // The stored color replaces the blue default, again with a null source so all controls
            // reflect it.
            onColorChanged(null, mPreference.getValue());
        }

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (mPreference != null) {
                        mPreference.setValue(mCurrentColor);
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dismiss())
                .create();
    }

    /**
     * Builds an opaque color from all three bars, e.g. red 255, green 128, blue 0 gives
     * 0xFFFF8000, and passes the moved bar as source so onColorChanged leaves its thumb alone.
     */
    private void updateColorOnSeekBarChange(SeekBar seekBar) {
        onColorChanged(seekBar, Color.argb(
            255, mRedSeekBar.getProgress(), mGreenSeekBar.getProgress(), mBlueSeekBar.getProgress()));
    }

    /**
     * Reads all three fields, not just the edited one, because the color needs every channel. A
     * field that does not parse, such as an empty one, counts as 0 and is rewritten to "0"; that
     * setText happens outside the guard, so it fires onTextChanged and runs this method once more
     * before the outer call finishes.
     */
    private void updateColorOnRGBEditTextChange(EditText editText) {
        String redS = mRedText.getEditableText().toString();
        int red;
        try {
            red = Integer.parseInt(redS);
        } catch (NumberFormatException e) {
            red = 0;
            mRedText.setText("0");
        }

        String greenS = mGreenText.getEditableText().toString();
        int green;
        try {
            green = Integer.parseInt(greenS);
        } catch (NumberFormatException e) {
            green = 0;
            mGreenText.setText("0");
        }

        String blueS = mBlueText.getEditableText().toString();
        int blue;
        try {
            blue = Integer.parseInt(blueS);
        } catch (NumberFormatException e) {
            blue = 0;
            mBlueText.setText("0");
        }

        // Values are clamped only when building the color: typing 300 gives a channel of 255 and
        // -5 gives 0, while the edited field, passed as source, keeps the typed text.
        onColorChanged(editText, Color.argb(255, clampChannel(red), clampChannel(green), clampChannel(blue)));
    }

    private static int clampChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Central sink for every color change, from palette pages (as ColorChangedHandler), the text
     * fields and the seek bars. colorView names the control the change came from; that control is
     * skipped when writing back so typing or dragging is not disturbed, and a null source updates
     * everything.
     */
    @Override
    public void onColorChanged(View colorView, int color) {
        mUpdatingColor = true;
        try {
            mCurrentColor = color;

            if (mSelectedColorView != null) {
                mSelectedColorView.setBackgroundColor(mCurrentColor);
            }

            // Text fields are rewritten in decimal, for example 255; a change coming from a
            // palette page leaves them as they are.
            if (colorView != mRedText && mRedText != null && !(colorView instanceof PaletteView)) {
                mRedText.setText(String.format(Locale.getDefault(), "%d", Color.red(color)));
            }
            if (colorView != mGreenText && mGreenText != null && !(colorView instanceof PaletteView)) {
                mGreenText.setText(String.format(Locale.getDefault(), "%d", Color.green(color)));
            }
            if (colorView != mBlueText && mBlueText != null && !(colorView instanceof PaletteView)) {
                mBlueText.setText(String.format(Locale.getDefault(), "%d", Color.blue(color)));
            }

            if (mRedSeekBar != null && colorView != mRedSeekBar) {
                mRedSeekBar.setProgress(Color.red(color));
            }
            if (mGreenSeekBar != null && colorView != mGreenSeekBar) {
                mGreenSeekBar.setProgress(Color.green(color));
            }
            if (mBlueSeekBar != null && colorView != mBlueSeekBar) {
                mBlueSeekBar.setProgress(Color.blue(color));
            }

            // Syncs only the palette on the page currently shown; other pages are synced by
            // onPageSelected when swiped to.
            if (!(colorView instanceof PaletteView) && mPager != null) {
                PaletteView paletteView = mPager.findViewWithTag("palette_" + mPager.getCurrentItem());
                if (paletteView != null) {
                    paletteView.setSelectedColor(color);
                }
            }
        } finally {
            // Reset in finally so an exception in any view update cannot leave the listeners
            // permanently muted.
            mUpdatingColor = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
