/*
 * Saves a parameters object to an XML file and loads one back, keyed to the identity of the
 * running device. Saving uses reflection to write each public no-argument XCP_get method that
 * returns int, short or float as a typed child element of a phone element. That phone element sits
 * inside an element named after the comm name, whose class attribute records the object's class.
 * Loading walks the XML with a pull parser, instantiates that class when it reaches the comm-name
 * element, and fills it through XCP_set methods from the first phone element whose model and
 * manufacturer match. Failures are printed, logged to a file and returned as false or null.
 */
package com.alnolix.audiodriver.comm.setting;

import android.util.Xml;

import com.alnolix.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * CommParamLoader
 * @param <T>
 * <p>
 * Save or load the communication parameters XML files
 *
 */
public class CommParamLoader<T> {

	/**
	 * Tag and attribute names shared by writing and parsing; renaming one stops files written with
	 * the old name from matching.
	 */
	protected static final String ATTR_BRAND_STRING = "brand";
	protected static final String ATTR_CLASS_STRING = "class";
	protected static final String ATTR_MANUFACTURER_STRING = "manufacturer";
	protected static final String ATTR_MODEL_STRING = "model";
	/**
	 * Both prefixes are seven characters long, a length that saveParams hard-codes in its length
	 * check and substring.
	 */
	protected static final String PREFIX_METHOD_GET_STRING = "XCP_get";
	protected static final String PREFIX_METHOD_SET_STRING = "XCP_set";
	protected static final String TAG_AUDIO_STRING = "audio";
	protected static final String TAG_PARAMS_STRING = "params";
	protected static final String TAG_PHONE_STRING = "phone";
	protected static final String ATTR_TYPE_STRING = "type";
	protected static final String ATTR_DEVICE_STRING = "device";
	protected static final String ATTR_BOOTLOADER_STRING = "bootloader";
	protected static final String ATTR_HARDWARE_STRING = "hardware";
	protected static final String ATTR_ID_STRING = "id";
	protected static final String ATTR_PRODUCT_STRING = "product";
	protected static final String ATTR_SDK_STRING = "sdk";

	/**
	 * Values of the type attribute on each parameter element; setParams ignores an element whose
	 * type is none of these three.
	 */
	private static final String TYPE_INT = "int";
	private static final String TYPE_SHORT = "short";
	private static final String TYPE_FLOAT = "float";

	protected static final String VAL_UNKNOWN_STRING = "unknown";

	/**
	 * Device identity is read from android.os.Build when the loader is constructed; only
	 * manufacturer and model are used for matching, and the rest are only written out.
	 */
	private String mManufacturer = android.os.Build.MANUFACTURER;
	private String mModel = android.os.Build.MODEL;
	private String mCommName = null;
	private String mBrand = android.os.Build.BRAND;
	private String mSDK = android.os.Build.VERSION.SDK;
	private String mBootloader = android.os.Build.BOOTLOADER;
	private String mDevice = android.os.Build.DEVICE;
	private String mHardware = android.os.Build.HARDWARE;
	private String mProduct = android.os.Build.PRODUCT;
	private String mID = android.os.Build.ID;
	
	private static final String LOG_FILENAME = "I-CommParamLoader.txt";

	/**
	 * The comm name becomes an element name in written files and is the element the parser looks
	 * for, so saving and loading must use the same name.
	 */
	public CommParamLoader(String commName){
		mCommName = commName;
		if(mCommName == null){
			throw new IllegalArgumentException("CommParamLoader : Invalid Arguments,commName = "+commName);
		}
	}

	/**
	 * Store XML file to the system managed path
	 */
	public boolean SaveToFileSystem(String path, T obj) {
		if (path == null)
			return false;

		File fSrc = new File(path);

		OutputStream os = null;
		try {
			// FileOutputStream creates or truncates the file; if it cannot be opened, the stack
			// trace is printed and false is returned.
			os = new FileOutputStream(fSrc);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (os == null)
			return false;

		// The running device's manufacturer and model are written into the phone element, so the
		// file loads back only on a device whose model matches.
		boolean ret = buildXMLStream(os, obj, mManufacturer, mModel);

		try {
			// The stream is closed whatever buildXMLStream returned, and a failure to close does
			// not change the result.
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Load XML file from the system managed path
	 */
	public T LoadFromFileSystem(String path) {
		// Null is returned for a null path, a file that cannot be opened, or a parse that finds no
		// matching phone element.
		T cc = null;
		
		if (path == null)
			return cc;

		File fSrc = new File(path);

		InputStream is = null;
		try {
			is = new FileInputStream(fSrc);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (is != null) {
			cc = parseXMLStream(is, mManufacturer, mModel);

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return cc;
	}

	/**
	 * Load XML file from the resource path
	 */
	public T LoadFromResource(String path) {
		T cc = null;

		if (path == null)
			return cc;

		// The path is a classpath resource name resolved by this class's loader, not a file path;
		// a missing resource gives null.
		InputStream is = CommParamLoader.class.getClassLoader()
				.getResourceAsStream(path);

		if (is != null) {
			cc = parseXMLStream(is, mManufacturer, mModel);

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return cc;
	}

	/**
	 * Build XML Doc
	 * 
	 * @param os The XML output stream
	 * @param config Parameters object
	 * @param manufacturer device manufacturer
	 * @param model device model
	 * @return True or False
	 */
	protected boolean buildXMLStream(OutputStream os, T config,
			String manufacturer, String model) {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		try {
			// The output is UTF-8 and the document is declared standalone.
			xmlSerializer.setOutput(os, "UTF-8");
			// start document
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag(null, TAG_PARAMS_STRING);

			// Resulting layout is params, then commName with a class attribute, then phone with
			// identity attributes and one element per parameter, e.g. XCP_getSleepTime returning
			// 1000 becomes a SleepTime element with type short and text 1000.
			xmlSerializer.startTag(null, mCommName);
			Class<?> clz = config.getClass();
			// The class is later loaded with Class.forName and built with its no-argument
			// constructor, so it needs one that is accessible.
			xmlSerializer.attribute(null, ATTR_CLASS_STRING, clz.getName());
			
			xmlSerializer.startTag(null, TAG_PHONE_STRING);
			// phone manufacturer
			xmlSerializer.attribute(null, ATTR_MANUFACTURER_STRING, manufacturer
					);
			// phone model
			xmlSerializer.attribute(null, ATTR_MODEL_STRING, model);
			// brand
			xmlSerializer.attribute(null, ATTR_BRAND_STRING, mBrand);
			// bootloader
			xmlSerializer.attribute(null, ATTR_BOOTLOADER_STRING, mBootloader);
			// device
			xmlSerializer.attribute(null, ATTR_DEVICE_STRING, mDevice);
			// hardware
			xmlSerializer.attribute(null, ATTR_HARDWARE_STRING, mHardware);
			// id
			xmlSerializer.attribute(null, ATTR_ID_STRING, mID);
			// product
			xmlSerializer.attribute(null, ATTR_PRODUCT_STRING, mProduct);
			// SDK
			xmlSerializer.attribute(null, ATTR_SDK_STRING, mSDK);
			
			// Parameter elements are written only after every phone attribute, because the
			// serializer accepts no attributes once child content has begun.
			boolean saved = saveParams(xmlSerializer, config);
			
			xmlSerializer.endTag(null, TAG_PHONE_STRING);
			xmlSerializer.endTag(null, mCommName);
			
			xmlSerializer.endTag(null, TAG_PARAMS_STRING);
			xmlSerializer.endDocument();
			xmlSerializer.flush();
			// If saveParams failed part way, the elements already written stay in the document,
			// the tags are still closed, and false is returned.
			return saved;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME, "buildXMLStream : IllegalArgumentException " + e.getMessage());
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME, "buildXMLStream : IllegalStateException " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME, "buildXMLStream : IOException " + e.getMessage());
		}
		
		return false;
	}

	/**
	 * Resolve the XML doc
	 * 
	 * @param is XML stream
	 * @param manufacturer  device manufacturer
	 * @param model device model
	 * @return Parameters object
	 */
	@SuppressWarnings("unchecked")
	protected T parseXMLStream(InputStream is, String manufacturer, String model) {
		T configuration = null;
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(is, "utf-8");
			int event = xmlParser.getEventType();

			// The comm-name start tag creates the instance and each phone start tag is tested
			// against the device; the first match is filled and returned.
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = xmlParser.getName();
					// Get the class desc
					if (name.equals(mCommName)) {
						String configName = xmlParser.getAttributeValue(null,
								ATTR_CLASS_STRING);
						
						String strClz = configName;
						
						try {
							Class<?> clz = Class.forName(strClz);
							configuration = createInstance(clz);
						} catch (Exception e) {
							e.printStackTrace();
							Logger.shareInstance().writeLog(LOG_FILENAME, "parseXMLStream : Class.forName("+strClz+") Exception = "+e.getMessage());
							return null;
						}
						
					} else if (name.equals(TAG_PHONE_STRING)) {
						// look for the phone manufacturer
						String configManufacturer = xmlParser
								.getAttributeValue(null, ATTR_MANUFACTURER_STRING);
						// look for the phone model
						String configModel = xmlParser.getAttributeValue(null,
								ATTR_MODEL_STRING);

						// Model must match ignoring case, and a phone element with no model never
						// matches; manufacturer is compared only when both values are present, so
						// a phone element without one matches any manufacturer.
						boolean match = true;
						if( !model.equalsIgnoreCase(configModel)){
							match = false;
						}

						if (configManufacturer != null && manufacturer != null
								&& !configManufacturer.equalsIgnoreCase(manufacturer)) {
							match = false;
						}

						if (match) {
							// If no comm-name element came before this phone element,
							// configuration is still null, loadParams does nothing, and null is
							// returned.
							loadParams(xmlParser, configuration);
							return configuration;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String endTagName = xmlParser.getName();
					// Reaching the end of the comm-name element means none of its phone elements
					// matched, so the search stops instead of scanning later elements.
					if (endTagName.equals(mCommName)) {
						return null;
					}
					break;

				default:
					break;
				}
				event = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME, "parseXMLStream XmlPullParserException : " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME, "parseXMLStream IOException : " + e.getMessage());
		}catch (Exception e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME, "parseXMLStream exception : " + e.getMessage());
		}
		return null;
	}

	/**
	 * Create a new instance of the given parameters class.
	 */
	@SuppressWarnings("unchecked")
	private T createInstance(Class<?> clz) throws IllegalAccessException,
			InstantiationException {
		// Class.newInstance needs an accessible no-argument constructor; its exceptions propagate
		// to parseXMLStream.
		return (T) clz.newInstance();
	}

	/**
	 * Write the value of every primitive XCP_get method as a typed child element.
	 */
	private boolean saveParams(XmlSerializer xmlSerializer, T config) {
		try {
			// getMethods includes inherited public methods in no guaranteed order, so element
			// order in the file can vary.
			Method[] methods = config.getClass().getMethods();
			Method method = null;

			for (int iMethod = 0; iMethod < methods.length; iMethod++) {
				method = methods[iMethod];
				String methodName = method.getName();

				// A name of seven characters or fewer cannot carry the prefix plus a label, since
				// an exact match would leave an empty element name.
				if (methodName.length()<=7) {
					continue;
				}
				if (method.getParameterTypes().length!=0) {
					continue;
				}
				// Void also counts as primitive here; among the remaining checks, only int, short
				// and float are written, and any other type is logged and skipped.
				if (!method.getReturnType().isPrimitive()) {
					continue;
				}
				if (methodName.substring(0, 7).equals(PREFIX_METHOD_GET_STRING)) {
					Class<?> returnType = method.getReturnType();
					// Label is the name with the prefix removed, e.g. XCP_getSleepTime gives
					// SleepTime, which setParams turns back into XCP_setSleepTime.
					String label = method.getName().substring(
							PREFIX_METHOD_GET_STRING.length());

					if (returnType == Integer.TYPE) {
						xmlSerializer.startTag(null, label);
						xmlSerializer.attribute(null, ATTR_TYPE_STRING, TYPE_INT);
						// String concatenation writes the boxed value's decimal form, such as 1000
						// or 1.5, which the matching parse method reads back.
						xmlSerializer.text(method.invoke(config) + "");
						xmlSerializer.endTag(null, label);

					} else if (returnType == Short.TYPE) {
						xmlSerializer.startTag(null, label);
						xmlSerializer.attribute(null, ATTR_TYPE_STRING, TYPE_SHORT);
						xmlSerializer.text(method.invoke(config) + "");
						xmlSerializer.endTag(null, label);

					} else if (returnType == Float.TYPE) {
						xmlSerializer.startTag(null, label);
						xmlSerializer.attribute(null, ATTR_TYPE_STRING, TYPE_FLOAT);
						xmlSerializer.text(method.invoke(config) + "");
						xmlSerializer.endTag(null, label);

					} else {
						Logger.shareInstance().writeLog(LOG_FILENAME, "saveParams method return type unknow :"+returnType);
					}

				} 

			}// for loop

		} catch (Exception e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME, "saveParams exception:" + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Read the typed child elements of the phone tag into the parameters object.
	 */
	private void loadParams(XmlPullParser xmlParser, T config)
			throws XmlPullParserException, IOException {
		if (config == null || xmlParser == null) {
			return;
		}
		// The parser must be positioned on the phone start tag; otherwise nothing is read.
		if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
			return;
		}
		String tag = xmlParser.getName();
		if (tag == null || !tag.equals(TAG_PHONE_STRING)) {
			return;
		}
		// Each start tag inside phone is treated as one parameter, and reading stops at the phone
		// end tag or the end of the document.
		int eventType = xmlParser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType != XmlPullParser.START_TAG) {

				if (eventType == XmlPullParser.END_TAG
						&& xmlParser.getName().equals(TAG_PHONE_STRING)) {
					return;
				}
				// read next
				eventType = xmlParser.next();
				continue;
			}

			// look for the param name
			String label = xmlParser.getName();
			// look for the param type
			String type = xmlParser
					.getAttributeValue(null, ATTR_TYPE_STRING);
			// look for the param value
			String value = xmlParser.nextText();

			// nextText leaves the parser on the parameter's end tag, so next() steps past it; a
			// parameter element with child elements makes nextText throw and aborts the parse.
			setParams(config, type, label, value);
			eventType = xmlParser.next();
		} // while

	}

	/**
	 * Call the matching XCP_set method with the parsed value.
	 *
	 * @param config Parameters object
	 * @param type value type
	 * @param label parameter name
	 * @param value parameter value text
	 */
	private void setParams(Object config, String type, String label, String value) {
		try {
			// XCP_set
			if (TYPE_INT.equals(type)) {
				// A bad number or a missing setter is only logged, and the field keeps the value
				// set by the no-argument constructor, e.g. text abc for a short fails parseShort.
				Integer param = Integer.parseInt(value);
				String methodName = PREFIX_METHOD_SET_STRING + label;
				// getMethod needs a setter taking exactly the primitive type, so one taking
				// Integer or long is not found; invoke unboxes the parsed value.
				config.getClass().getMethod(methodName, Integer.TYPE)
						.invoke(config, param);
				
			} else if (TYPE_SHORT.equals(type)){
				Short param = Short.parseShort(value);
				String methodName = PREFIX_METHOD_SET_STRING + label;
				config.getClass().getMethod(methodName, Short.TYPE)
						.invoke(config, param);
				
			} else if (TYPE_FLOAT.equals(type)){
				Float param = Float.parseFloat(value);
				String methodName = PREFIX_METHOD_SET_STRING + label;
				config.getClass().getMethod(methodName, Float.TYPE)
						.invoke(config, param);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILENAME, "setParams exception:" + e.getMessage());
		}
	}

}
