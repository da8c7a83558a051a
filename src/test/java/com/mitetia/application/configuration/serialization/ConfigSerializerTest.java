/*
 * Round-trips an SMA study configuration through ConfigSerializer and ConfigReader, then resets it
 * with ConfigUtil. The tests check which attributes are written, what parsing restores, and that
 * an element the reader does not know is skipped without losing the settings after it.
 */
package com.mitetia.application.configuration.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitetia.application.ConfigContext;
import com.mitetia.application.chart.studies.overlays.SMAStudy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until T4Application compiles
public class ConfigSerializerTest {

    @Test
    public void settingsRoundTripAndResetToDefaults() {
        SMAStudy.Configuration config = new SMAStudy.Configuration("uid-1");
        config.Periods = 20;
        // Opaque red in ARGB; it is written without its alpha byte and read back as 0xFFFF0000.
        config.LineColor = 0xFFFF0000;
        config.SummaryConfig.DisplaySummaries = false;

        String xml = new ConfigSerializer(ConfigContext.Default).serializeConfigSettings(config, "Study");
        // Only values that differ from their DefaultValue are written; colours as #RRGGBB.
        assertTrue(xml, xml.contains("Periods=\"20\"") && xml.contains("LineColor=\"#FF0000\""));
        // Offset and DisplayMovingAverageValue keep their defaults, so neither attribute appears.
        assertFalse(xml, xml.contains("Offset=") || xml.contains("DisplayMovingAverageValue="));

        SMAStudy.Configuration back = new SMAStudy.Configuration("");
        // Parses into a fresh configuration; settings absent from the XML keep their constructed
        // values.
        new ConfigReader(ConfigContext.Default).parseConfigSettings(xml, back);
        assertEquals(20, back.Periods);
        assertEquals(0xFFFF0000, back.LineColor);
        assertEquals(0, back.Offset);
        assertFalse(back.SummaryConfig.DisplaySummaries);
        assertTrue(back.SummaryConfig.DisplayMovingAverageValue);

        ConfigUtil.resetToDefaults(back);
        // Resetting restores the defaults of 10 periods and opaque blue.
        assertEquals(10, back.Periods);
        assertEquals(0xFF0000FF, back.LineColor);
        assertTrue(back.SummaryConfig.DisplaySummaries);
    }

    @Test
    public void settingsAfterAnElementOfAnotherVersionAreRestored() {
        SMAStudy.Configuration config = new SMAStudy.Configuration("uid-1");
        config.SummaryConfig.DisplaySummaries = false;
        String xml = new ConfigSerializer(ConfigContext.Default).serializeConfigSettings(config, "Study");
        // saved by a version with a setting this one no longer has
        xml = xml.replace("<SummaryConfig", "<Smoothing Periods=\"3\" /><SummaryConfig");

        SMAStudy.Configuration back = new SMAStudy.Configuration("");
        new ConfigReader(ConfigContext.Default).parseConfigSettings(xml, back);
        assertFalse(xml, back.SummaryConfig.DisplaySummaries);
    }
}
