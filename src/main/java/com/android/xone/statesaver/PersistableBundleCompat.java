/*
 * A key-value bundle built on BaseBundleCompat that can be written to a Parcel, saved as XML or as
 * a binary file, and read back from each form. Saving to XML hands the map to XmlUtils.writeMapXml
 * with an XmlOtherTypesCallback. That callback sends nested bundles, Parcelables and Serializables
 * back to the static serialize helpers here, and on reading it sends their tags to the matching
 * restore helpers. Binary files are read and written through BundleBinaryFile. Accessors call
 * unparcel() before touching mMap, and writeToParcel wraps the write in reflective calls to
 * Parcel's file-descriptor permission methods.
 */
package com.android.xone.statesaver;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 *  Compatible con android.os.PersistableBundle
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
final public class PersistableBundleCompat extends BaseBundleCompat implements Cloneable, Parcelable {
	// The three tag names are the XML element names that XmlOtherTypesCallback compares against
	// when reading, so renaming one stops existing files from being read back.
	static final java.lang.String TAG_PERSISTABLEMAP 			= "pbundle_as_map";
	private static final java.lang.String ATTR_NAME 			= "name";
	private static final java.lang.String ATTR_CLASSNAME 		= "classname";
	static final java.lang.String TAG_PARCELABLE 				= "parcelable_object";
	static final java.lang.String TAG_SERIALIZABLE 				= "serializable_object";
	// Reflective handles to hidden Parcel methods, looked up on first use and then shared by every
	// instance.
	private static Method mParcelablePushAllowFds;
	private static Method mParcelableRestoreAllowFds;
	
	// toString compares mParcelledData against this sentinel by identity, not by content.
	private static final Parcel EMPTY_PARCEL = BaseBundleCompat.EMPTY_PARCEL;
	
	public PersistableBundleCompat() {}

	public PersistableBundleCompat(int nCapacity) {
		super(nCapacity);
	}

	public PersistableBundleCompat(PersistableBundleCompat bundle) {
		super(bundle);
	}

	// Copies every entry with putAll, then walks the keys again. A nested Map value is replaced
	// under the same key by a recursively built bundle. Any other value must be null or one of the
	// listed types, otherwise IllegalArgumentException is thrown. For example, {"a": {"b": 1}}
	// ends with "a" mapped to a bundle holding "b"=1.
	private PersistableBundleCompat(Map<String, ?> map) {
		putAll(map);
		Iterator iterator = map.keySet().iterator();
		// The loop only exits through the return once the iterator is exhausted.
		do {
			if (!iterator.hasNext()) {
				return;
			}
			Object key = iterator.next();
			Object value = map.get(key);
			if (value instanceof Map) {
				putPersistableBundleCompat((String) key, new PersistableBundleCompat((Map) value));
			}
			else if (!(value instanceof Integer) && !(value instanceof Long) && !(value instanceof Double) && !(value instanceof String) && !(value instanceof int[]) && !(value instanceof long[]) && !(value instanceof double[]) && !(value instanceof String[]) && !(value instanceof PersistableBundleCompat) && value != null && !(value instanceof Boolean) && !(value instanceof boolean[]) && !(value instanceof Parcelable)) {
				throw new IllegalArgumentException((new StringBuilder()).append("Bad value in PersistableBundleCompat key=")
						.append(key).append(" value=").append(value).toString());
			}
		} while (true);
	}

	// Reads the length prefix first; a negative length yields null instead of a bundle, and
	// otherwise the rest is handed to the base constructor with that length.
	public static PersistableBundleCompat parcelToPersistableBundleCompat(Parcel parcel) {
		int nLength = parcel.readInt();
		if (nLength < 0) {
			return null;
		}
		else {
			return new PersistableBundleCompat(parcel, nLength);
		}
	}

	public PersistableBundleCompat(Parcel parcel, int nLength) {
		super(parcel, nLength);
	}

	// The result of super.clone() is discarded; the copy returned comes from the copy constructor.
	public Object clone()
			throws CloneNotSupportedException {
		super.clone();
		return new PersistableBundleCompat(this);
	}

	public void putPersistableBundleCompat(String sKey, PersistableBundleCompat bundle) {
		unparcel();
		mMap.put(sKey, bundle);
	}

	// Returns null both for a missing key and for a value of another type; a wrong type is
	// reported through typeWarning under the label "Bundle" rather than thrown.
	public PersistableBundleCompat getPersistableBundleCompat(String sKey) {
		unparcel();
		Object value = mMap.get(sKey);
		if (value == null) {
			return null;
		}
		PersistableBundleCompat bundle;
		try {
			bundle = (PersistableBundleCompat) value;
		}
		catch (ClassCastException e) {
			typeWarning(sKey, value, "Bundle", e);
			return null;
		}
		return bundle;
	}

    // Wraps the nested bundle's own map XML in a pbundle_as_map element named after its key;
    // restoreFromXml reads it back.
    static void serializePersistableBundleCompat(XmlSerializer serializer, PersistableBundleCompat pbc, String name)
            throws IOException, XmlPullParserException {
        serializer.startTag(null, TAG_PERSISTABLEMAP);
        serializer.attribute(null, ATTR_NAME, name);
        pbc.saveToXml(serializer);
        serializer.endTag(null, TAG_PERSISTABLEMAP);
    }    
    
    // Stores the object's parcel bytes as unwrapped Base64 text. restoreParcelableFromXml reads
    // the class name by attribute index 1, so name must stay the first attribute written and
    // classname the second.
    static void serializeParcelable(XmlSerializer serializer, Parcelable parcelable, String name)
            throws IOException {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        String strData = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        serializer.startTag(null, TAG_PARCELABLE);
        serializer.attribute(null, ATTR_NAME, name);
        serializer.attribute(null, ATTR_CLASSNAME, parcelable.getClass().getName());
        serializer.text(strData);
    	serializer.endTag(null, TAG_PARCELABLE);      
    }
    
    // Uses Java serialization into a byte array, closing the streams before encoding. No class
    // name attribute is written, because ObjectInputStream reads the class from the bytes
    // themselves.
    static void serializeSerializable(XmlSerializer serializer, Serializable obj, String name)
            throws IOException {
    	
    	ByteArrayOutputStream bos = null;
    	ObjectOutputStream out = null;
    	byte[] arrayBytes = null;
    	try {
    	  bos = new ByteArrayOutputStream();
    	  out = new ObjectOutputStream(bos);
    	  out.writeObject(obj);
    	  arrayBytes = bos.toByteArray();
    	} finally {
    		Utils.closeSafely(out, bos);
    	}
    	
        String strData = Base64.encodeToString(arrayBytes, Base64.NO_WRAP);
        serializer.startTag(null, TAG_SERIALIZABLE);
        serializer.attribute(null, ATTR_NAME, name);
        serializer.text(strData);
    	serializer.endTag(null, TAG_SERIALIZABLE);      
    }    

    // unparcel() runs first so that BundleBinaryFile sees the map; the version is passed through
    // unchanged to BundleBinaryFile.
    public void saveToBinaryFile(File file, int version) throws IOException {
    	unparcel();
    	new BundleBinaryFile(file, version).write(this); 	
    }
    
    // writeMapXml handles the types it knows itself and calls the callback for all others.
    public void saveToXml(XmlSerializer serializer)
        	throws IOException, XmlPullParserException {
       unparcel();
       XmlUtils.writeMapXml(mMap, serializer, new XmlOtherTypesCallback());
    }

	// UTF-8 matches the encoding restoreFromXmlFile gives its parser. The serializer is flushed
	// inside the try so buffered output reaches the stream before it is closed.
	public void saveToXml(File file) throws IOException, XmlPullParserException {
		
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			FastXmlSerializer serializer = new FastXmlSerializer(); 
			serializer.setOutput(stream, "UTF-8");
			saveToXml(serializer);
			serializer.flush();   
		} finally {
			Utils.closeSafely(stream);
		}
	}
	
	// Rethrows every checked failure of restoreFromBinaryFile as a RuntimeException, for callers
	// that cannot declare them.
	public static PersistableBundleCompat restoreFromBinaryFileUnsafe(File file, int version) {
		try {
			return restoreFromBinaryFile(file, version);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
    // File descriptors are disallowed while this bundle is written. The previous setting is
    // restored in finally, even if writing throws.
    public void writeToParcel(Parcel parcel, int flags) {
        boolean oldAllowFds = invokePushAllowFds(parcel, false);       
        try {
            writeToParcelInner(parcel, flags);
        } finally {
            invokeRestoreAllowFds(parcel, oldAllowFds);
        }
    }
    
	// Every reflective failure becomes a RuntimeException, so where Parcel lacks pushAllowFds each
	// writeToParcel call throws.
	private static boolean invokePushAllowFds(Parcel parcel, boolean allowFds) {
		try {
			if (mParcelablePushAllowFds == null) {
				mParcelablePushAllowFds = Parcel.class.getDeclaredMethod("pushAllowFds", boolean.class);
				mParcelablePushAllowFds.setAccessible(true);
			}
			// The value returned is the parcel's previous setting, which writeToParcel later
			// passes to restoreAllowFds.
			return (boolean) mParcelablePushAllowFds.invoke(parcel, allowFds);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	
	private static boolean invokeRestoreAllowFds(Parcel parcel, boolean allowFds) {
		try {
			if (mParcelableRestoreAllowFds == null) {
				mParcelableRestoreAllowFds = Parcel.class.getDeclaredMethod("restoreAllowFds", boolean.class);
				mParcelableRestoreAllowFds.setAccessible(true);
			}
			// Parcel.restoreAllowFds returns nothing, so the value restored is answered
			mParcelableRestoreAllowFds.invoke(parcel, allowFds);
			return allowFds;
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
    
    public static PersistableBundleCompat restoreFromBinaryFile(File file, int version) 
    		throws IOException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
    	return new BundleBinaryFile(file, version).read();
    }
    
    // The stream is closed only after restoreFromXml has returned, so the whole bundle is parsed
    // while the file is open.
    public static PersistableBundleCompat restoreFromXmlFile(File file) 
    		throws XmlPullParserException, IOException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
    	FileInputStream stream = null;
    	try {
    		stream = new FileInputStream(file);
    	
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		XmlPullParser parser = factory.newPullParser();
    		parser.setInput(stream, "UTF-8");
    		return restoreFromXml(parser);
    	} finally {
    		Utils.closeSafely(stream);
    	}
    }

	// Scans forward from the current element and stops at END_DOCUMENT or at the first END_TAG
	// whose depth is not below the starting depth, which is the element's own end tag. At the
	// first child start tag, the rest is read as a map ending at startTag. An element with no
	// children, such as an empty pbundle_as_map, yields an empty bundle.
	public static PersistableBundleCompat restoreFromXml(
			XmlPullParser parser) throws IOException, XmlPullParserException,
			IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
	    final int outerDepth = parser.getDepth();
	    final String startTag = parser.getName();
	    // One-slot array handed to readThisMapXml; its content is not read here.
	    String[] tagName = new String[1];
	    int event;
	    while (((event=parser.next()) != XmlPullParser.END_DOCUMENT) && (event != XmlPullParser.END_TAG || parser.getDepth() < outerDepth)) {
	    	if (event != XmlPullParser.START_TAG) continue;
	    	// The map goes through the Map constructor, so nested maps become bundles and
	    	// unsupported value types throw.
	    	return new PersistableBundleCompat(XmlUtils.readThisMapXml(parser, startTag, tagName, new XmlOtherTypesCallback()));
	    }
	    return new PersistableBundleCompat();		
	}

	// At the first text event, the Base64 text is decoded and nextTag moves past the element. The
	// creator is looked up by class name, and the bytes are unmarshalled into a fresh Parcel. An
	// element with no text yields null.
	public static Parcelable restoreParcelableFromXml(
			XmlPullParser parser) throws IOException, XmlPullParserException,
			IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
	    final int outerDepth = parser.getDepth();
	    // The second attribute holds the class name of the parcelable
	    String className = parser.getAttributeValue(1);
	    int event;
	    while (((event=parser.next()) != XmlPullParser.END_DOCUMENT) && (event != XmlPullParser.END_TAG || parser.getDepth() < outerDepth)) {

	    	if (event != XmlPullParser.TEXT) continue;
	    	byte[] bytes = Base64.decode(parser.getText(), Base64.NO_WRAP);
	    	parser.nextTag();
	    	Parcelable.Creator creator =  ClassCache.getCachedCreator(className);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            // Rewinds to the start so the creator reads from the first unmarshalled byte.
            parcel.setDataPosition(0);
                        
            return (Parcelable) creator.createFromParcel(parcel);
	    }
	    return null;		
	}	

	// Same scan as restoreParcelableFromXml, but the decoded bytes are read back with
	// ObjectInputStream; no text yields null.
	public static Serializable restoreSerializableFromXml(
			XmlPullParser parser) throws IOException, XmlPullParserException, ClassNotFoundException {
		final int outerDepth = parser.getDepth();
	    int event;
	    while (((event=parser.next()) != XmlPullParser.END_DOCUMENT) && (event != XmlPullParser.END_TAG || parser.getDepth() < outerDepth)) {
			if (event != XmlPullParser.TEXT) continue;
			byte[] bytes = Base64.decode(parser.getText(), Base64.NO_WRAP);
			parser.nextTag();
			ByteArrayInputStream in = null;
			ObjectInputStream is = null;
			try {
				in = new ByteArrayInputStream(bytes);
				is = new ObjectInputStream(in);
				return (Serializable) is.readObject();
			} finally {
				Utils.closeSafely(is, in);
			}
	    }
	    return null;		

	}    
    
	// Describes a still-parcelled bundle by its parcel size, or by the EMPTY_PARCEL sentinel, and
	// otherwise prints the map.
	public synchronized String toString() {
        if (mParcelledData != null) {
            if (mParcelledData == EMPTY_PARCEL) {
                return "PersistableBundleCompat[EMPTY_PARCEL]";
            } else {
                return "PersistableBundleCompat[mParcelledData.dataSize=" +
                        mParcelledData.dataSize() + "]";
            }
        }
        return "PersistableBundleCompat[" + mMap.toString() + "]";
    }
	
    public int describeContents() {
        return 0;
    }

	// createFromParcel delegates to parcelToPersistableBundleCompat, so it reads the length prefix
	// and may return null.
	public static final Creator<PersistableBundleCompat> CREATOR = new Creator<PersistableBundleCompat>() {
		public PersistableBundleCompat createFromParcel(Parcel parcel) {
			return PersistableBundleCompat.parcelToPersistableBundleCompat(parcel);
		}

		public PersistableBundleCompat[] newArray(int size) {
			return new PersistableBundleCompat[size];
		}
	};	
}
