package com.mitetia.application.configuration.serialization;

import com.mitetia.Log;
import com.mitetia.api.usersettings.ContextSettingsParser;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.SessionTime;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.IncludeConfigs;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.Serialize;
import com.mitetia.util.ColorUtil;
import com.mitetia.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads XML and populates an object instance with values to the most common types via reflection.
 *
 */
public class ConfigReader {
	private static final String TAG = "ConfigReader";
	
	private ConfigContext configContext;
	private boolean dbg = false;
	
	public ConfigReader(ConfigContext configContext) {
		this.configContext = configContext;
	}

	public ConfigReader(ConfigContext configContext, boolean enableDebugging) {
		this.configContext = configContext;
		this.dbg  = enableDebugging;
	}

	private void DBG(String fmt, Object ... args) {
		if(dbg) {
			Log.d(TAG, String.format(fmt,  args));
		}
	}

	/**
	 * Parse the specified configuration XML and set the appropriate values on the specified configurable.
	 * @param xml XML to parse. The XML should be formatted as saved by {@link ConfigSerializer#serializeConfigSettings(Configurable, String)}, although
	 * the exact element nesting level of elements, order of elements, etc. does not matter, as long as each to
	 * be set is uniquely identifiable.
	 * @param parentConfig Configurable to set values on.
	 */
	public void parseConfigSettings(String xml, Configurable parentConfig) {
		DBG("parseConfigSettings(), Cfg: %s, XML: %s", parentConfig.getClass().getName(), xml);
		
		// Parse and reflection errors are logged, not thrown; the caller keeps whatever values
		// were set before the failure.
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes("UTF8"));

			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(bais, null);
				
				// Moves to the root start tag so the recursive parse begins on its attributes.
				parser.nextTag();
				
				parseConfigSettings(parser, parentConfig);
			} catch (XmlPullParserException e) {
				Log.e(TAG, "parseConfigSettings(), Parser error.", e);
			} catch (Exception e) {
				Log.e(TAG, "parseConfigSettings(), Error.", e);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "parseConfigSettings(), Encoding error.", e);
			return;
		}

	}
	
	/**
	 * Parse configuration settings for a specified Configurable via an XML parser.
	 * 
	 * @param parser The XML parser that tracks the location within the document where
	 *  configuration settings are to be found.
	 * @param config The config instance to set values on. If null, then an
	 * attempt is made to instantiate a nested config found within the XML.
	 * @return A config instance, for convenience in nested serializations. If a config
	 * object was passed in, this method returns that same instance when it returns.
	 */
	public Configurable parseConfigSettings(XmlPullParser parser, Configurable config) {
		DBG("parseConfigSettings(), [parser], Cfg: %s", (config!=null) ? config.getClass().getName() : "null");

		// could be the 1st call, so create if necessary.
		if(config == null) {
			String cid = parser.getAttributeValue(null, "cid");
			String uid = parser.getAttributeValue(null, "uid");

			if(cid != null && !cid.isEmpty()) {
				config = Configurable.createConfig(cid, uid);
				DBG("parseConfigSettings(), Created config object: %s",
						(config!=null) ? config.getClass().getName() : "null");
			}
		}
		if(config == null) {
			try {
				ContextSettingsParser.skip(parser);
			} catch(Exception e) {
				Log.e(TAG, "parseConfigSettings(), Error skipping element with unknown config.", e);
			}
			return null;
		}
		
		// assign the properties for this object instance from the attributes of the start tag
		final int attrCount = parser.getAttributeCount();
		// Attributes are applied before any child element is read, because the parser only exposes
		// them while it is positioned on this start tag.
		for(int idx=0; idx<attrCount; idx++) {
			String name = parser.getAttributeName(idx);
			String val = parser.getAttributeValue(idx);
			
			// cid only identifies the class to create. uid is not skipped here and goes through
			// the field lookup like any other attribute.
			if(name.equals("cid")) continue;
			
			Field field = getField(name, config);
			// Only PropertyConfig fields may be set from attributes; others are logged and
			// skipped.
			if(field != null && field.getAnnotation(PropertyConfig.class) == null) {
				Log.e(TAG, "parseConfigSettings(), Field "+config.getClass().getName()+"."+name+
						" does not have a PropertyConfig annotation.");
				continue;
			}
			if(field != null) {
				Serialize.As as = Serialize.As.None;
				Serialize serialize = field.getAnnotation(Serialize.class);
				if(serialize != null) { 
					as = serialize.value();
				}
				
				// A null decoded value leaves the field's current value untouched. Null comes from
				// an unlisted type, an empty Integer string or a bad EnumSet.
				if(getSettingValue(val, field, as) != null) {
					try {
						field.set(config, getSettingValue(val, field, as));
						DBG("parseConfigSettings(), Restored field %s.%s value to %s",
								config.getClass().getName(), field.getName(), val);
					} catch (IllegalAccessException e) {
						Log.e(TAG, "parseConfigSettings(), Error setting field value "+config.getClass().getName()+
								"."+name+"."+e);
					}
				}
			} else {
				Log.e(TAG, "parseConfigSettings(), Unable to locate field "+config.getClass().getName()+"."+name);
			}
		}
		
		// iterate to process nested properties for this object instance
		try {
			// This loop reads events up to the END_TAG of this object's element, skipping text.
			// Each recursive call consumes its own end tag, so nested END_TAGs never end this loop
			// early.
			while(true) {
				int et = parser.next();
				if(et == XmlPullParser.END_TAG) {
					break;
				}
				if(et != XmlPullParser.START_TAG) {
					continue;
				}
				
				String etn = parser.getName();
				
				Field field = getField(etn, config);
				if(field != null) {
					// see if this is a nested configurable, a list/array of configurables, or a map.
					if(Configurable.class.isAssignableFrom(field.getType())) {
						final Configurable fieldObj = (Configurable)field.get(config);
						if(fieldObj != null) {
							DBG("parseConfigSettings(), Parsing nested condifgurable field %s.%s",
									config.getClass().getName(), field.getName());
							parseConfigSettings(parser, fieldObj);
						} else {
							DBG("parseConfigSettings(), Creating nested condifgurable field %s.%s",
									config.getClass().getName(), field.getName());
							Configurable configurable = parseConfigSettings(parser, null);
							if(configurable != null) {
								field.set(config, configurable);
							} else {
								Log.e(TAG, "parseConfigSettings(), Field "+config.getClass().getName()+"."+etn+
										" not assigned.");
							}
						}
					} else if(field.getType().isArray() || List.class.isAssignableFrom(field.getType())) {
						List<Configurable> configurables = new ArrayList<Configurable>();
						DBG("parseConfigSettings(), Parsing configurable array in field %s.%s",
								config.getClass().getName(), field.getName());
						// The recursive call consumes each item's end tag, so the next END_TAG
						// seen here is the list element's own.
						while(true) {
							int eti = parser.next();
							if(eti == XmlPullParser.END_TAG) {
								break;
							}
							if(eti != XmlPullParser.START_TAG) {
								continue;
							}
							
							// CID and UID provide enough information for config instantiation,
							// before retrieving additional attributes.
							String cid = parser.getAttributeValue(null, "cid");
							String uid = parser.getAttributeValue(null, "uid");
							
							if(cid == null || cid.isEmpty()) {
								ContextSettingsParser.skip(parser);
								continue;
							}

							Configurable configurable = Configurable.createConfig(cid, uid);
							if(configurable != null) {
								parseConfigSettings(parser, configurable);
								configurables.add(configurable);
							} else {
								Log.e(TAG, "parseConfigSettings(), Configurable.createConfig() returned null "+
										"for CID: "+cid+", UID: "+uid);
								ContextSettingsParser.skip(parser);
							}
						}
						
						// The existing list instance is cleared and refilled, keeping its
						// identity. Items not assignable to the declared element type are logged
						// and dropped.
						if(List.class.isAssignableFrom(field.getType())) {
							List<?> list = (List<?>) field.get(config);
							list.clear();
							try {
								ParameterizedType pType = (ParameterizedType) field.getGenericType();
								Type[] actualTypeArguments = pType.getActualTypeArguments();
								Class<?> paramClass = (Class<?>) actualTypeArguments[0];
								for(Configurable cfg : configurables) {
									if(paramClass.isAssignableFrom(cfg.getClass())) {
										@SuppressWarnings("unchecked")
										List<Configurable> fieldList = (List<Configurable>) list;
										fieldList.add(cfg);
									} else {
										Log.e(TAG, "parseConfigSettings(), List element is of wrong type. Field: "+field+", type to add: "+cfg.getClass());
									}
								}
							} catch(Exception e) {
								Log.e(TAG, "parseConfigSettings(), Unable to verify nested list item type "+config.getClass().getName()+"."+etn+
										" for nested config. ", e);
								e.printStackTrace();
							}
						} else if(field.getType().isArray()) {
							// An array field is replaced by a new array sized to the parsed items;
							// for example, three items give length 3.
							Object array = Array.newInstance(field.getType().getComponentType(), configurables.size());
							for(int i=0; i<configurables.size(); i++) {
								Array.set(array, i, configurables.get(i));
							}
							field.set(config, array);
						}
					} else {
						// Any other field whose value is a Map is cleared and refilled from child
						// elements' key/value attributes. With a duplicate key, the last one wins.
						Object mapObj = field.get(config);
						if(mapObj instanceof Map) {
							try {
								@SuppressWarnings("unchecked")
								Map<String, String> map = (Map<String, String>) mapObj;
								map.clear();
								
								parser.getName();
								
								while(true) {
									int eti = parser.next();
									if(eti == XmlPullParser.END_TAG) {
										break;
									}
									if(eti != XmlPullParser.START_TAG) {
										continue;
									}
									
									String key = parser.getAttributeValue("", "key");
									String value = parser.getAttributeValue("", "value");
									map.put(key, value);
								}
							} catch(Exception e) {
								Log.e(TAG, "parseConfigSettings(), Error parsing SaveConfig for field: " + field.getName(), e);
							}
						} else {
							ContextSettingsParser.skip(parser);
						}
					}
				} else {
					Log.e(TAG, "parseConfigSettings(), Unable to locate field "+config.getClass().getName()+"."+etn+
							" for nested config.");
					ContextSettingsParser.skip(parser);
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "Error restoring saved settings.", e);
		}
		
		return config;
	}

	/**
	 * Get a config field by name, including alternative name lookups if the specified name does not resolve.
	 * 
	 * @param name Name of the field.
	 * @param config Configurable which houses the desired field.
	 * @return The Field, or null if not found.
	 */
	private Field getField(String name, Configurable config) {
		// Lookup uses public fields, inherited ones included. Then come the fixed alternates:
		// Alerts and Sounds swap both ways, and Display maps to DisplayLight.
		final Class<?> cls = config.getClass();
		try {
			return cls.getField(name);
		} catch (NoSuchFieldException e) {
			// alternate field names
			if(name.equals("Alerts")) {
				try {
					return cls.getField("Sounds");
				}catch(NoSuchFieldException f) {
// Do nothing.
				}
			}
			if(name.equals("Sounds")) {
				try {
					return cls.getField("Alerts");
				}catch(NoSuchFieldException f) {
// Do nothing.
				}
			}
			if(name.equals("Display")) {
				try {
					return cls.getField("DisplayLight");
				}catch(NoSuchFieldException f) {
// Do nothing.
				}
			}

			// Last fallback: a field declared on this class itself whose IncludeConfigs.as()
			// equals the element name, matching how list items are written.
			Field[] fields = cls.getDeclaredFields();
			for (Field field : fields) {
				IncludeConfigs ann = field.getAnnotation(IncludeConfigs.class);
				if (ann != null) {
					if (ann.as().equals(name))
						return field;
				}
			}
			return null;
		}
	}
	
	/**
	 * Get a field value from the specified XML serialized value.
	 * @param value Serialized value to decode into the specified type.
	 * @param field Serialized field.
	 * @param as Describes associated color information.
	 * @return The object instance value for the serialized field.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object getSettingValue(String value, Field field, Serialize.As as) {
		// Decodes by the field's declared type. Unlisted types give null. Enum and number parse
		// errors propagate to the caller; only EnumSet errors are caught here.
		Object serializedValue = null;
		Class<?> type = field.getType();
		if(type.isEnum()) {
			serializedValue = Enum.valueOf((Class<? extends Enum>) type, value);
		} else if(type.equals(EnumSet.class)) {
			try {
				ParameterizedType pType = (ParameterizedType) field.getGenericType();
				Type[] actualTypeArguments = pType.getActualTypeArguments();
				Class<? extends Enum> paramClass = (Class<? extends Enum>) actualTypeArguments[0];
				// Names are separated by ";", e.g. "A;B". An empty value yields one empty name,
				// which fails the lookup, so null is returned.
				String[] vals = value.split(";");
				EnumSet e = EnumSet.noneOf(paramClass);
				for(String s : vals) {
					Object oe = Enum.valueOf(paramClass, s);
					e.add(oe);
				}
				serializedValue = e;
			} catch(Exception e) {
				Log.e(TAG, "getSettingValue(), Error decoding EnumSet value '"+value+
						"', for field '"+field.getName()+"'",
						e);
				return null;
			}
		} else if((type == int.class || type == Integer.class) && as == Serialize.As.Color) {
			serializedValue = ColorUtil.parseColor(value);
		}else if(type == int.class) {
			serializedValue = Integer.valueOf(value).intValue();
		} else if(type == Integer.class) {
			// An empty string gives null, so the field is left unchanged.
			if(!value.isEmpty()) {
				serializedValue = Integer.valueOf(value);
			}
		} else if(type == long.class || type == Long.class) {
			serializedValue = Long.valueOf(value);
		} else if(type == float.class || type == Float.class) {
			serializedValue = Float.valueOf(value);
		} else if(type == String.class) {
			serializedValue = value;
		} else if(type == boolean.class || type == Boolean.class) {
			// Any text other than "true" (ignoring case) gives false.
			serializedValue = Boolean.valueOf(value);
		} else if(type == BarInterval.class) {
			serializedValue = BarInterval.fromSerializationString(value);
		} else if(type == SessionTime.class) {
				serializedValue = SessionTime.valueOf(value);
		}
		
		return serializedValue;
	}
}
