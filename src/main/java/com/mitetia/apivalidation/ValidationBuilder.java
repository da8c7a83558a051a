/*
 * Uses reflection to collect API message classes and the enum-like types their fields use, then
 * renders them as an XML description. addMessage instantiates each Message subclass to record its
 * MessageType and scans its fields. Field types, or generic type arguments, that are enums or
 * @AsEnum classes go into mEnumClasses, while other types from the same package are walked
 * recursively through addType. getvalidationDocument turns the collected data into an api element,
 * which createValidationFile writes to a file and dumpValidationFile prints indented to standard
 * output. The add calls must come before the output calls, since the document reflects only what
 * has been collected so far.
 */
package com.mitetia.apivalidation;

import com.mitetia.APIName;
import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.UnValidated;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageType;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ValidationBuilder {
	private static final String TAG = ValidationBuilder.class.getSimpleName(); 

	private static class MessageClass {
		public final Class<?> Class;
		public final MessageType MessageType;

		public MessageClass(final Class<?> c, final MessageType mt) {
			Class = c;
			MessageType = mt;
		} 
	}

	private static class EnumClass {
		public final Class<?> Class;
		public final boolean IsSafe;
		public final boolean IsSet;
		public final boolean HasDescr;
		
		public EnumClass(final Class<?> c, final boolean isSafe, final boolean isSet, final boolean hasDescr) {
			Class = c;
			IsSafe = isSafe;
			IsSet = isSet;
			HasDescr = hasDescr;
		}
	}
	
	List<MessageClass> mMessages = new ArrayList<MessageClass>();

	/**
	 * Keyed by fully qualified class name, so a type reached through several fields is stored
	 * once, and the last field scanned decides its flags, including IsSet; HashMap iteration gives
	 * the enums output no fixed order.
	 */
	HashMap<String, EnumClass> mEnumClasses = new HashMap<String, EnumClass>();

	/**
	 * Filled only by addType, so each non-enum type is walked at most once, which also ends
	 * recursion on types that refer to themselves or to each other.
	 */
	private final Set<Class<?>> mVisitedTypes = new HashSet<Class<?>>();

	public List<String> getEnumList() {
		List<String> enumList = new ArrayList<String>();
		
		for (EnumClass e : mEnumClasses.values()) {
			String s = "";
			if (e.IsSafe) {
				s += "*"; 
			}
			if (e.IsSet) {
				s += "+";
			}
			
			if (!s.isEmpty()) s += " ";
			
			if (e.Class.isAnnotationPresent(APIName.class))
				s += e.Class.getAnnotation(APIName.class).value() + " as " + e.Class.getSimpleName();
			else {
				s += e.Class.getSimpleName();
				
			}
			enumList.add(s);
		}
		
		Collections.sort(enumList);
		return enumList;
	}

	public boolean addMessage(final Class<?> c) {
		if (!Message.class.isAssignableFrom(c)) {
			Log.d(TAG, "addMessage(), Class '" + c.getName() + "' is not a subclass of Message.");
			return false;
		}
		
		if (c.isAnnotationPresent(UnValidated.class)) {
			Log.d(TAG, "addMessage(), Class '" + c.getName() + "' is marked UnValidated.");
			return false;
		}
		
		try {
			// An instance is created only to read getMessageType, so every message class needs a
			// no-argument constructor, of any visibility.
			Constructor<?> constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);  // Allow non-public constructors.
			Message m = (Message) constructor.newInstance();
			mMessages.add(new MessageClass(c, m.getMessageType()));
		} catch (InstantiationException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return false;
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return false;
		}

		// Only fields declared on c itself are scanned, not inherited ones; static fields are
		// included.
		for (java.lang.reflect.Field field : c.getDeclaredFields()) {
			Type t = field.getGenericType();
			if (t instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) t;
				// Every type argument is examined, so Map<Side, Order> checks both Side and Order;
				// arguments that are not plain classes, such as wildcards or nested generic types,
				// are passed over.
				Type[] types = pt.getActualTypeArguments();
				Class<?> clz = (Class) pt.getRawType();
				TypeVariable<?>[] tv = clz.getTypeParameters();
				for (int i = 0; i < tv.length; ++i) {
					if (!(types[i] instanceof Class)) {
						// NOP
					}
					else {
						Class<?> typeArg = (Class<?>)types[i];
						boolean isenum = typeArg.isEnum();
						// Only a raw type of exactly Set or EnumSet counts, so List<Side> or
						// HashSet<Side> record IsSet as false.
						boolean isSet = (pt.getRawType() == EnumSet.class || pt.getRawType() == Set.class);
						boolean hasDescr = getDescrField(typeArg) != null;
						
						if (isenum) {
							mEnumClasses.put(typeArg.getName(), new EnumClass(typeArg, false, isSet, hasDescr));
						} else { 
							if (typeArg.isAnnotationPresent(AsEnum.class)) {
								mEnumClasses.put(typeArg.getName(), new EnumClass(typeArg, true, isSet, hasDescr));
							} else {
								// Non-enum types are walked only when they share c's package, so
								// library types such as String are not descended into.
								if (typeArg.getPackage() == c.getPackage()) {
									addType(typeArg);
								}
							}	
						}
					}
				}
			} else {
				Class<?> fieldType = field.getType();
				boolean isenum = fieldType.isEnum();
				boolean hasDescr = getDescrField(fieldType) != null;
				if (isenum) {
					mEnumClasses.put(fieldType.getName(), new EnumClass(fieldType, false, false, hasDescr));
				} else { 
					if (fieldType.isAnnotationPresent(AsEnum.class)) {
						mEnumClasses.put(fieldType.getName(), new EnumClass(fieldType, true, false, hasDescr));
					} else {
						if (fieldType.getPackage() == c.getPackage()) {
							addType(fieldType);
						}
					}	
				}
			}	
		}
		
		return true;
	}

	/**
	 * Runs the same field scan as addMessage on a helper type and returns true at once if c was
	 * already visited; the package test compares against the type being walked, not the original
	 * message.
	 */
	public boolean addType(final Class<?> c) {
		if (!mVisitedTypes.add(c)) return true;
		for (java.lang.reflect.Field field : c.getDeclaredFields()) {
			Type t = field.getGenericType();
			if (t instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) t;
				Type[] types = pt.getActualTypeArguments();
				Class<?> clz = (Class) pt.getRawType();
				TypeVariable<?>[] tv = clz.getTypeParameters();
				for (int i = 0; i < tv.length; ++i) {
					if (!(types[i] instanceof Class)) {
						// NOP
					}
					else {
						Class<?> typeArg = (Class<?>)types[i];
						boolean isenum = typeArg.isEnum();
						boolean isSet = (pt.getRawType() == EnumSet.class || pt.getRawType() == Set.class);
						boolean hasDescr = getDescrField(typeArg) != null;
						
						if (isenum) {
							mEnumClasses.put(typeArg.getName(), new EnumClass(typeArg, false, isSet, hasDescr));
						} else { 
							if (typeArg.isAnnotationPresent(AsEnum.class)) {
								mEnumClasses.put(typeArg.getName(), new EnumClass(typeArg, true, isSet, hasDescr));
							} else {
								if (typeArg.getPackage() == c.getPackage()) {
									addType(typeArg);
								}
							}	
						}
					}
				}
			} else {
				Class<?> fieldType = field.getType();
				boolean isenum = fieldType.isEnum();
				boolean hasDescr = getDescrField(fieldType) != null;
				if (isenum) {
					mEnumClasses.put(fieldType.getName(), new EnumClass(fieldType, false, false, hasDescr));
				} else { 
					if (fieldType.isAnnotationPresent(AsEnum.class)) {
						mEnumClasses.put(fieldType.getName(), new EnumClass(fieldType, true, false, hasDescr));
					} else {
						if (fieldType.getPackage() == c.getPackage()) {
							addType(fieldType);
						}
					}	
				}
			}	
		}
		return true;
	}

	
	/**
	 * Writes the document without indentation to fileName, resolved against the working directory;
	 * returns false when the document could not be built or the transform fails.
	 */
	public boolean createValidationFile(final String fileName) {
		
		try {
			Document doc = getvalidationDocument();
			if (doc == null) return false;
			 // write the content into xml file
			TransformerFactory transformerFactory;
			transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);

			File location = new File("./");

			Log.d(TAG, "createValidationFile(), Location: " + location.getAbsolutePath());
			StreamResult result = new StreamResult(new File(location, fileName));
			transformer.transform(source, result);
			
			return true;
		} catch (SecurityException e) {
			Log.e(TAG, "createValidationFile(), Error.", e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "createValidationFile(), Error.", e);
		} catch (TransformerException e) {
			Log.e(TAG, "createValidationFile(), Error.", e);
		}
		
		return false;		
	}
	
	
	public boolean dumpValidationFile() {	
		try {
			Document doc = getvalidationDocument();
			
	        TransformerFactory tf = TransformerFactory.newInstance();
	        // TransformerFactory.setAttribute throws IllegalArgumentException for an attribute the
	        // implementation does not recognise, which is caught below and makes the method return
	        // false.
	        tf.setAttribute("indent-number", 2);
	        Transformer transformer = tf.newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	        transformer.transform(new DOMSource(doc), new StreamResult(System.out));
	        return true;
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return false;
	}
		
	/**
	 * Builds api > messages > message elements carrying name, type, version and
	 * minSupportedVersion, then api > enums > enum elements with their constant children; returns
	 * null when any reflective lookup fails.
	 */
	private Document getvalidationDocument() {
		
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			 // root elements
			Document doc = docBuilder.newDocument();
			Element apiElement = doc.createElement("api");
			doc.appendChild(apiElement);

			Element messagesElement = doc.createElement("messages");
			apiElement.appendChild(messagesElement);

			
			for (MessageClass m : mMessages) {
				Element em = doc.createElement("message");
				messagesElement.appendChild(em);
				
				String name = m.Class.getSimpleName();
				if (m.Class.isAnnotationPresent(APIName.class)) 
					name = m.Class.getAnnotation(APIName.class).value();
				
				em.setAttribute("name", name);
				em.setAttribute("type", Integer.toString(m.MessageType.getValue()));
				em.setAttribute("version", Integer.toString(m.MessageType.getVersion()));
				em.setAttribute("minSupportedVersion", Integer.toString(m.MessageType.getMinSupportedVersion()));
			}
			
			
			Element enumsElement = doc.createElement("enums");
			apiElement.appendChild(enumsElement);
			
			for (EnumClass e : mEnumClasses.values()) {
				Element enumElement = doc.createElement("enum");
				enumsElement.appendChild(enumElement);
				
				String name = e.Class.getSimpleName();
				String javaName = "";

				// When @APIName renames the type, its Java simple name goes into a javaname
				// attribute, which is omitted otherwise.
				if (e.Class.isAnnotationPresent(APIName.class)) {
					javaName = name;
					name = e.Class.getAnnotation(APIName.class).value();
				}
				
				enumElement.setAttribute("name", name);
				if (!javaName.equals("")) {
					enumElement.setAttribute("javaname", javaName);
				}
				enumElement.setAttribute("safe", Boolean.toString(e.IsSafe));
				enumElement.setAttribute("set", Boolean.toString(e.IsSet));
				enumElement.setAttribute("descr", Boolean.toString(e.HasDescr));		
				
				if (e.Class.isEnum()) {
					// Java enums must expose a public no-argument getValue whose result is an
					// Integer once boxed, since it is cast to Integer below.
					Method mGetValue = e.Class.getMethod("getValue");
					for (Object en : e.Class.getEnumConstants()) {
						// toString must return the constant's declared name, because that name is
						// passed to getField to find an @APIName on the constant.
						String enumName = en.toString();
						
						if (e.Class.getField(enumName).isAnnotationPresent(APIName.class))
							enumName= e.Class.getField(enumName).getAnnotation(APIName.class).value();
						
						Integer val = (Integer)mGetValue.invoke(en);
						
						Element constElement = doc.createElement("constant");
						enumElement.appendChild(constElement);
						constElement.setAttribute("name", enumName);
						constElement.setAttribute("value", Integer.toString(val));
						constElement.setAttribute("descr", "");
					}
				} else if (e.Class.isAnnotationPresent(AsEnum.class)) {
					Field f = getDescrField(e.Class);
					if (f != null) f.setAccessible(true);
					// For @AsEnum classes the constants are the public fields, inherited ones
					// included, that carry @Constant; each value comes from the annotation, not
					// from the field.
					Field[] fields = e.Class.getFields();
					for (Field x : fields) {
						if (x.isAnnotationPresent(Constant.class)) {
							Constant c = x.getAnnotation(Constant.class);
							String enumName = x.getName();
							if (x.isAnnotationPresent(APIName.class)) enumName = e.Class.getField(enumName).getAnnotation(APIName.class).value();
							int val = c.value();

							Element constElement = doc.createElement("constant");
							enumElement.appendChild(constElement);
							constElement.setAttribute("name", enumName);
							constElement.setAttribute("value", Integer.toString(val));
							constElement.setAttribute("descr", "");		
						}
					}
				}
			}
			
			return doc;
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Looks only at fields declared directly on c, of any visibility, and returns null when there
	 * is none, primitive types included.
	 */
	private Field getDescrField(Class<?> c) {
		Field f = null;
		try {
			f = c.getDeclaredField("descr");
		} catch (NoSuchFieldException e) {
		}
		return f;
	}
	
}
