/*
 * Binds script handlers for the events configured on a collection or on one of its frames, groups
 * or properties. addEvents picks the event names for the object type and reads each event's script
 * text from the matching place. It then binds that text as JavaScript or VBScript, to the
 * collection for "coll" and to the given object otherwise.
 */
package com.pelvera.android.script.events;

import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.Collection;
import java.util.Iterator;

public class EventsManager {

	public static void addEvents(final IXoneAndroidApp app, final IXoneObject objectToBind, final IXoneCollection collection,
			final String objectType, final String objectId) throws Exception {
		if (collection == null || objectToBind == null)
			return;

		Collection<String> coll;

		// objectType must not be null, because it is dereferenced here after only the collection
		// and object have been checked.
		if (objectType.equals("coll")) {
			coll = collection.getOwnAttrsEvents();
		} else
			coll = collection.getAttrsEvents(objectType, objectId);

		if (coll == null || coll.size() == 0)
			return;

		String sCurr;
		String sFullScript;
		IBindable bindObject;

		for (final Iterator<String> li = coll.iterator(); li.hasNext();) {
			sCurr = li.next();
			if (objectType.equals("coll"))
				bindObject = collection;
			else
				bindObject = objectToBind;

			final int n;

			switch (objectType) {
			case "prop":
				n = 3;
				break;
			case "group":
				n = 1;
				break;
			case "frame":
				n = 0;
				break;
			case "coll":
				n = 2;
				break;
			default:
				n = -1;
			}

			// Any objectType other than the four known ones falls through to the property lookup,
			// the same as "prop".
			switch (n) {
			case 0: // "frame":
				sFullScript = objectToBind.NodePropertyValue(objectType, objectId, sCurr);
				break;

			case 1: // "group":
				sFullScript = collection.GroupPropertyValue(objectId, sCurr);
				break;

			case 2: // "coll":
				sFullScript = collection.CollPropertyValue(sCurr);
				break;

			case 3: // "prop":
			default:
				sFullScript = objectToBind.FieldPropertyValue(objectId, sCurr);
				break;
			}

			// The lookup must return non-null text. Surrounding spaces are trimmed first, so "
			// javascript:f()" still matches its prefix.
			sFullScript = sFullScript.trim();
			// A prefix picks the language and is cut off: "javascript:" is 11 characters and
			// "vbscript:" is 9, so "vbscript:MsgBox 1" binds "MsgBox 1". Without a prefix, the
			// app's default language decides, compared ignoring case, and any other default
			// throws.
			if (sFullScript.startsWith("javascript:")) {
				sFullScript = sFullScript.substring(11);
				bindObject.bind(true, objectId, sCurr, sFullScript);
			} else if (sFullScript.startsWith("vbscript:")) {
				sFullScript = sFullScript.substring(9);
				bindObject.bindVbscript(true, objectId, sCurr, sFullScript);
			} else {
				final String sCurrLang = app.appData().getDefaultScriptLanguage();

				if (sCurrLang.compareToIgnoreCase("javascript") == 0) {
					bindObject.bind(true, objectId, sCurr, sFullScript);
				} else if (sCurrLang.compareToIgnoreCase("vbscript") == 0) {
					bindObject.bindVbscript(true, objectId, sCurr, sFullScript);
				} else
					throw new IllegalArgumentException("Unknown script language for event " + sCurr + " in property " + objectId);
			}

		}
	}

}
