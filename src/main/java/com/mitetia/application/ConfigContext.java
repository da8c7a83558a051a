/*
 * Holds the current user role, decides which configuration properties are hidden, and registers
 * builders that let Configurable create settings objects from a type name. The builders are
 * registered in the static block when this class is initialised, for example on first use of
 * Default. Code that relies on them must cause ConfigContext to load first.
 */
package com.mitetia.application;

import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.IConfigBuilder;
import com.mitetia.application.configuration.RequiresRole;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.application.settings.GeneralSettings;

import java.lang.reflect.Field;

public class ConfigContext 
{
	public static final ConfigContext Default = new ConfigContext();
	static
	{
		// Builders are keyed by name and ignore currentParent. "DataSettings" also yields a
		// GeneralSettings. The nested PageEntry uses the binary-name form
		// "QuoteBoardPage$PageEntry", because getSimpleName() would give only "PageEntry".
		Configurable.registerConfigBuilder(ChartProfile.class.getSimpleName(), new IConfigBuilder(){
			public Configurable buildConfigObject( String currentParent ){ return new ChartProfile(); } });
		Configurable.registerConfigBuilder(GeneralSettings.class.getSimpleName(), new IConfigBuilder(){
			public Configurable buildConfigObject( String currentParent ){ return new GeneralSettings(); } });
        Configurable.registerConfigBuilder("DataSettings", new IConfigBuilder(){
            public Configurable buildConfigObject( String currentParent ){ return new GeneralSettings(); } });
        Configurable.registerConfigBuilder(QuoteBoardPage.class.getSimpleName(), new IConfigBuilder(){
            public Configurable buildConfigObject( String currentParent ){ return new QuoteBoardPage(); } });
        Configurable.registerConfigBuilder("QuoteBoardPage$PageEntry", new IConfigBuilder(){
            public Configurable buildConfigObject( String currentParent ){ return new QuoteBoardPage.PageEntry(); } });
	}
	
	/**
	 * Recognises only "GeneralSettings"; any other name, including "DataSettings", returns null,
	 * and a null name throws NullPointerException.
	 */
	public Object createConfigurable(String name)
	{
		if(name.equals(GeneralSettings.class.getSimpleName()))
			return new GeneralSettings();
		return null;
	}
	
	/**
	 * Basic is also the level assumed for properties without RequiresRole, so by default such
	 * properties pass the role check.
	 */
	public UserRole mUserRole = UserRole.Basic;
	
	public ConfigContext() { }
	
	public void setUserRole(UserRole userRole)
	{
		mUserRole = userRole;
	}
	public UserRole getUserRole()
	{
		return mUserRole;
	}

	/**
	 * Hidden if the configurable filters the property by name, or if its role is NotAllowed or has
	 * a higher UserRole ordinal than mUserRole. Reordering the UserRole constants changes which
	 * properties are shown.
	 */
	public boolean isFiltered( Configurable configurable, Field property ) 
	{
		boolean filtered = false;

        if(!filtered)
            filtered = configurable.filterProperty( property.getName() );

		if(!filtered)
		{
			UserRole minRole = UserRole.Basic;
			RequiresRole ra = property.getAnnotation( RequiresRole.class );
			if(ra != null)
				minRole = ra.value();

			if(minRole == UserRole.NotAllowed || minRole.ordinal() > mUserRole.ordinal())
				filtered = true;
		}
		return filtered;
	}
}
