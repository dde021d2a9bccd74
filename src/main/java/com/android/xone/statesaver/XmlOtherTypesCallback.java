/*
 * Connects XmlUtils map reading and writing to PersistableBundleCompat for values XmlUtils cannot
 * handle itself. On reading, the element tag chooses which restore helper parses the element. On
 * writing, the value's runtime type chooses the serialize helper. Anything unmatched raises
 * XmlPullParserException.
 */
package com.android.xone.statesaver;

import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlOtherTypesCallback implements ReadMapCallback, WriteMapCallback {

	/**
	 * The tags compared here are the constants the serialize helpers write, so each written form
	 * has a matching reader.
	 */
	@Override
	public Object readThisUnknownObjectXml(XmlPullParser parser, String tag)
			throws XmlPullParserException, IOException, IllegalAccessException,
			NoSuchFieldException, ClassNotFoundException {
		if (PersistableBundleCompat.TAG_PERSISTABLEMAP.equals(tag)) {
			return PersistableBundleCompat.restoreFromXml(parser);
		}
		if (PersistableBundleCompat.TAG_PARCELABLE.equals(tag)) {
			return PersistableBundleCompat.restoreParcelableFromXml(parser);
		}
		if (PersistableBundleCompat.TAG_SERIALIZABLE.equals(tag)) {
			return PersistableBundleCompat.restoreSerializableFromXml(parser);
		}
		throw new XmlPullParserException("No se pudo deserializar esta clase de objeto " + tag);
	}

	/**
	 * The order of the checks matters. A PersistableBundleCompat is also Parcelable, so it must be
	 * tested first to be written as nested XML rather than parcel bytes. A value that is both
	 * Parcelable and Serializable is written as a parcel.
	 */
	@Override
	public void writeUnknownObject(Object v, String name, XmlSerializer out)
			throws XmlPullParserException, IOException {
		if (v instanceof PersistableBundleCompat) {
			PersistableBundleCompat.serializePersistableBundleCompat(out, (PersistableBundleCompat) v, name);
		}
		else if (v instanceof Parcelable) {
			PersistableBundleCompat.serializeParcelable(out, (Parcelable)v, name);
		} 
		else if (v instanceof Serializable) {
			PersistableBundleCompat.serializeSerializable(out, (Serializable)v, name);
		} 
		else {
			throw new XmlPullParserException("No se pudo serializar esta clase de objeto: " + v);
		}
	}

}
