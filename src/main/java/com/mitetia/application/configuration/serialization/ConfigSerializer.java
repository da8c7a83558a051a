/*
 * Turns a Configurable into XML by reflecting over its annotated fields, in the element layout
 * that ConfigReader.parseConfigSettings walks back. The public entry points open the root element,
 * and the private recursive method then handles each field by annotation type. PropertyConfig
 * values become attributes unless they equal their default. IncludeConfig objects become nested
 * elements written through the delayed calls. IncludeConfigs arrays or lists become a wrapper
 * element holding one child per Configurable, and SaveConfig maps become Entry children with key
 * and value attributes.
 */
package com.mitetia.application.configuration.serialization;

import com.mitetia.Log;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.SessionTime;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.IncludeConfig;
import com.mitetia.application.configuration.IncludeConfigs;
import com.mitetia.application.configuration.MaintainUID;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.SaveConfig;
import com.mitetia.application.configuration.Serialize;
import com.mitetia.util.TextUtils;
import com.mitetia.util.Xml;

import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts an object instance to serialized XML via reflection.
 *
 */
public class ConfigSerializer {
	private static final String TAG = "ConfigSerializer";
	
	private ConfigContext configContext;
	
	public ConfigSerializer(ConfigContext configContext) {
		this.configContext = configContext;
	}

	/**
	 * Get an XML representation of the specified configurable instance.
	 * @param config Configurable object instance to get serialized XML for.
	 * @param eleName The name to use for the element which wraps and identifies the config.
	 * @return A serialized XML representation of the specified config instance.
	 */
	public String serializeConfigSettings(Configurable config, String eleName) {
		// The delayed wrapper sits over the platform serializer so nested configs can use
		// delayStartTag and delayAttribute, while the text collects in the StringWriter.
		XmlSerializerDelayedWrapper fastSerializer = new XmlSerializerDelayedWrapper(Xml.newSerializer());
		StringWriter stringWriter = new StringWriter();

		try {
			fastSerializer.setOutput(stringWriter);
			fastSerializer.startDocument("UTF-8", true);
			serializeConfigSettings(fastSerializer, config, eleName, false);			
			fastSerializer.endDocument();
		} catch (Exception e) {
			// On any failure the error is only logged and whatever text was already written is
			// still returned, so callers may receive partial XML rather than an exception.
			Log.e(TAG, "serializeConfigSettings(), Error serializing configurable: "+e);
		}


		return stringWriter.toString();
	}
	
	/**
	 * Write the serialized config to the provided text serializer, using the supplied attribute parent element name.
	 * @param serializer XmlSerializer to use for writing the XML.
	 * @param config Config to be serialized.
	 * @param eleName Attribute element
	 * @param delayApplication If true, then {@link XmlSerializerDelayedWrapper#delayStartTag(String, String)} and {@link XmlSerializerDelayedWrapper#delayAttribute(String, String, String)}
	 * are used instead of {@link XmlSerializerDelayedWrapper#startTag(String, String)} and {@link XmlSerializerDelayedWrapper#attribute(String, String, String)}, allowing
	 * this config to be attached to an delayed parent element, and perhaps dropped later.
	 */
	public void serializeConfigSettings(XmlSerializerDelayedWrapper serializer, Configurable config, String eleName, boolean delayApplication) {
		// An empty include string yields an empty defaults map, so only DefaultValue annotations
		// decide which properties are omitted.
		serializeConfigSettings(serializer, config, eleName, delayApplication,  "");
	}

	private void serializeConfigSettings(XmlSerializerDelayedWrapper serializer, Configurable config, String eleName, boolean delayApplication, String includeString) {
		try {
			// The uid attribute is written only for classes marked MaintainUID; otherwise the
			// reader sees no uid when recreating the config from its cid.
			MaintainUID uidAnn = config.getClass().getAnnotation(MaintainUID.class);
			if(delayApplication) {
				serializer.delayStartTag("", eleName);
				serializer.delayAttribute("", "cid", config.configID());
				if(uidAnn != null)
					serializer.delayAttribute("", "uid", config.uid);
			} else {
				serializer.startTag("", eleName);
				serializer.attribute("", "cid", config.configID());
				if(uidAnn != null)
					serializer.attribute("", "uid", config.uid);
			}
			
			// The list order of the AnnotatedField entries is the order in which attributes and
			// child elements are written.
			List<AnnotatedField> fields = ConfigUtil.extractAndSortFields(config);
			// For example, "Visible=false,Width=2" becomes two defaults keyed by field name.
			final Map<String, String> includeConfigs = extractIncludeDefaults(includeString);
			for(AnnotatedField field : fields) {
				try {
					if(field.Annotation instanceof PropertyConfig) {
						// A default supplied by the enclosing IncludeConfig wins; the field's own
						// DefaultValue is used only when that default is absent or empty.
						String defaultValue = "";
						if (includeConfigs.containsKey(field.Field.getName()))
							defaultValue = includeConfigs.get(field.Field.getName());

						DefaultValue dAnn = field.Field.getAnnotation(DefaultValue.class);
						if (defaultValue.isEmpty() && dAnn != null) {
							defaultValue = dAnn.value();
						}

						Serialize.As as = Serialize.As.None;
						Serialize serializeAnn = field.Field.getAnnotation(Serialize.class);
						if (serializeAnn != null)
							as = serializeAnn.value();

						String fName = field.Field.getName();
						String fVal = "";
						Class<?> type = field.Field.getType();
						try {
							// A null value for an enum, EnumSet, String or SessionTime field
							// throws here, and the per-field catch below logs it, so that
							// attribute is simply not written.
							if (type.isEnum()) {
								Enum<?> e = (Enum<?>) field.Field.get(config);
								fVal = e.name();
							} else if (type.equals(EnumSet.class)) {
								EnumSet<?> e = (EnumSet<?>) field.Field.get(config);
								List<String> vals = new ArrayList<String>();
								for (Object o : e) {
									vals.add(o.toString());
								}
								// Names are joined with ';', which the reader splits on; an empty
								// set gives "".
								fVal = TextUtils.join(";", vals);
							} else if (type.equals(boolean.class)) {
								fVal = Boolean.toString(field.Field.getBoolean(config));
							} else if ((type.equals(int.class)) && as == Serialize.As.Color) {
								// The mask drops the alpha byte, so 0xFF00FF00 is written as
								// "#00FF00" and 0x0000000A as "#00000A".
								fVal = String.format("#%06X", 0xFFFFFF & field.Field.getInt(config));
							} else if (type.equals(int.class)) {
								fVal = Integer.toString(field.Field.getInt(config));
							} else if (type.equals(long.class)) {
								fVal = Long.toString(field.Field.getLong(config));
							} else if (type.equals(float.class)) {
								fVal = Float.toString(field.Field.getFloat(config));
							} else if (type.equals(String.class)) {
								fVal = field.Field.get(config).toString();
							} else if (type.equals(BarInterval.class)) {
								BarInterval bi = (BarInterval) field.Field.get(config);
								fVal = BarInterval.toSerializationString(bi);
							} else if (type.equals(SessionTime.class)) {
								SessionTime sessionTime = (SessionTime) field.Field.get(config);
								fVal = sessionTime.toString();
							}
						} catch (IllegalAccessException e) {
							Log.e(TAG, "serializeConfigSettings(), Unable to retrieve value of field '"
									+ config.getClass().getName() + "." + field.Field.getName() + "'");
							// Clearing the name stops the attribute from being written below.
							fName = "";
						}

						// Values equal to their default are left out, so on reading the field
						// keeps whatever value the object already holds; for example, a boolean
						// with DefaultValue "false" that is currently false writes no attribute.
						if (!fName.isEmpty() && fVal.equals(defaultValue) == false) {
							serializer.attribute("", fName, fVal);
						}
					} else if(field.Annotation instanceof IncludeConfig) {
						Object fieldObj = field.Field.get(config);
						DefaultValue dAnn = field.Field.getAnnotation(DefaultValue.class);

						if(fieldObj instanceof Configurable) {
							Configurable innerConfig = (Configurable) fieldObj;
							String name = field.Field.getName();
							String defaultValue = "";
							if(dAnn != null) {
								defaultValue = dAnn.value();
							}
							// The child's DefaultValue string is not a value here; it is parsed as
							// key=value pairs giving defaults for the child's own properties.
							serializeConfigSettings(serializer, innerConfig, name, true, defaultValue);
						}
					} else if(field.Annotation instanceof IncludeConfigs) {
						IncludeConfigs ann = (IncludeConfigs)field.Annotation;
						String fName = field.Field.getName();
						Object fieldObj = field.Field.get(config);

						// An empty array writes nothing at all, while a null array makes
						// Array.getLength throw, and that field is logged and skipped.
						if(field.Field.getType().isArray()) {
							Object arr = fieldObj;
							int arrLength = Array.getLength(arr);
							if(arrLength > 0) {
								List<Object> objs = new ArrayList<Object>();
								for(int i=0; i<arrLength; i++) {
									objs.add(Array.get(arr, i));
								}

								serializer.startTag("", fName);

								for(Object oInst : objs) {
									if(oInst instanceof Configurable) {
										Configurable cInst = (Configurable)oInst;
										// Each element's tag comes from the annotation's as()
										// name, not the field name, and the cid attribute lets the
										// reader recreate the element's type.
										serializeConfigSettings(serializer, cInst, ann.as(), false, "");
									} else {
										// unsupported object type
									}
								}

								serializer.endTag("", fName);
							} else {
								continue;
							}
						} else {
							// Unlike arrays, a List writes its wrapper element even when empty, so
							// an empty list still reaches the reader, which clears the field's
							// list.
							if (fieldObj instanceof List) {
								serializer.startTag("", fName);

								for (Object oInst : (List<?>) fieldObj) {
									if (oInst instanceof Configurable) {
										Configurable cInst = (Configurable) oInst;
										serializeConfigSettings(serializer, cInst, ann.as(), false, "");
									} else {
										// unsupported object type
									}
								}

								serializer.endTag("", fName);
							}
						}
					} else if(field.Annotation instanceof SaveConfig) {
						String fName = field.Field.getName();

						field.Field.getType();

						Object fieldObj = field.Field.get(config);
						if(fieldObj instanceof Map) {
							@SuppressWarnings("unchecked")
							Map<String, String> map = (Map<String, String>) fieldObj;
							// Each entry becomes <Entry key=".." value=".."/> inside an element
							// named after the field, matching the attributes the reader collects
							// into the map.
							serializer.startTag("", fName);

							for(Map.Entry<String, String> entry : map.entrySet()) {
								serializer.startTag("", "Entry");
								serializer.attribute("", "key", entry.getKey());
								serializer.attribute("", "value", entry.getValue());
								serializer.endTag("", "Entry");
							}
							serializer.endTag("", fName);
						}
					}
				} catch(Exception e) {
					// Catching per field lets the remaining fields and the closing tag still be
					// written after one field fails.
					Log.e(TAG, "serializeConfigSettings(), Error serializing field (element: "+eleName+", field: "+field.Field.getName()+"): "+e);
				}
			}
			
			// This closes the start tag opened above, whether it was written immediately or
			// delayed.
			serializer.endTag("", eleName);
        } catch (Exception e) {
        	Log.e(TAG, "serializeConfigSettings(), Error serializing configurable ("+config.configurableName()+
        			", element: "+eleName+"): "+e);
        }
	}

	/**
	 * Splits on ',' and then '=', keeping only pairs with exactly one '='; "a=b=c" and "" are
	 * dropped, an empty input gives an empty map, a repeated key keeps its last value, and values
	 * cannot contain ',' or '='.
	 */
	public static Map<String, String> extractIncludeDefaults(String includeString) {
		Map<String, String> map = new HashMap<String, String>();
		String[] pairs = includeString.split(",");
		for (String pair : pairs) {
			String[] kv = pair.split("=");
			if (kv.length == 2) {
				map.put(kv[0], kv[1]);
			}
		}
		return map;
	}
}
