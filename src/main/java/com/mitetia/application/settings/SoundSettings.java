/*
 * Groups alert-sound preferences: one overall volume plus seven SoundSetting instances, one each
 * for fill, partial fill, pit fill, submission, working, pulled and rejected events. Each field
 * carries annotations giving a localization key, an ordering index and a default. Each
 * DefaultValue string matches the values passed to that field's constructor. Every nested
 * SoundSetting reports its AudioFile and TriggerUser editors as disabled while its own Enabled
 * flag is off.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.IncludeConfig;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.SliderConfig;
import com.mitetia.application.configuration.SoundPickerConfig;
import com.mitetia.application.configuration.SupportedOnIOS;

@Category("prefs_sounds_settings_title")
public class SoundSettings extends Configurable {

    @Category("prefs_sounds_general_category")
    @PropertyConfig(description = "empty", name = "prefs_sounds_volume_title", idx = 100, editor = EditorType.VolumeSlider)
    @SliderConfig(min = 0, max =  100, step =  1, units = "%")
    @DefaultValue("80")
    @SupportedOnIOS(false)
    public int AlertVolume = 80;

    @Category("prefs_sounds_fill")
    @DefaultValue("Enabled=true,AudioFile=T4:Fill")
    @IncludeConfig(idx = 200)
    public final SoundSetting OnFill = new SoundSetting("prefs_sounds_fill", true, "T4:Fill");

    @Category("prefs_sounds_partialfill")
    @DefaultValue("Enabled=true,AudioFile=T4:PartialFill")
    @IncludeConfig(idx = 201)
    public final SoundSetting OnPartialFill = new SoundSetting("prefs_sounds_partialfill", true, "T4:PartialFill");

    @Category("prefs_sounds_pitfill")
    @DefaultValue("Enabled=false,AudioFile=T4:PitFill")
    @IncludeConfig(idx = 202)
    public final SoundSetting OnPitFill = new SoundSetting("prefs_sounds_pitfill", false, "T4:PitFill");

    @Category("prefs_sounds_submission")
    @DefaultValue("Enabled=true,AudioFile=T4:Submission")
    @IncludeConfig(idx = 203)
    public final SoundSetting OnSubmission = new SoundSetting("prefs_sounds_submission", true, "T4:Submission");

    @Category("prefs_sounds_working")
    @DefaultValue("Enabled=true,AudioFile=T4:Working")
    @IncludeConfig(idx = 204)
    public final SoundSetting OnWorking = new SoundSetting("prefs_sounds_working", true, "T4:Working");

    @Category("prefs_sounds_pull")
    @DefaultValue("Enabled=true,AudioFile=T4:Pulled")
    @IncludeConfig(idx = 205)
    public final SoundSetting OnPulled = new SoundSetting("prefs_sounds_pull", true, "T4:Pulled");

    @Category("prefs_sounds_rejected")
    @DefaultValue("Enabled=true,AudioFile=T4:Rejected")
    @IncludeConfig(idx = 206)
    public final SoundSetting OnRejected = new SoundSetting("prefs_sounds_rejected", true, "T4:Rejected");

    /**
     * Per-event sound preference made of a switch, an audio file identifier and which users
     * trigger it. The constructor sets the switch and file, while TriggerUser keeps its MyUser
     * initializer.
     */
    public static class SoundSetting extends com.mitetia.application.configuration.Configurable {

        @PropertyConfig(name = "prefs_sound_settings_sound", description = "empty", idx = 1, editor = EditorType.SoundPicker)
        @SoundPickerConfig(sampleUsingVolumeSetting = true)
        public String AudioFile;

        @DefaultValue("MyUser")
        @PropertyConfig(name = "prefs_sound_settings_trigger_user", description = "prefs_sound_settings_trigger_user_summary", idx = 2)
        public SoundTriggerUser TriggerUser = SoundTriggerUser.MyUser;
        /**
         * Holds the localization key that was passed in, not localized text. getAlertNameResID
         * hands it back unresolved.
         */
        private final String mAlertName_loc;

        @PropertyConfig(name = "prefs_sound_settings_enable_sound", description = "empty", idx = 0, editor = EditorType.Switch)
        public boolean Enabled = true;

        public SoundSetting(String theAlertName, boolean enabled, String audioFile) {
            mAlertName_loc = theAlertName;
            Enabled = enabled;
            AudioFile = audioFile;
        }

        public String getAlertNameResID() {
            return mAlertName_loc;
        }

        /**
         * Every instance returns the same localized title and the same configID, "Alert",
         * whichever event it belongs to. The event-specific key is available only through
         * getAlertNameResID.
         */
        @Override
        public String configurableName() {
            return Resource.localizeString("prefs_alert_title");
        }

        @Override
        public boolean isEnabled(String propertyName) {
            // Disable AudioFile editor if Enabled is false
            // Disable TriggerUser editor if Enabled is false
            if (propertyName.equals("AudioFile") && !Enabled) return false;
            // Example: with Enabled false, "AudioFile" and "TriggerUser" give false while
            // "Enabled" itself gives true, so the switch stays editable and can turn the other two
            // back on.
            if (propertyName.equals("TriggerUser") && !Enabled) return false;

            return true;
        }

        @Override
        public String configID() {
            return "Alert";
        }

    }

    /**
     * Uses the same localization key as the class-level Category annotation.
     */
    @Override
    public String configurableName() { return Resource.localizeString("prefs_sounds_settings_title"); }

    @Override
    public String configID() {
        return "Sounds";
    }

}
