/*
 * Holds the identity of a styled property: its name, type, frame, owning application name and
 * path, and a mask. The final fields are filled once by one of several constructors. Depending on
 * the constructor, the values come from another instance, from plain arguments, or from an
 * IXoneObject or IXoneCollection. The static Safe* helpers wrap lookups on those sources and
 * return an empty string instead of failing when the source is null or the call throws. Subclasses
 * use these helpers when reading optional attributes.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

public abstract class XoneCSSBaseObject implements IXoneCSSBaseObject {
    /**
     * All six fields are final, so each constructor branch below must assign every one of them
     * exactly once.
     */
    public final String PropName;
    public final String PropType;
    public final String PropFrame;

    public final String AppName;
    public final String ExecutionPath;
    public final int Mask;

    @Override
    public String getPropName() {
        return PropName;
    }

    @Override
    public String getPropFrame() {
        return PropFrame;
    }

    @Override
    public String getPropType() {
        return PropType;
    }


    /**
     * Copies all six fields from another instance, which must be non-null.
     */
    public XoneCSSBaseObject(XoneCSSBaseObject from){

        PropName = from.PropName;
        PropType = from.PropType;
        PropFrame = from.PropFrame;
        AppName = from.AppName;
        ExecutionPath = from.ExecutionPath;
        Mask = from.Mask;

    }

    /**
     * Builds from plain values without any data source, so the application name and execution path
     * stay null.
     */
    public XoneCSSBaseObject(String propName, String propFrame, String type, int mask) {

        PropName = propName;
        PropType = type;
        PropFrame = propFrame;

        AppName = null;
        ExecutionPath = null;

        Mask = mask;

    }

    /**
     * With a source object, an empty property name is rejected and the type is read from the
     * property's "type" attribute, and lookup exceptions propagate. With no object, the given name
     * and frame are kept and the type is null.
     */
    public XoneCSSBaseObject(IXoneObject obj, String propName, String propFrame) throws Exception {

        if (obj != null) {

            if (TextUtils.isEmpty(propName))
                throw new IllegalArgumentException("Property name cannot be null when creating a CSS object");

            PropName = propName;

            PropType = obj.FieldPropertyValue(propName, "type");
            PropFrame = propFrame;

            AppName = null;
            ExecutionPath = null;

            Mask = 0;

        } else {

            PropName = propName;

            PropType = null;
            PropFrame = propFrame;

            AppName = null;
            ExecutionPath = null;

            Mask = 0;

        }

    }

    /**
     * Reads the frame with a "grid-" prefix when mask is 2 and with no prefix otherwise. The
     * application name and path come from the object's owner app. A null object leaves every
     * string null and Mask 0, discarding the given name.
     */
    public XoneCSSBaseObject(IXoneObject obj, String propName, int mask) throws Exception {

        if (obj != null) {

            if (TextUtils.isEmpty(propName))
                throw new IllegalArgumentException("Property name cannot be null when creating a CSS object");

            // Mask 2 means a grid column
            String prefix = mask == 2 ? "grid-" : "";

            PropName = propName;
            PropType = obj.FieldPropertyValue(propName, "type");
            PropFrame = XoneCSS.getPropertyWithPrefix(obj, propName, "frame", prefix);

            AppName = obj.getOwnerApp().getApplicationName();
            ExecutionPath = obj.getOwnerApp().getAppPath();

            Mask = 0;

        } else {

            PropName = null;
            PropType = null;
            PropFrame = null;

            AppName = null;
            ExecutionPath = null;

            Mask = 0;
        }

    }

    /**
     * Same steps as the object constructor, but reading the type, frame and owner app from a
     * collection.
     */
    public XoneCSSBaseObject(IXoneCollection coll, String propName, int mask) throws Exception {

        if (coll != null) {

            if (TextUtils.isEmpty(propName))
                throw new IllegalArgumentException("Property name cannot be null when creating a CSS object");

            // Mask 2 means a grid column
            String prefix = mask == 2 ? "grid-" : "";

            PropName = propName;
            PropType = coll.FieldPropertyValue(propName, "type");
            PropFrame = XoneCSS.getPropertyWithPrefix(coll, propName, "frame", prefix);

            AppName = coll.getOwnerApp().getApplicationName();
            ExecutionPath = coll.getOwnerApp().getAppPath();

            Mask = 0;

        } else {

            PropName = null;
            PropType = null;
            PropFrame = null;

            AppName = null;
            ExecutionPath = null;

            Mask = 0;
        }
    }

    /**
     * Returns "" when the collection is null or the title lookup throws. The exception's stack
     * trace is printed, and the caller cannot tell a failure from an empty title.
     */
    public static String SafePropertyTitle(IXoneCollection collection, String attrName) {

        if (collection == null)
            return "";

        try {
            return collection.PropertyTitle(attrName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String SafePropertyTitle(IXoneObject obj, String attrName) {

        if (obj == null)
            return "";

        try {
            return obj.PropertyTitle(attrName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the collection's value for that attribute of the property, or "" on a null
     * collection or any exception.
     */
    public static String SafeFieldPropertyValue(IXoneCollection collection, String attrName, String fieldName) {
        if (collection == null)
            return "";

        try {
            return collection.FieldPropertyValue(attrName, fieldName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same fallback rule, passing asTranslated through to the collection lookup.
     */
    public static String SafeFieldPropertyValue(IXoneCollection collection, String attrName, String fieldName, boolean asTranslated) {
        if (collection == null)
            return "";

        try {
            return collection.FieldPropertyValue(attrName, fieldName, asTranslated);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Object counterpart: "" when obj is null or the lookup throws; otherwise the lookup's own
     * result is returned unchanged.
     */
    public static String SafeFieldPropertyValue(IXoneObject obj, String name, String attrName) {
        if (obj == null)
            return "";

        try {
            return obj.FieldPropertyValue(name, attrName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Passes asTranslated through to the object lookup under the same "" fallback.
     */
    public static String SafeFieldPropertyValue(IXoneObject obj, String name, String attrName, boolean asTranslated) {
        if (obj == null)
            return "";

        try {
            return obj.FieldPropertyValue(name, attrName, asTranslated);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Reads a raw string field from the object, falling back to "" on null or on an exception.
     */
    public static String SafeGetRawStringField(IXoneObject obj, String name) {
        if (obj == null)
            return "";

        try {
            return obj.GetRawStringField(name);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

}
