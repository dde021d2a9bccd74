/*
 * Holds fixed, read-only lists of lowercase event attribute names, grouped by the kind of element
 * they apply to, plus a merged list used to test whether an attribute name is an event. Each list
 * is built once by a static initialiser and returned directly, so every caller shares the same
 * unmodifiable instance. Two script source prefixes are also exposed as constants.
 */
package com.pelvera.android.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EventsList {
    public static final String JAVASCRIPT_START_TAG = "javascript:";
    public static final String VBSCRIPT_START_TAG = "vbscript:";

	private static final List<String> lstPropertyEvents = toList(
			"onclick", "onlongclick", "onlongpress", "onlongpressitem",
			"onselecteditem", "ontextchanged", "ontextlengthchanged",
			"onfocuschanged", "ontouch", "oneditoraction",
			"onconsolemessage", "onmapready", "onlocationchanged",
			"onlocationready", "onmapclicked", "onmaplongclicked",
			"onmapmovestarted", "onmapmoveended", "ondistancemeter",
			"onmarkerdragend", "onlineclicked", "ondismissitem",
			"onreorderitem", "onimagedetected", "oncameraopened",
			"oncameraclosed", "onresults");

	private static final List<String> lstFrameEvents = toList("onscroll",
			"onclick");

	private static final List<String> lstGroupEvents = toList("onswipe");

	private static final List<String> lstCollectionEvents = toList(
			"oncreateobject", "onbeforeedit", "onafteredit", "onresumeedit",
			"onback", "ondraweropened", "ondrawerclosed", "ondrawerslide",
			"ondrawerstatechanged");

	/**
	 * Must stay declared after the four lists it merges: static fields initialise in text order,
	 * so moving it up would pass null lists and addAll would throw. Duplicates are kept, so
	 * onclick appears twice.
	 */
	private static final List<String> lstAllEvents = toList(
			getPropertyEvents(), getFrameEvents(), getGroupEvents(),
			getCollectionEvents());

	public static List<String> getPropertyEvents() {
		return lstPropertyEvents;
	}

	public static List<String> getFrameEvents() {
		return lstFrameEvents;
	}

	public static List<String> getGroupEvents() {
		return lstGroupEvents;
	}

	public static List<String> getCollectionEvents() {
		return lstCollectionEvents;
	}

	public static List<String> getAllEvents() {
		return lstAllEvents;
	}

	/**
	 * Exact, case-sensitive match: onclick is found but onClick is not, and a null argument
	 * returns false.
	 */
	public static boolean isEventAttribute(final String sText) {
		return getAllEvents().contains(sText);
	}

	private static List<String> toList(final String... strElements) {
		if (strElements == null || strElements.length == 0)
			return Collections.unmodifiableList(new ArrayList<String>());
		// Arrays.asList wraps the given array, and the unmodifiable wrapper rejects add, remove
		// and set.
		return Collections.unmodifiableList(Arrays.asList(strElements));
	}

	@SafeVarargs
	private static List<String> toList(final List<String>... lstElements) {
		if (lstElements == null || lstElements.length == 0)
			return Collections.unmodifiableList(new ArrayList<String>());

		ArrayList<String> lstResult = new ArrayList<>();
		for (List<String> iElements : lstElements)
			lstResult.addAll(iElements);

		return Collections.unmodifiableList(lstResult);
	}
}
