/*
 * Represents one chart profile that bundles general, data and account settings with a list of
 * study configurations. Display order comes from each study's type, read from the StudyDefinition
 * annotation on the class enclosing its configuration, and getSortedStudies, getPreferenceHeaders
 * and getDescription all follow that grouping. Lookup by unique id uses a map rebuilt from the
 * current fields on every addStudy, removeStudy and getConfigurable call.
 */
package com.mitetia.application.chart.settings;

import com.mitetia.application.chart.studies.BarStudy;
import com.mitetia.application.chart.studies.StudyDefinition;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.IncludeConfig;
import com.mitetia.application.configuration.IncludeConfigs;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.definitions.ChartType;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChartProfile extends Configurable {

	@PropertyConfig(description="chart_profile_name_descr", name="chart_profile_name", idx=0)
	public String profileName;

	@PropertyConfig(description="chart_profile_uuid_descr", name="chart_profile_uuid", idx=1)
	public long profileID = -1l;

	@PropertyConfig(description="empty", idx=2, name="chart_profile_selected_indicator_study_index")
	@DefaultValue("0")
	public int SelectedIndicatorIndex = 0;

	@IncludeConfig(idx=3)
	public ChartGeneralSettings General = new ChartGeneralSettings();

	@IncludeConfig(idx=4)
	public DataSettings Data = new DataSettings();

	@IncludeConfig(idx=5)
	public AccountSettings Account = new AccountSettings(); 

	/**
	 * Kept in insertion order; getPrimaryStudyConfig and getConfigurables use this order, while
	 * the display methods regroup it by study type.
	 */
	@IncludeConfigs(as="Study", idx=6)
	public List<Configurable> studies = new ArrayList<Configurable>();

	public ChartProfile(String name, String uniqueID) {
		super(uniqueID);
		profileName = name;

	}

	/**
	 * The name-only and no-argument constructors generate a random UUID string as the unique id.
	 */
	public ChartProfile(String name) {
		this(name, UUID.randomUUID().toString());
	}

	public ChartProfile() {
		this("", UUID.randomUUID().toString());
	}


	/**
	 * Map from uid to configurable; null until initConfigurables first builds it.
	 */
	private Map<String, Configurable> mConfigurables = null;

	/**
	 * Rebuilds the map from scratch; if two configurables share a uid, the one put last wins, so a
	 * study with a settings object's uid would replace it.
	 */
	private void initConfigurables() {
		mConfigurables = new HashMap<String, Configurable>();

		mConfigurables.put(General.uid,General);
		mConfigurables.put(Data.uid, Data);
		mConfigurables.put(Account.uid, Account);

		for (Configurable c : studies) {
			mConfigurables.put(c.uid, c);
		}
	}

	public String getDescription() {

		// Starts with the bar interval, then up to six sorted studies, showing bar studies by
		// their bar type description. Example: with eight studies the result is the interval, six
		// names and "..." joined by commas.
		List<String> studyNames = new ArrayList<String>();
		studyNames.add(Data.barInterval.toString());

		List<Configurable> sortedStudies =  getSortedStudies();

		for(int i = 0;i < Math.min(6,sortedStudies.size());i++) {
			if (sortedStudies.get(i) instanceof BarStudy.Configuration) {
				studyNames.add(((BarStudy.Configuration)sortedStudies.get(i)).BarType.getDescription());
			}
			else {
				studyNames.add(sortedStudies.get(i).toString());
			}
		}
		if (sortedStudies.size() > 6) {
			studyNames.add("...");
		}

		return TextUtils.join(", ", studyNames);
	}

	@Override
	public String toString() {
		return profileName;
	}

	public void addStudy(Configurable configurable) {
		// The map is rebuilt before the add, so the new study must also be put explicitly.
		initConfigurables();
		studies.add(configurable);
		mConfigurables.put(configurable.uid, configurable);
	}

	public void removeStudy(Configurable configurable) {
		initConfigurables();
		studies.remove(configurable);
		mConfigurables.remove(configurable.uid);
	}

	/**
	 * Searches in insertion order, not sorted order, and returns the first bar study
	 * configuration, or null when there is none.
	 */
	public BarStudy.Configuration getPrimaryStudyConfig() {
		for(Configurable config : studies) {
			if (config instanceof BarStudy.Configuration ) {
				return (BarStudy.Configuration)config;
			}
		}
		return null;
	}

	/**
	 * HeikenAshi, Renko and PointAndFigure map to their chart types; any other bar type, or no bar
	 * study at all, gives Bar.
	 */
	public ChartType getChartType() {
		BarStudy.Configuration config = getPrimaryStudyConfig();
		if (config != null) {
			if (config.BarType == BarStudy.BarChartType.HeikenAshi) {
				return ChartType.HeikenAshi;
			}
			else if (config.BarType == BarStudy.BarChartType.Renko) {
				return ChartType.Renko;
			}
			else if (config.BarType == BarStudy.BarChartType.PointAndFigure) {
				return ChartType.PointAndFigure;
			}
			return ChartType.Bar;
		}
		return ChartType.Bar;
	}

	/**
	 * Makes four passes to group studies as Bar, Overlay, Underlay then Indicator, keeping
	 * insertion order inside each group; a study whose type is none of these four is left out.
	 */
	public List<Configurable> getSortedStudies() {

		// This local list shadows the field, which is why the loops read this.studies.
		List<Configurable> studies = new ArrayList<Configurable>();

		for(Configurable configurable : this.studies ) {
			if (getStudyTypeForConfiguration(configurable) == StudyType.Bar) {
				studies.add(configurable);
			}
		}

		for(Configurable configurable : this.studies ) {
			if (getStudyTypeForConfiguration(configurable) == StudyType.Overlay) {
				studies.add(configurable);
			}
		}

		for(Configurable configurable : this.studies ) {
			if (getStudyTypeForConfiguration(configurable) == StudyType.Underlay) {
				studies.add(configurable);
			}
		}

		for(Configurable configurable : this.studies ) {
			if (getStudyTypeForConfiguration(configurable) == StudyType.Indicator) {
				studies.add(configurable);
			}
		}

		return studies;
	}

	/**
	 * Lists the three fixed settings headers first, then studies in the same type grouping as
	 * getSortedStudies; a study class without a Category annotation gets an empty title resource
	 * key.
	 */
	public List<ChartPreferenceHeader> getPreferenceHeaders() {

		List<ChartPreferenceHeader> headers = new ArrayList<ChartPreferenceHeader>();
		headers.add(new ChartPreferenceHeader(General.configurableName(),"chart_general_settings",General.uid));
		headers.add(new ChartPreferenceHeader(Data.configurableName(), "chart_data_settings", Data.uid));
		headers.add(new ChartPreferenceHeader(Account.configurableName(), "chart_account_settings",Account.uid));

		for(Configurable configurable : this.studies ) {
			if (getStudyTypeForConfiguration(configurable) == StudyType.Bar) {
				Category category = configurable.getClass().getAnnotation(Category.class);
				if (category != null) {
					headers.add(new ChartPreferenceHeader(configurable.configurableName(), category.value(),configurable.uid));
				}
				else {
					headers.add(new ChartPreferenceHeader(configurable.configurableName(), "",configurable.uid));
				}
			}
		}
		for(Configurable configurable : this.studies ) {
			if (getStudyTypeForConfiguration(configurable) == StudyType.Overlay) {
				Category category = configurable.getClass().getAnnotation(Category.class);
				if (category != null) {
					headers.add(new ChartPreferenceHeader(configurable.configurableName(), category.value(),configurable.uid));
				}
				else {
					headers.add(new ChartPreferenceHeader(configurable.configurableName(), "",configurable.uid));
				}
			}
		}
		for(Configurable configurable : this.studies ) {
			if (getStudyTypeForConfiguration(configurable) == StudyType.Underlay) {
				Category category = configurable.getClass().getAnnotation(Category.class);
				if (category != null) {
					headers.add(new ChartPreferenceHeader(configurable.configurableName(), category.value(),configurable.uid));
				}
				else {
					headers.add(new ChartPreferenceHeader(configurable.configurableName(), "",configurable.uid));
				}
			}
		}
		for(Configurable configurable : this.studies ) {
			if (getStudyTypeForConfiguration(configurable) == StudyType.Indicator) {
				Category category = configurable.getClass().getAnnotation(Category.class);
				if (category != null) {
					headers.add(new ChartPreferenceHeader(configurable.configurableName(), category.value(),configurable.uid));
				}
				else {
					headers.add(new ChartPreferenceHeader(configurable.configurableName(), "",configurable.uid));
				}
			}
		}
		return headers;
	}

	public static boolean isStudyConfigurable(Configurable configurable) {

		// True only when the configuration class is nested in a class annotated with
		// StudyDefinition; a top-level class has no enclosing class and gives false.
		Class<?> enclosingClass = configurable.getClass().getEnclosingClass();

		if (enclosingClass != null) {			
			StudyDefinition study  = enclosingClass.getAnnotation(StudyDefinition.class);
			if (study != null) {
				return true;
			}			 
		}
		return false;
	}


	/**
	 * Falls back to Indicator when no enclosing class carries StudyDefinition, so such
	 * configurations sort last.
	 */
	public static StudyType getStudyTypeForConfiguration(Configurable configurable) {
		StudyType type = StudyType.Indicator;

		Class<?> enclosingClass = configurable.getClass().getEnclosingClass();

		if (enclosingClass != null) {			
			StudyDefinition study  = enclosingClass.getAnnotation(StudyDefinition.class);
			if (study != null) {
				type = study.type();
			}			 
		}
		return type;
	}

	public Configurable getConfigurable(String uID) {
		initConfigurables();
		return mConfigurables.get(uID);
	}

	/**
	 * Returns a new list on each call, so adding to it does not change the profile.
	 */
	public List<Configurable> getConfigurables() {
		List<Configurable> configs = new ArrayList<Configurable>();
		configs.add(General);
		configs.add(Data);
		configs.add(Account);
		configs.addAll(this.studies);
		return configs;
	}

	@Override
	public String configID() {
		return "ChartProfile";
	}

	@Override
	public String configurableName() {
		return "Chart Profile";
	}

}
