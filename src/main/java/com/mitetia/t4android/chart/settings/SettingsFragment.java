/*
 * Builds an Android preference screen from the public fields of a Configurable object and writes
 * the user's edits back into those fields. It reads each field's PropertyConfig annotation by
 * reflection to choose an editor. setConfigurable builds a PreferenceModel and an empty screen.
 * updatePreferenceFilter then adds, removes or enables categories and preferences to match the
 * model's filters, and seeds a scratch SharedPreferences file with the current field values. Each
 * preference key encodes a field path, which onSharedPreferenceChanged splits on semicolons to
 * find the field, refresh its summary, copy the new value back and refilter; volume slider edits
 * also trigger a sample sound from a repeating timer.
 */
package com.mitetia.t4android.chart.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitetia.AsEnum;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.user.notification.NotificationConfig;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.SessionTime;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.IDescribable;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PreferenceModel;
import com.mitetia.application.configuration.PreferenceUtil;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.SliderConfig;
import com.mitetia.application.configuration.SoundPickerConfig;
import com.mitetia.application.configuration.Summary;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.ButtonConfig;
import com.mitetia.application.settings.SoundSettings;
import com.mitetia.connection.T4Service;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.T4PreferenceFragment;
import com.mitetia.t4android.T4Sounds;
import com.mitetia.t4android.settings.AlertSoundListPreference;
import com.mitetia.t4android.settings.AudioVolumeSliderPreference;
import com.mitetia.t4android.settings.BarIntervalPreference;
import com.mitetia.t4android.settings.ColorPreference;
import com.mitetia.t4android.settings.DecimalPickerDialogPreference;
import com.mitetia.t4android.settings.NotificationAccountsPreference;
import com.mitetia.t4android.settings.NumberPickerDialogPreference;
import com.mitetia.t4android.settings.PivotScriptPreference;
import com.mitetia.t4android.settings.SeekBarPreference;
import com.mitetia.t4android.settings.T4SwitchPreference;
import com.mitetia.t4android.settings.TimePickerDialogPreference;
import com.mitetia.util.Pair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;

/**
 * setConfigurable must have run while the activity was alive before onResume or a configuration
 * change reaches updatePreferenceFilter, because that method reads mModel without a null check;
 * subclasses decide where the configuration-changed handler is registered.
 */
public abstract class SettingsFragment extends T4PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	// ========================================================================
	private static final String TAG = "SettingsFragment";
	// ========================================================================
    private Configurable mConfigurable = null;
    /**
     * Rebuilt by each effective setConfigurable call; holds the visibility, Filtered, Enabled,
     * sort index and category data that updatePreferenceFilter applies to the screen.
     */
    private PreferenceModel mModel;
    /**
     * Refilters the screen when the configurable reports a change made elsewhere; the fromService
     * flag is not used. It is registered through the subclass hook in onStart and removed in
     * onStop, so it fires only while the fragment is started.
     */
    private Configurable.ConfigurationChangedHandler mConfigChangedHandler = new Configurable.ConfigurationChangedHandler() {
        public void onConfigurationChanged(boolean fromService) {
            updatePreferenceFilter();
        }
    };
    /**
     * Created together with mMediaPlayer by playSampleSound, and cancelled and cleared together
     * with it in onStop or after a playback error.
     */
    private Timer timer;
    private MediaPlayer mMediaPlayer;
    /**
     * Set by playSampleSound and cleared by the next timer tick, so several volume changes within
     * one 100 ms tick produce a single sample.
     */
    private boolean play = false;
    /**
     * Never scheduled itself: playSampleSound wraps it in a fresh TimerTask for each new Timer,
     * because a TimerTask can be scheduled only once and this one must outlive timers that are
     * cancelled and recreated.
     */
    TimerTask sampleTimer = new TimerTask() {
        @Override
        public void run() {
        	if (play) {
            	Activity activity = getActivity();
            	if (activity != null) {
            		// The media player calls run on the UI thread, the same thread that onStop
            		// uses to release the player.
            		activity.runOnUiThread(new Runnable() {
						public void run() {
							float adjustment = 0f;
							try {
								if (AppSettings.instance.Sounds.AlertVolume <= 0)
									return;
								// Maps the 0-100 alert volume v to a gain of 1 - ln(100 -
								// v)/ln(100). For v = 90 the gain is 1 - ln 10/ln 100 = 0.5, for v
								// = 50 about 1 - 0.85 = 0.15, and for 99 or 100 the full 1.0. A v
								// of 0 or less has already returned above without playing.
								if (AppSettings.instance.Sounds.AlertVolume < 100)
									adjustment = (float) (Math.log(100 - Math.max(AppSettings.instance.Sounds.AlertVolume, 0)) / Math.log(100));
			            		// The player can be gone if onStop or an earlier failure released
			            		// it after this runnable was posted.
			            		if (mMediaPlayer != null) {
			                        // reset returns the reused player to its idle state so that a
			                        // new data source can be set on each tick that plays.
			                        mMediaPlayer.reset();
									// Builds an android.resource URI from the package name and the
									// raw resource id of the Fill sound, so the sample is that
									// sound whatever alert sound is selected.
									String uri = "android.resource://" + T4Application.getContext().getPackageName() + "/" + T4Sounds.Fill.getResourceID();
			                        mMediaPlayer.setDataSource(T4Application.getContext(), Uri.parse(uri));
									// The stream type has to be set before prepare to take effect;
									// the ring stream is used here.
									mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
									mMediaPlayer.setVolume(1f - adjustment, 1f - adjustment);
									// prepare is synchronous, so start can follow at once on the
									// same thread.
									mMediaPlayer.prepare();
									mMediaPlayer.start();
			            		}
							} catch (IOException e) {
								// Unable to open the media player
								Log.e(TAG, "playSampleSound(), Error.", e);
								// On failure the player and the timer are torn down together, so
								// the next playSampleSound sees a null player and creates both
								// again.
								mMediaPlayer.release();
								mMediaPlayer = null;
								timer.cancel();
								timer = null;
							}
						}
            		});
            	}
            	// Cleared on the timer thread right after posting, whether or not an activity was
            	// present, so a request made while detached is dropped.
            	play = false;
        	}
        }
    };
    
	// ========================================================================
	public Configurable getConfigurable() {
		return mConfigurable;
	}

	/**
	 * With force off, passing the instance already shown does nothing.
	 */
	public void setConfigurable(Configurable configurable) {
		setConfigurable(configurable, false);
	}
	
	/**
	 * force makes the rebuild happen even when the same instance is passed again.
	 */
	public void setConfigurable(Configurable configurable, boolean force) {
		// When the activity is missing, finishing or destroyed, the whole call is skipped and
		// mConfigurable keeps its previous value, since building a screen needs a live activity
		// context.
		if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
			if (force || configurable != mConfigurable) {
				mConfigurable = configurable;
				// A fresh model and an empty screen replace the old ones, so
				// updatePreferenceFilter recreates every preference from the new configurable's
				// current field values.
				mModel = new PreferenceModel();
				mModel.buildModel(mConfigurable);
				setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
				updatePreferenceFilter();
			}
		}
	}
	
	// ========================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
        // Every preference of this fragment persists into this one scratch file, which
        // onSharedPreferenceChanged listens to; the configurable, not this file, holds the values
        // that count.
        getPreferenceManager().setSharedPreferencesName("CONFIG_TEMP_FILE");
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		// Clearing on create removes values left by an earlier screen, so a value from before is
		// not read back for a reused key; the file then holds only the keys that createPreference
		// writes.
		editor.clear();
		editor.apply();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister call at the end of onStop.
		onRegisterConfigChangedHandler(mConfigChangedHandler);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The player and the timer are created and cleared together, so a non-null player means
		// the timer is set as well.
		if (mMediaPlayer != null) {
			timer.cancel();
			timer = null;
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
		onUnregisterConfigChangedHandler(mConfigChangedHandler);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Edits are mirrored back to the configurable only while resumed; changes written to the
		// scratch file while paused are not delivered later.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Because the listener is registered before the refilter, keys that updatePreferenceFilter
		// writes through apply can also be reported to onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		updatePreferenceFilter();
		// Summaries are refreshed after the refilter, so preferences that were just created or
		// re-enabled get text for their current state.
		updatePreferenceSummaries(getPreferenceScreen());
	}
	
    @Override
    protected void onServiceConnected() {
    	super.onServiceConnected();
        // The notification accounts summary needs the service for account names, so all summaries
        // are recomputed once it connects.
        updatePreferenceSummaries(getPreferenceScreen());
    }
	
    // ========================================================================
	private void updatePreferenceFilter() {
		// Collects the current field values that createPreference writes for each new preference;
		// it is applied once at the end.
		SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
		final PreferenceScreen screen = getPreferenceScreen();
		
		// Recomputes each category's visibility and each field's Filtered and Enabled flags for
		// the default context; the screen is then compared against them.
		mModel.updateModelFilters(ConfigContext.Default);
		
		// Add the visible categories that are missing and remove the hidden ones
		if (mModel.usesCategories()) {
			// Categories are handled first so that the fields created below can find their
			// category group by CategoryID.
			for (PreferenceModel.PrefCategory cat : mModel.getCategories()) {
				Preference catPref = screen.findPreference(cat.PreferenceID);
				if (catPref != null && !cat.isVisible()) {
					// Removing a category also takes the preferences it contains off the screen.
					screen.removePreference(catPref);
				} else if (catPref == null && cat.isVisible()) {
					catPref = new PreferenceCategory(getActivity());
					// The title is a string resource looked up by the category value, and
					// SortIndex places the category among the others.
					catPref.setTitle(T4Application.instance().getStringResourceId(cat.Category.value()));
					catPref.setOrder(cat.SortIndex);
					// The key is the model's PreferenceID, which findPreference matches on the
					// next pass.
					catPref.setKey(cat.PreferenceID);
					screen.addPreference(catPref);
				}
			}
		}
		
		// Verify all visible fields exist
		for (PreferenceModel.PrefField field : mModel) {
			Preference pref = screen.findPreference(field.PreferenceID);
			if (pref != null && field.Filtered) {
				// removePreference searches nested groups, because with categories the field sits
				// inside a category group rather than directly on the screen.
				removePreference(screen, pref);
			} else if (pref == null && !field.Filtered) {
				// createPreference returns null for fields without PropertyConfig or of an
				// unhandled type; such fields are skipped again on every pass.
				pref = createPreference(field.Field, field.PreferenceID, field.Configurable, getActivity(), editor, field.Enabled);
				if (pref != null) {
					pref.setOrder(field.SortIndex);
					pref.setEnabled(field.Enabled);
					// Setting the key here keeps it equal to PreferenceID even for preferences
					// built without one, such as the Button type.
					pref.setKey(field.PreferenceID);
					if (mModel.usesCategories()) {
						Preference catPref = screen.findPreference(field.CategoryID);
						// The found preference is cast to a group. If no preference has that
						// CategoryID, the field is logged and left off the screen.
						if (catPref != null)
							((PreferenceGroup)catPref).addPreference(pref);
						else
							Log.e(TAG, "updatePreferenceFilter(), Unable to locate the category preference for this field: " + field);
					} else {
						screen.addPreference(pref);
					}
				}
			} else if (null != pref){
				pref.setEnabled(field.Enabled);
			}
		}
		
		// A single apply commits every value written for new preferences in this pass; if none
		// were written, nothing changes.
		editor.apply();
	}

	/**
	 * Depth-first: it tries to remove the preference from this group, then recurses into each
	 * child group and stops at the first that succeeds. It returns false when no group in the tree
	 * holds the preference.
	 */
	private boolean removePreference(PreferenceGroup group, Preference preference) {
	    if (group.removePreference(preference))
	        return true;
	    else
		    for (int i = 0; i < group.getPreferenceCount(); i++) {
				Preference pref = group.getPreference(i);
				if (pref instanceof PreferenceGroup) {
					if (removePreference((PreferenceGroup)pref, preference))
						return true;
				}
			}
		
		return false;
	}
	
	/**
	 * Chooses the editor from the field's type and PropertyConfig.editor, reading the current
	 * value from configurable by reflection. Branch order matters: enums, EnumSets and AsEnum
	 * classes come first, and the editor-specific boolean and int cases must precede the plain
	 * ones, which would otherwise capture them. Values are put into editor, which the caller
	 * applies. Returns null when there is no PropertyConfig, no branch matches, the button class
	 * cannot be loaded or the field cannot be read.
	 */
	@SuppressWarnings({ "rawtypes"})
	private Preference createPreference(Field field, String key, Configurable configurable, Context context, SharedPreferences.Editor editor, boolean enabled) {	
		Preference pref = null;
		Class fieldType;
		
		// Fields without PropertyConfig are not shown, and pref stays null.
		PropertyConfig config = field.getAnnotation(PropertyConfig.class);
		
		if (config != null) {
			fieldType = field.getType();
			try {
				if (fieldType.isEnum()) {
					Object fieldValue = field.get(configurable);
					ListPreference listpref = new ListPreference(context);
					listpref.setWidgetLayoutResource(R.layout.list_preference_widget_layout);
					listpref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					listpref.setSummary(T4Application.instance().getStringResourceId(config.description()));
					listpref.setDialogTitle(T4Application.instance().getStringResourceId(config.name()));
					listpref.setKey(key);
					// entries holds the display names and entry values holds the stored strings
					// for the default context; the current value is selected through the
					// constant's toString.
					Pair<CharSequence[], CharSequence[]> enums = PreferenceUtil.getEnumValues(fieldType, ConfigContext.Default);
					listpref.setEntries(enums.first);
					listpref.setEntryValues(enums.second);
					listpref.setValue(fieldValue.toString());
					pref = listpref;
				}
				else if (fieldType.equals(EnumSet.class)) {
					// The element type comes from the generic declaration, so a raw EnumSet field
					// gets no preference.
					if (field.getGenericType() instanceof ParameterizedType) {
						ParameterizedType type = (ParameterizedType)(field.getGenericType());
					    Class<?> c = (Class<?>) type.getActualTypeArguments()[0];
						MultiSelectListPreference multiselectPref = new MultiSelectListPreference(context);
						multiselectPref.setWidgetLayoutResource(R.layout.list_preference_widget_layout);
						multiselectPref.setTitle(T4Application.instance().getStringResourceId(config.name()));
						multiselectPref.setSummary(T4Application.instance().getStringResourceId(config.description()));
						multiselectPref.setDialogTitle(T4Application.instance().getStringResourceId(config.name()));
						multiselectPref.setKey(key);
						Pair<CharSequence[], CharSequence[]> enums = PreferenceUtil.getEnumValues(c, ConfigContext.Default);
						multiselectPref.setEntries(enums.first);
						multiselectPref.setEntryValues(enums.second);
						// The selection holds each constant's toString, which matches the entry
						// values, so the dialog opens on the field's current set.
						EnumSet enumValues = (EnumSet)field.get(configurable);
						HashSet<String> values = new HashSet<String>();
						for (Object value : enumValues)
							values.add(value.toString());
						multiselectPref.setValues(values);
						pref = multiselectPref;
					}
				}
				else if (fieldType.getAnnotation(AsEnum.class) != null) {
					// Classes marked AsEnum behave as enums without being Java enums:
					// PreferenceUtil lists their values and maps the field value to its entry
					// name.
					Object fieldValue = field.get(configurable);
					ListPreference listpref = new ListPreference(context);
					listpref.setWidgetLayoutResource(R.layout.list_preference_widget_layout);
					listpref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					listpref.setSummary(T4Application.instance().getStringResourceId(config.description()));
					listpref.setDialogTitle(T4Application.instance().getStringResourceId(config.name()));
					listpref.setKey(key);
					Pair<CharSequence[], CharSequence[]> enums = PreferenceUtil.getEnumClassValues(fieldType, ConfigContext.Default);
					listpref.setEntries(enums.first);
					listpref.setEntryValues(enums.second);
					listpref.setValue(PreferenceUtil.resolveEnumClassValueName(fieldType, fieldValue));
					pref = listpref;
				}
				else if (fieldType.equals(boolean.class) && config.editor() == EditorType.Switch) {
					// Switch-editor booleans must be tested before the general boolean case below,
					// which would otherwise turn them into checkboxes.
					boolean value = field.getBoolean(configurable);
					editor.putBoolean(key, field.getBoolean(configurable));
					T4SwitchPreference sw = new T4SwitchPreference(context);
					pref = sw;
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					pref.setSummary(T4Application.instance().getStringResourceId(config.description()));
					pref.setKey(key);
					sw.setChecked(value);
				}
				else if (fieldType.equals(boolean.class)) {
					boolean value = field.getBoolean(configurable);
					editor.putBoolean(key, value);
					CheckBoxPreference checkpref = new CheckBoxPreference(context);
					pref = checkpref;
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					pref.setSummary(T4Application.instance().getStringResourceId(config.description()));
					pref.setKey(key);
					checkpref.setChecked(value);
				}
				else if (fieldType.equals(int.class) && config.editor() == EditorType.ColorPicker) {
					int value = field.getInt(configurable);
					editor.putInt(key, value);
					ColorPreference colorpref = new ColorPreference(context, null);
					pref = colorpref;
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					pref.setSummary(T4Application.instance().getStringResourceId(config.description()));
					pref.setKey(key);
					colorpref.setValue(value);
				}
				else if (fieldType.equals(Set.class) && config.editor() == EditorType.NotificaitonAccountsPicker) {
					// Only fields declared exactly as Set with the accounts picker editor reach
					// this case; the field's string set is written to the editor under key.
					Set<String> values = (Set<String>) field.get(configurable);
					editor.putStringSet(key, values);
					NotificationAccountsPreference accountsPref = new NotificationAccountsPreference(context, null);
					pref = accountsPref;
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					pref.setSummary(T4Application.instance().getStringResourceId(config.description()));
					pref.setKey(key);
					accountsPref.setValues(new HashSet<String>());
				}
				else if (fieldType.equals(int.class) && config.editor() == EditorType.VolumeSlider) {
					// The volume slider is fixed to 0-100 in steps of 1 with a percent unit, the
					// same range that the gain formula of the sample playback expects.
					int value = field.getInt(configurable);
					editor.putInt(key, field.getInt(configurable));
					AudioVolumeSliderPreference seekbar = new AudioVolumeSliderPreference(context, null);
					pref = seekbar;
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					pref.setSummary(T4Application.instance().getStringResourceId(config.description()));
					pref.setKey(key);
					seekbar.setMinValue(0);
					seekbar.setMaxValue(100);
					seekbar.setStep(1);
					seekbar.setUnitsRight("%");
					seekbar.setValue(value);
				}
				else if (fieldType.equals(int.class) && config.editor() == EditorType.Slider) {
					// Without a SliderConfig annotation, the slider keeps its own default range
					// and step.
					int value = field.getInt(configurable);
					editor.putInt(key, field.getInt(configurable));
					SeekBarPreference seekbar = new SeekBarPreference(context, null);
					pref = seekbar;
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					pref.setSummary(T4Application.instance().getStringResourceId(config.description()));
					pref.setKey(key);
					SliderConfig scfg = field.getAnnotation(SliderConfig.class);
					if (scfg != null) {
						seekbar.setMinValue(scfg.min());
						seekbar.setMaxValue(scfg.max());
						seekbar.setStep(scfg.step());
						seekbar.setUnitsRight(scfg.units());
					}
					seekbar.setValue(value);
				}
				else if (fieldType.equals(SessionTime.class) && config.editor() == EditorType.SessionTime) {
					// The scratch file stores the time's toString form, while the picker receives
					// the SessionTime object itself.
					SessionTime value = (SessionTime)field.get(configurable);
					editor.putString(key, value.toString());
					TimePickerDialogPreference timepref = new TimePickerDialogPreference(context, null);
					pref = timepref;
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					pref.setSummary(T4Application.instance().getStringResourceId(config.description()));
					pref.setKey(key);
					timepref.setDialogTitle(T4Application.instance().getStringResourceId(config.name()));
					timepref.setValue(value);
				}
				else if (fieldType.equals(int.class)) {
					// Plain int fields without a special editor get a number picker. NumberFormatF
					// bounds are cast to int, so fractional limits are truncated: an increment of
					// 2.5 becomes 2.
					int value = field.getInt(configurable);
					editor.putInt(key, field.getInt(configurable));
					NumberPickerDialogPreference numpref = new NumberPickerDialogPreference(context, null);
					pref = numpref;
					pref.setWidgetLayoutResource(R.layout.numpicker_preference_widget_layout);
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					pref.setSummary(T4Application.instance().getStringResourceId(config.description()));
					pref.setKey(key);
					numpref.setDialogTitle(T4Application.instance().getStringResourceId(config.name()));
					numpref.setDialogMessage(T4Application.instance().getStringResourceId(config.description()));
					NumberFormatF numfmt = field.getAnnotation(NumberFormatF.class);
					if (numfmt != null) {
						numpref.setMinValue(((int) numfmt.minValue()));
						numpref.setMaxValue(((int) numfmt.maxValue()));
						numpref.setStep(((int) numfmt.increment()));
						numpref.setWrap(numfmt.allowWrap());
					}
					numpref.setValue(value);
				}
				else if (fieldType.equals(float.class)) {
					// Float fields keep fractional bounds and step, plus the number of decimals to
					// display.
					float value = field.getFloat(configurable);
					editor.putFloat(key, field.getFloat(configurable));
					DecimalPickerDialogPreference decpref = new DecimalPickerDialogPreference(context, null);
					pref = decpref;
					pref.setWidgetLayoutResource(R.layout.numpicker_preference_widget_layout);
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					pref.setSummary(T4Application.instance().getStringResourceId(config.description()));
					pref.setKey(key);
					decpref.setDialogTitle(T4Application.instance().getStringResourceId(config.name()));
					decpref.setDialogMessage(T4Application.instance().getStringResourceId(config.description()));
					NumberFormatF numfmt = field.getAnnotation(NumberFormatF.class);
					if (numfmt != null) {
						decpref.setMinValue(numfmt.minValue());
						decpref.setMaxValue(numfmt.maxValue());
						decpref.setStep(numfmt.increment());
						decpref.setDisplayDecimals(numfmt.displayDecimals());
						decpref.setWrap(numfmt.allowWrap());
					}
					decpref.setValue(value);
				}
				else if (fieldType.equals(String.class) && config.editor() == EditorType.SoundPicker) {
					// When the configurable is a SoundSetting, the dialog title is replaced by the
					// alert's own name; SoundPickerConfig decides whether samples use the volume
					// setting. No summary is set here.
					String value = (String)field.get(configurable);
					editor.putString(key, value);
					AlertSoundListPreference soundPickerPref = new AlertSoundListPreference(context, null);
					pref = soundPickerPref;
					pref.setWidgetLayoutResource(R.layout.list_preference_widget_layout);
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));		
					pref.setKey(key);
					soundPickerPref.setDialogTitle(T4Application.instance().getStringResourceId(config.name()));
					if (configurable instanceof SoundSettings.SoundSetting)
						soundPickerPref.setDialogTitle(T4Application.instance().getStringResourceId(((SoundSettings.SoundSetting)configurable).getAlertNameResID()));
					SoundPickerConfig scfg = field.getAnnotation(SoundPickerConfig.class);
					if (scfg != null)
						soundPickerPref.setSampleWithVolumeSetting(scfg.sampleUsingVolumeSetting());
					soundPickerPref.setValue(value);
				}
				else if (fieldType.equals(String.class) && config.editor() == EditorType.PivotScriptEditor) {
					// The script text itself is the summary; updatePreferenceSummary later shows a
					// placeholder for an empty script.
					String value = (String)field.get(configurable);
					editor.putString(key, value);
					PivotScriptPreference pivotScriptPref = new PivotScriptPreference(context, null);
					pref = pivotScriptPref;
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));		
					pivotScriptPref.setDialogTitle(T4Application.instance().getStringResourceId(config.name()));
					pivotScriptPref.setSummary(value);
					pref.setKey(key);
					pivotScriptPref.setValue(value);
				}
				else if (fieldType.equals(String.class) && config.editor() == EditorType.None) {
					// A read-only row that is neither persistent nor selectable, so it shows only
					// its title and description and never reaches the change listener.
					pref = new Preference(context, null);
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					pref.setSummary(T4Application.instance().getStringResourceId(config.description()));
					pref.setPersistent(false);
					pref.setSelectable(false);
					pref.setKey(key);
				}
				else if (config.editor() == EditorType.Button) {
					// Only the editor is checked, so a button field can have any type; this case
					// is reached only when none of the type-specific cases above matched.
					ButtonConfig btncfg = field.getAnnotation(ButtonConfig.class);
					if (btncfg != null) {
					    try {
					        final Intent intent = new Intent();
					        // A target action, with an optional data URI, takes precedence over a
					        // target class; if both are empty, the intent is left without a
					        // target.
					        if (!btncfg.targetAction().isEmpty()) {
					        	intent.setAction(btncfg.targetAction());
					        	if (!btncfg.targetData().isEmpty())
					        		intent.setData(Uri.parse(btncfg.targetData()));
					        } else if (!btncfg.targetClass().isEmpty())
					            intent.setClass(context, Class.forName(btncfg.targetClass()));
							pref = new Preference(context, null);
							pref.setWidgetLayoutResource(R.layout.intent_preference_widget_layout);
							pref.setTitle(T4Application.instance().getStringResourceId(config.name()));
							pref.setSummary(T4Application.instance().getStringResourceId(config.description()));
							// The click starts the intent. If that throws, it logs and reports the
							// error and shows a non-cancelable warning dialog with a single OK
							// button. Returning true marks the click as handled.
							pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		                        public boolean onPreferenceClick(Preference preference) {
		                        	try {
		                        		startActivity(intent);
		                        	} catch (Exception ex) {
		                        		Log.e(TAG, "onPreferenceClick(), Error starting activity with intent: '" + intent.getAction() + "'", ex);
		                        		ACRA.getErrorReporter().handleException(ex, false);
		                        		new AlertDialog.Builder(getActivity())
	                        				.setTitle(R.string.preference_action_not_available_title)
	                                    	.setMessage(R.string.preference_action_not_available_msg)
	                                    	.setIcon(R.drawable.ic_dialog_warning)
	                                    	.setCancelable(false)
	                                    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											}).show();
		                        	}
		                            return true;
		                        }
		                    });
					    } catch (ClassNotFoundException e) {
					        // A targetClass that cannot be loaded leaves pref null, so no row is
					        // shown for this field.
					        Log.e(TAG, "createPreference(), ButtonConfig not found or error.", e);
					    }
					}
				}
				else if (config.editor() == EditorType.BarIntervalPicker) {
					// The bar interval is serialized with BarInterval.toSerializationString for
					// the scratch file, and the picker receives the object itself.
					BarInterval value = (BarInterval)field.get(configurable);
					editor.putString(key, BarInterval.toSerializationString(value));
					BarIntervalPreference barIntervalPicker = new BarIntervalPreference(context, null);
					pref = barIntervalPicker;
					pref.setTitle(T4Application.instance().getStringResourceId(config.name()));
					pref.setSummary(T4Application.instance().getStringResourceId(config.description()));		
					pref.setKey(key);
					barIntervalPicker.setValue(value);
				}
			} catch (IllegalAccessException e) {
				// An unreadable field also leaves pref null; only the class and field names are
				// logged.
				Log.e(TAG, "createPreference(), Unable to retrieve value of field '" + configurable.getClass().getName() + "." + field.getName() + "'");
			}
			
			// fromOnChanged is false here, so creating a volume slider does not play a sample.
			if (pref != null)
				// Initialize summary text
				updatePreferenceSummary(pref, field, configurable, config, false);
		}
		
		return pref;
	}
	
	// ========================================================================
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys are split on semicolons and only parts 1 and 3 are used. Part 1 names a public
		// field of mConfigurable; with four or more parts, part 3 names a field of the
		// Configurable held in it, so X;Alerts;Y;Volume targets the Volume field of
		// mConfigurable.Alerts. The summary is updated first, then the value is copied into the
		// configurable and the screen is refiltered, since the new value can change which fields
		// are shown or enabled. A null key carries no field path and is ignored.
		if (key == null)
			return;
		String[] tags = key.split(";");
		Field field = null;
		Configurable cfg = mConfigurable;
		// Keys with fewer than two parts leave field null and are only logged.
		if (tags.length >= 2) {
			try {
				field = cfg.getClass().getField(tags[1]);
				if (tags.length >= 4) {
					// The outer field's value is cast to Configurable, so a four-part key must
					// pass through a Configurable-typed field.
					cfg = (Configurable)field.get(mConfigurable);
					// The inner field is looked up on the outer field's declared type, not on the
					// runtime class of its value.
					field = field.getType().getField(tags[3]);
				}
			} catch (NoSuchFieldException e) {
				field = null;
				Log.e(TAG, "onSharedPreferenceChanged(), Error getting field. key: " + key, e);
			} catch (IllegalAccessException e) {
				// After an IllegalAccessException the outer field stays set and cfg stays
				// mConfigurable, so processing continues with that outer field.
				Log.e(TAG, "onSharedPreferenceChanged(), Error getting field. key: " + key, e);
			}
		}
		if (null != field) {
			PropertyConfig config = field.getAnnotation(PropertyConfig.class);
			// findPreference matches the full key, so the same semicolon-encoded string identifies
			// both the preference and the field.
			Preference pref = findPreference(key);
			// Update the preference representing the configurable
			updatePreferenceSummary(pref, field, cfg, config, true);
			// Update the value of the configurable
			updateConfigurableValue(pref, field, cfg);
			updatePreferenceFilter();
		}
		else
			Log.e(TAG, "onSharedPreferenceChanged(), Field not found for key '" + key + "'.");
	}

    /**
     * Walks the preference tree depth-first, recursing into groups. Each leaf's key is resolved to
     * a field with the same semicolon scheme as onSharedPreferenceChanged, and its summary is
     * reset without playing sounds. The catch sits outside the loop, so any exception other than a
     * missing field, such as a null key or an unreadable field, stops the walk for all remaining
     * preferences.
     */
    private void updatePreferenceSummaries(PreferenceGroup preferenceGroup) {
        try {
            for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
                Preference preference = preferenceGroup.getPreference(i);
                if (preference instanceof PreferenceGroup)
                    updatePreferenceSummaries((PreferenceGroup)preference);
                else {
                    String key = preference.getKey();
                	String[] tags = key.split(";");
            		Field field = null;
            		Configurable cfg = mConfigurable;
            		if (tags.length >= 2) {
            			try {
            				field = cfg.getClass().getField(tags[1]);
            				if (tags.length >= 4) {
            					cfg = (Configurable)field.get(mConfigurable);
            					field = field.getType().getField(tags[3]);
            				}
            			} catch (NoSuchFieldException e) {
            				// A missing field is logged at verbose level only, and the preference
            				// keeps its current summary.
            				Log.v(TAG, "onSharedPreferenceChanged(), Error getting field. key: " + key);
            				field = null;
            			}
            		}
            		if (null != field) {
            			PropertyConfig config = field.getAnnotation(PropertyConfig.class);
            			updatePreferenceSummary(preference, field, cfg, config, false);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "updatePreferenceSummaries(), Error: " + ex);
        }
    }
	
	/**
	 * Sets the summary from the preference's class, and the first matching branch wins;
	 * fromOnChanged matters only for the volume slider. propertyCfg is read without a null check
	 * in the switch, checkbox, accounts and final disabled cases, so those cases expect it. At the
	 * end, a non-empty descriptionDisabled overrides whatever a branch set whenever the preference
	 * is disabled.
	 */
	@SuppressWarnings({ "rawtypes"})
	private void updatePreferenceSummary(Preference pref, Field field, Configurable configurable, PropertyConfig propertyCfg, boolean fromOnChanged) {
		if (pref == null)
			return;
		if (pref instanceof SwitchPreference) {
			SwitchPreference switchPref = (SwitchPreference)pref;
			// When the description for the current state is empty, the summary set at creation is
			// kept.
			if (propertyCfg.descriptionTrue().length() > 0 && switchPref.isChecked())
				switchPref.setSummary(T4Application.instance().getStringResourceId(propertyCfg.descriptionTrue()));
			else if (propertyCfg.descriptionFalse().length() > 0 && !switchPref.isChecked())
				switchPref.setSummary(T4Application.instance().getStringResourceId(propertyCfg.descriptionFalse()));
		}
		else if (pref instanceof CheckBoxPreference) {
			CheckBoxPreference checkPref = (CheckBoxPreference)pref;
			if (propertyCfg.descriptionTrue().length() > 0 && checkPref.isChecked())
				checkPref.setSummary(T4Application.instance().getStringResourceId(propertyCfg.descriptionTrue()));
			else if (propertyCfg.descriptionFalse().length() > 0 && !checkPref.isChecked())
				checkPref.setSummary(T4Application.instance().getStringResourceId(propertyCfg.descriptionFalse()));
		}
		else if (pref instanceof ListPreference) {				
			ListPreference listPref = (ListPreference)pref;
			String appendedSummary = "";
			// For enum fields the selected value names an enum constant. A Summary annotation on
			// that constant replaces the summary with its text in parentheses; otherwise the
			// description is shown with the selected entry in parentheses on a second line.
			if (field.getType().isEnum() || field.getType().equals(EnumSet.class)) {
				try {
					String entryValue = listPref.getValue();
					Field enumField = field.getType().getField(entryValue);
					Summary summaryAnnotation = enumField.getAnnotation(Summary.class);
					if (summaryAnnotation != null)
						appendedSummary = T4Application.instance().getStringResourceByName(summaryAnnotation.value());
				} catch (NoSuchFieldException e) {
					Log.v(TAG, "updatePreferenceSummary(), Type " + field.getType() + " does not have a field named " + listPref.getValue(), e);
				} catch (Exception e) {
					Log.e(TAG, "updatePreferenceSummary(), Error while attempting to locate a Summary annotation on an enum configurable.", e);
				}
				if (!appendedSummary.isEmpty())
					pref.setSummary("(" + appendedSummary + ")");
				else {
					if (null != propertyCfg)
						pref.setSummary(T4Application.instance().getStringResourceByName(propertyCfg.description()) + "\n(" + listPref.getEntry() + ")");
					else
						pref.setSummary(listPref.getEntry());
				}
			}
			// This lookup runs for every list preference, including AsEnum types, and sets the
			// summary again in the same way, repeating the result above for enum fields. The value
			// is looked up as a public field name on the field's type; a value without such a
			// field is logged at verbose level, and the description form is used.
			try {
				listPref.getValue();
				Field enumField = field.getType().getField(listPref.getValue());
				Summary summaryAnnotation = enumField.getAnnotation(Summary.class);
				if (summaryAnnotation != null)
					appendedSummary = T4Application.instance().getStringResourceByName(summaryAnnotation.value());
			} catch (NoSuchFieldException e) {
				Log.v(TAG, "updatePreferenceSummary(), Type " + field.getType() + " does not have a field named " + listPref.getValue(), e);
			} catch (Exception e) {
				Log.e(TAG, "updatePreferenceSummary(), Error while attempting to locate a Summary annotation on an enum configurable.", e);
			}
			if (!appendedSummary.isEmpty())
				pref.setSummary("(" + appendedSummary + ")");
			else {
				if (null != propertyCfg)
					pref.setSummary(T4Application.instance().getStringResourceByName(propertyCfg.description()) + "\n(" + listPref.getEntry() + ")");
				else
					pref.setSummary(listPref.getEntry());
			}
		}			
		else if ((field.getType().isEnum() || field.getType().equals(EnumSet.class)) && pref instanceof MultiSelectListPreference) {
			// Lists the selected constants in declaration order, using abbreviated descriptions
			// for constants that implement IDescribable, and 'none' when nothing is selected. With
			// constants A, B, C and the selection {C, A}, the second line reads (A, C).
			MultiSelectListPreference multiPref = ((MultiSelectListPreference)pref);
			Set<String> setValues = multiPref.getValues();
			List<String> values = new ArrayList<String>();
			Class enumType = field.getType();
			// For an EnumSet field, the constants come from the generic element type.
			if (enumType.equals(EnumSet.class)) {
				if (field.getGenericType() instanceof ParameterizedType) {
					ParameterizedType type = (ParameterizedType)(field.getGenericType());
				    enumType = (Class<?>) type.getActualTypeArguments()[0];
				}
			}
			Object[] objValues = enumType.getEnumConstants();
			for (Object obj : objValues) {
				for (String value : setValues) {
					if (obj.toString().equals(value)) {
						if (obj instanceof IDescribable)
							values.add(((IDescribable)obj).getAbbrevDescription());
						else
							values.add(obj.toString());
						break;
					}
				}
			}
			String summaryValue = "none";
			if (values.size() > 0)
				summaryValue = TextUtils.join(", ", values);
			if (null != propertyCfg)
				pref.setSummary(T4Application.instance().getStringResourceByName(propertyCfg.description()) + "\n(" + summaryValue + ")");
			else
				pref.setSummary(summaryValue);
		}
		else if (pref instanceof MultiSelectListPreference && propertyCfg.editor().equals(EditorType.NotificaitonAccountsPicker)) {
			// Shows 'All Accounts' unless the user's notification config excludes some accounts
			// and names a strict, non-empty subset of the loaded accounts. With three accounts and
			// an include list matching two of them, the two names are shown; if all three match,
			// or none do, the text stays All Accounts. Without a service, only the bare text is
			// shown, without the description.
			String summaryValue = "All Accounts";
			T4Service t4Service = getT4Service();
			if (t4Service != null) {
				NotificationConfig notifyConfig = t4Service.host.getUserData().getUser().getUserNotificationConfig();
				if (notifyConfig != null && !notifyConfig.accounts.all && notifyConfig.accounts.include != null) {
					// Retrieve account names for each configured accountID
					List<Account> accounts = t4Service.host.getAccountData().getAccounts();
					List<String> values = new ArrayList<String>();
					for (String accountID : notifyConfig.accounts.include) {
						for (Account acc : accounts) {
							// Include IDs that are not among the loaded accounts are skipped.
							if (acc.AccountID.equals(accountID)) {
								values.add(acc.AccountName);
								break;
							}
						}
					}
					if (values.size() > 0 && values.size() < accounts.size())
						summaryValue = TextUtils.join(", ", values);
				}
				pref.setSummary(T4Application.instance().getStringResourceByName(propertyCfg.description()) + "\n(" + summaryValue + ")");
			}
			else
				pref.setSummary(summaryValue);
		}
		else if (pref instanceof NumberPickerDialogPreference) {
			NumberPickerDialogPreference numberPref = ((NumberPickerDialogPreference)pref);
			if (null != propertyCfg)
				pref.setSummary(T4Application.instance().getStringResourceByName(propertyCfg.description()) + "\n(" + numberPref.getValue() + ")");
			else
				pref.setSummary(String.valueOf(numberPref.getValue()));
		}
		else if (pref instanceof DecimalPickerDialogPreference) {
			DecimalPickerDialogPreference numberPref = ((DecimalPickerDialogPreference)pref);
			if (null != propertyCfg)
				pref.setSummary(T4Application.instance().getStringResourceByName(propertyCfg.description()) + "\n(" + numberPref.getFormattedValue() + ")");
			else
				pref.setSummary(numberPref.getFormattedValue());
		}
		else if (pref instanceof AudioVolumeSliderPreference) {
			// Only a user change plays the sample; building or refreshing summaries passes false
			// and stays silent. The slider's summary text is not changed here.
			if (fromOnChanged) {
				AudioVolumeSliderPreference seekbarPref = ((AudioVolumeSliderPreference)pref);
				// Play a sample sound at the changed volume
				playSampleSound();
			}
		}
		else if (pref instanceof PivotScriptPreference) {
			// The configurable's field value takes precedence over the preference's value when it
			// can be read, and an empty script shows the pp_formula_empty string.
			String summary = ((PivotScriptPreference)pref).getValue();
			try {
				summary = (String)field.get(configurable);
			} catch (IllegalAccessException ignore) { }
			pref.setSummary(summary.isEmpty() ? T4Application.getContext().getString(R.string.pp_formula_empty) : summary);
		}
		
		// Description for when the preference is disabled
		if (propertyCfg.descriptionDisabled().length() > 0 && !pref.isEnabled())
			pref.setSummary(T4Application.instance().getStringResourceId(propertyCfg.descriptionDisabled()));
	}
	
	/**
	 * Only flags a request. The repeating timer, created with the player on first use, ticks after
	 * 20 ms and then every 100 ms, and plays on its next tick. The playback is posted to the UI
	 * thread, so it runs after the change handling already running there. It reads
	 * AppSettings.instance.Sounds.AlertVolume at that moment rather than the slider's value.
	 */
	private void playSampleSound() {
		play = true;	
		// The player and the sample timer are created on first use
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					sampleTimer.run();
				}
			}, 20, 100);
		}
	}
	
	// ========================================================================
	@SuppressWarnings({ "rawtypes"})
	private static Object getPreferenceValue(Preference pref, Class fieldType) {
		// Reads the edited value as the object to store in the field, boxed for primitives.
		// Returns null for a null or unrecognised preference, and for a list preference whose type
		// is neither an enum nor AsEnum; the caller then skips the update. Checks run in order, so
		// AlertSoundListPreference is matched before the general ListPreference case.
		if (pref == null)
			return null;
		if (pref instanceof AlertSoundListPreference) {
			AlertSoundListPreference listPref = (AlertSoundListPreference)pref;
			return listPref.getValue();
		}
		else if (pref instanceof SeekBarPreference) {
			SeekBarPreference seekbarPref = (SeekBarPreference)pref;
			return seekbarPref.getValue();
		}
		else if (pref instanceof ListPreference) {
			if (fieldType.isEnum() || fieldType.equals(EnumSet.class)) {
				ListPreference listPref = (ListPreference)pref;
				// Enum.valueOf throws IllegalArgumentException when the stored string names no
				// constant of fieldType.
				return Enum.valueOf(fieldType, listPref.getValue());
			} else if (fieldType.getAnnotation(AsEnum.class) != null)
				return PreferenceUtil.resolveEnumClassValue(fieldType, ((ListPreference) pref).getValue());
		} 
		else if (pref instanceof MultiSelectListPreference) {
			// fieldType here is the EnumSet element type unwrapped by updateConfigurableValue, so
			// each selected string becomes a constant in a new EnumSet; other multi-select fields
			// get the raw string set.
			if (fieldType.isEnum()) {
				MultiSelectListPreference multiPref = ((MultiSelectListPreference)pref);
				Set<String> setValues = multiPref.getValues();
				EnumSet enumSet = EnumSet.noneOf(fieldType);
				for (String value : setValues)
					enumSet.add(Enum.valueOf(fieldType, value));
				return enumSet;
			}
			else
				return ((MultiSelectListPreference)pref).getValues();
		}
		else if (pref instanceof NumberPickerDialogPreference) {
			NumberPickerDialogPreference numberPref = (NumberPickerDialogPreference)pref;
			return numberPref.getValue();
		}
		else if (pref instanceof DecimalPickerDialogPreference) {
			DecimalPickerDialogPreference numberPref = (DecimalPickerDialogPreference)pref;
			return numberPref.getValue();
		}
		else if (pref instanceof CheckBoxPreference) {
			CheckBoxPreference checkPref = (CheckBoxPreference)pref;
			return checkPref.isChecked();
		}
		else if (pref instanceof SwitchPreference) {
			SwitchPreference switchPref = (SwitchPreference)pref;
			return switchPref.isChecked();
		}
		else if (pref instanceof ColorPreference) {
			ColorPreference colorPref = (ColorPreference)pref;
			return colorPref.getValue();
		}
		else if (pref instanceof BarIntervalPreference) {
			BarIntervalPreference barIntervalPref = (BarIntervalPreference)pref;
			return barIntervalPref.getValue();
		}
		else if (pref instanceof TimePickerDialogPreference) {
			TimePickerDialogPreference timePref = (TimePickerDialogPreference)pref;
			return timePref.getValue();
		}
		else if (pref instanceof PivotScriptPreference) {
			PivotScriptPreference pivotScriptPref = (PivotScriptPreference)pref;
			return pivotScriptPref.getValue();
		}
		return null;
	}
	
	/**
	 * Copies the preference's value into the field on configurable by reflection. An EnumSet field
	 * is first reduced to its element type so getPreferenceValue can rebuild the set. When
	 * configurable.propertyUpdated returns true for the field name, the summaries of all fields
	 * are recomputed, not only this one.
	 */
	@SuppressWarnings({ "rawtypes"})
	private void updateConfigurableValue(Preference pref, Field field, Configurable configurable) {
		if (pref == null || field == null)
			return;
		
		Object value = null;
		Class fieldType = field.getType();
		if (fieldType.equals(EnumSet.class)) {
			if (field.getGenericType() instanceof ParameterizedType) {
				ParameterizedType type = (ParameterizedType)(field.getGenericType());
			    fieldType = (Class<?>) type.getActualTypeArguments()[0];
			}
		}
		value = SettingsFragment.getPreferenceValue(pref, fieldType);
		if (value != null) {
			try {
				// field.set unboxes Integer, Float and Boolean values for primitive fields.
				field.set(configurable, value);
				if (configurable.propertyUpdated(field.getName()))
					updatePreferenceSummaries(getPreferenceScreen());
			} catch (IllegalAccessException e) {
				Log.e(TAG, "updateConfigurableValue(), Error: " + e);
			}
		}
	}

	/**
	 * Allows a subclass of the preference fragment to register an external
	 * config changed handler.
	 */
	public abstract void onRegisterConfigChangedHandler(Configurable.ConfigurationChangedHandler handler);
	
	/**
	 * Allows a subclass of the preference fragment to unregister an external
	 * config changed handler.
	 */
	public abstract void onUnregisterConfigChangedHandler(Configurable.ConfigurationChangedHandler handler);
}
