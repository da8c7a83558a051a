package com.mitetia.application.configuration;

import com.mitetia.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class Configurable
{
	private final static String TAG = "Configurable";

	/**
	 * Builders keyed by configuration ID; registering an ID again replaces the earlier builder.
	 */
	private static Map<String, IConfigBuilder> configBuilders = new HashMap<>();

	public static void registerConfigBuilder(String cid, IConfigBuilder builder)
	{
		configBuilders.put(cid, builder);
	}

	/**
	 * Creates a new Configurable.
	 */
	public static Configurable createConfig(String cid, String configData)
	{
		// Returns null when no builder is registered for the ID, so callers must check the result.
		if (configBuilders.containsKey(cid))
		{
			IConfigBuilder builder = configBuilders.get(cid);
			return builder.buildConfigObject(configData);
		}
		else
		{
			Log.e(TAG, "createConfig(), No configurable with cid: '" + cid + "' registered.");
		}
		return null;
	}

	public final String uid;

	protected Configurable()
	{
		this(UUID.randomUUID().toString());
	}

	/**
	 * A null or empty uid gets a fresh random UUID, so uid is never null or empty.
	 */
	protected Configurable(String uid)
	{
		if(uid == null || uid.isEmpty())
			this.uid = UUID.randomUUID().toString();
		else
			this.uid = uid;
	}

	@Override
	public String toString()
	{
		return configurableName();
	}

	/**
	 * Identifier of the configuration.
	 */
	public abstract String configID();

	/**
	 * The name of the configuration, displayed to the user.
	 */
	public abstract String configurableName();

	/**
	 * Determines what properties should be shown to the user. In general, if a property should
	 * be shown the function should return false.
	 */
	@SuppressWarnings("unused")
	public boolean filterProperty(String propertyName)
	{
		// Returning false keeps the property visible; the default shows every property.
		return false;
	}

	/**
	 * Determins if a property should be enabled in the UI.
	 */
	public boolean isEnabled(@SuppressWarnings("unused") String propertyName)
	{
		return true;
	}

	/**
	 * Determines if a property includes data that is altered by the configuration itself.
	 */
	@SuppressWarnings("unused")
	public boolean propertyUpdated(String propertyName)
	{
		return false;
	}

	/** Returns the UUID of this configuration. This in unique to each object. */
	public String getUUID()
	{
		return uid;
	}

	/** Notification that a configuration has changed. */
	public interface ConfigurationChangedHandler
	{
		void onConfigurationChanged(boolean changed);
	}
}
