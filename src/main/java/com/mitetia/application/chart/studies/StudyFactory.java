/*
 * Keeps a registry of chart study classes and builds study instances from a string id by
 * reflection. The static block registers each study once. Registration reads the class's
 * StudyDefinition annotation, adds it to a public list, maps its id to the class, and gives
 * Configurable a builder that turns a config line into a config object. createStudy later looks up
 * the id, checks the annotated role against the role in ConfigContext.Default, and calls the
 * study's (ChartContext, Object) constructor. Calling init before any lookup forces the class to
 * load so the registry is filled.
 */
package com.mitetia.application.chart.studies;

import com.mitetia.Log;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.studies.indicators.AccDistStudy;
import com.mitetia.application.chart.studies.indicators.AverageTrueRangeStudy;
import com.mitetia.application.chart.studies.indicators.CMFStudy;
import com.mitetia.application.chart.studies.indicators.FVEStudy;
import com.mitetia.application.chart.studies.indicators.FastStochasticOscillatorStudy;
import com.mitetia.application.chart.studies.indicators.HistoricalVolatilityStudy;
import com.mitetia.application.chart.studies.indicators.MACDStudy;
import com.mitetia.application.chart.studies.indicators.OBVStudy;
import com.mitetia.application.chart.studies.indicators.RSIStudy;
import com.mitetia.application.chart.studies.indicators.RateOfChangeStudy;
import com.mitetia.application.chart.studies.indicators.StochasticOscillatorStudy;
import com.mitetia.application.chart.studies.indicators.ULTStudy;
import com.mitetia.application.chart.studies.indicators.VolumeStudy;
import com.mitetia.application.chart.studies.overlays.BollingerBands;
import com.mitetia.application.chart.studies.overlays.EMAStudy;
import com.mitetia.application.chart.studies.overlays.HMAStudy;
import com.mitetia.application.chart.studies.overlays.IchimokuCloudStudy;
import com.mitetia.application.chart.studies.overlays.LSMAStudy;
import com.mitetia.application.chart.studies.overlays.LWMAStudy;
import com.mitetia.application.chart.studies.overlays.ParabolicSARStudy;
import com.mitetia.application.chart.studies.overlays.PivotPointsStudy;
import com.mitetia.application.chart.studies.overlays.PriceChannelsStudy;
import com.mitetia.application.chart.studies.overlays.SMAStudy;
import com.mitetia.application.chart.studies.overlays.SMMAStudy;
import com.mitetia.application.chart.studies.overlays.SettlementStudy;
import com.mitetia.application.chart.studies.overlays.TMAStudy;
import com.mitetia.application.chart.studies.underlays.VolumeUnderlayStudy;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.UserRole;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudyFactory {
	
	static final private String TAG = "StudyFactory";
	
	/**
	 * Definitions in registration order; registering the same id twice adds a second entry here
	 * while the map keeps only the later class.
	 */
	final public static List<StudyDefinition> RegisteredStudies = new ArrayList<StudyDefinition>();
	
	/**
	 * Lookup from annotation id to study class, used by createStudy; a repeated id replaces the
	 * earlier class.
	 */
	final private static Map<String, Class<?>> studyClasses = new HashMap<String, Class<?>>();
	
	static {
		// The call order fixes the order of RegisteredStudies: BarStudy and the overlays and
		// underlay come first, then the indicators.
		registerStudy(BarStudy.class, BarStudy.Configuration.class);
		registerStudy(BollingerBands.class, BollingerBands.Configuration.class);
		registerStudy(EMAStudy.class, EMAStudy.Configuration.class);
		registerStudy(HMAStudy.class, HMAStudy.Configuration.class);
		registerStudy(IchimokuCloudStudy.class, IchimokuCloudStudy.Configuration.class);
		registerStudy(LSMAStudy.class, LSMAStudy.Configuration.class);
		registerStudy(LWMAStudy.class, LWMAStudy.Configuration.class);
		registerStudy(ParabolicSARStudy.class, ParabolicSARStudy.Configuration.class);
		registerStudy(PivotPointsStudy.class, PivotPointsStudy.Configuration.class);
		registerStudy(PriceChannelsStudy.class, PriceChannelsStudy.Configuration.class);
		registerStudy(SettlementStudy.class, SettlementStudy.Configuration.class);
		registerStudy(SMAStudy.class, SMAStudy.Configuration.class);
		registerStudy(SMMAStudy.class, SMMAStudy.Configuration.class);
		registerStudy(TMAStudy.class, TMAStudy.Configuration.class);
		registerStudy(VolumeUnderlayStudy.class, VolumeUnderlayStudy.Configuration.class);
		
		registerStudy(AccDistStudy.class, AccDistStudy.Configuration.class);
		registerStudy(AverageTrueRangeStudy.class, AverageTrueRangeStudy.Configuration.class);
		registerStudy(CMFStudy.class, CMFStudy.Configuration.class);
		registerStudy(FastStochasticOscillatorStudy.class, FastStochasticOscillatorStudy.Configuration.class);
		registerStudy(FVEStudy.class, FVEStudy.Configuration.class);
		registerStudy(HistoricalVolatilityStudy.class, HistoricalVolatilityStudy.Configuration.class);
		registerStudy(OBVStudy.class, OBVStudy.Configuration.class);
		registerStudy(MACDStudy.class, MACDStudy.Configuration.class);
		registerStudy(RateOfChangeStudy.class, RateOfChangeStudy.Configuration.class);
		registerStudy(RSIStudy.class, RSIStudy.Configuration.class);
		registerStudy(StochasticOscillatorStudy.class, StochasticOscillatorStudy.Configuration.class);
		registerStudy(VolumeStudy.class, VolumeStudy.Configuration.class);
		registerStudy(ULTStudy.class, ULTStudy.Configuration.class);
	}
	
	/**
	 * The empty body is enough: calling it triggers class initialization, which runs the static
	 * block once.
	 */
	public static void init() {}
	
	public static void registerStudy(final Class<?> studyClass, final Class<?> configClass) {
		// Every registered class must carry StudyDefinition; without it getAnnotation returns null
		// and the next line throws, which inside the static block fails class initialization.
		final StudyDefinition studyDefinition = studyClass.getAnnotation(StudyDefinition.class);
		RegisteredStudies.add(studyDefinition);
		studyClasses.put(studyDefinition.id(), studyClass);
		// The builder runs later, once per config line, and looks up the config class's public
		// one-String constructor on each call.
		Configurable.registerConfigBuilder(studyDefinition.id(), (configLine) -> {
			try {
				final Constructor<?> ctor = configClass.getConstructor(String.class);
				// A config class that is not Configurable throws ClassCastException here, which
				// the generic catch logs before null is returned.
				return (Configurable)ctor.newInstance(configLine);
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "registerStudy().buildConfigObject(), Error creating config '" + configClass.getName() + "'. Unable to locate a suitable constructor: " + e);
			} catch (Exception e) {
				Log.e(TAG, "registerStudy().buildConfigObject(), Error creating config '" + configClass.getName() + "': " + e);
			}
			return null;
		});
	}
	
	// Create a new Study object using reflection. This requires all registered Study classes
	// to have a constructor taking a ChartContext and a config object.

	public static Study createStudy(final String studyType, final Object config, final ChartContext context) {
		// Stays null when the id is unknown, the annotation is missing, the role is NotAllowed,
		// permission is denied or reflection fails, so callers must handle null.
		Study study = null;
		if (studyClasses.containsKey(studyType)) {
			try {
				final Class<?> studyClass = studyClasses.get(studyType);
				final UserRole userRole = ConfigContext.Default.getUserRole();
				final StudyDefinition studyDefinition = studyClass.getAnnotation(StudyDefinition.class);
				if (studyDefinition != null) {
					// Studies marked NotAllowed yield null without any log line.
					if (studyDefinition.userRole() != UserRole.NotAllowed) {
						// Passes when the current user is Standard or the study does not require
						// Standard; for example a study needing Standard with a non-Standard user
						// is refused and logged, while a study with any other allowed role builds
						// for every user.
						if ((userRole == UserRole.Standard) || (studyDefinition.userRole() != UserRole.Standard)) {
							// getConstructor matches exact public parameter types, so a
							// constructor taking (ChartContext, SMAStudy.Configuration) is not
							// found and NoSuchMethodException is logged.
							final Constructor<?> ctor = studyClass.getConstructor(
		                            new Class[] {ChartContext.class, Object.class});
							// An exception thrown inside the study constructor arrives wrapped and
							// is logged by the generic catch.
							study = (Study)ctor.newInstance(new Object[] {
		                            context, config});
						} else { // User does not have permission
							Log.e(TAG, "createStudy(), Error creating study '" + studyType + "'. Standard charts required, but user is basic.");
						}
					}
				}
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "createStudy(), Error creating study '" + studyType + "'. Unable to locate a suitable constructor: " + e);
			} catch (Exception e) {
				Log.e(TAG, "createStudy(), Error creating study '" + studyType + "': " + e);
			}
		}
		return study;
	}
}
