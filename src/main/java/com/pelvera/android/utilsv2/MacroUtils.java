/*
 * Reads macro definitions for a field and applies them to a collection. createMacrosArray follows
 * the field's contents property to the matching contents node and splits that node's macros
 * attribute on semicolons. evaluateMacros then parses each name(value) entry with getMacroName and
 * getMacroValue and stores it through setMacro.
 */
package com.pelvera.android.utilsv2;

import android.text.TextUtils;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

@SuppressWarnings("SameParameterValue")
public class MacroUtils {
    /**
     * Returns null for null arguments, a missing collection or node, an empty contents or macros
     * value, or any exception. For macros "a(1);b" it returns ["a(1)", "b"].
     */
    public static String[] createMacrosArray(IXoneObject oObject, String sFieldName) {
        if (oObject == null || sFieldName == null)
            return null;

        try {
            IXoneCollection oCollection = oObject.getOwnerCollection();
            if (oCollection == null)
                return null;

            final String sContents = oObject.FieldPropertyValue(sFieldName, "contents");
            if (TextUtils.isEmpty(sContents))
                return null;

            IXmlNode oContentsNode = oCollection.GetNode("contents", "name", sContents);
            if (oContentsNode == null)
                return null;

            String sMacros = oContentsNode.getAttrValue("macros");
            if (TextUtils.isEmpty(sMacros))
                return null;

            return sMacros.split(";");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getMacroValue(String sMacro) {
        try {
            int nStartPosition = sMacro.indexOf("(");
            if (nStartPosition < 0)
                return null;

            // Uses the last ')' so nested parentheses stay in the value: "f(g(1))" gives "g(1)".
            // When there is no ')', the rest of the string is taken.
            int nEndPosition = sMacro.lastIndexOf(")");
            if (nEndPosition < 0)
                nEndPosition = sMacro.length();

            // Steps past '(' and rejects an empty value, so "f()" and "f(" both give null.
            if (++nStartPosition >= nEndPosition)
                return null;

            return sMacro.substring(nStartPosition, nEndPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getMacroName(String sMacro) {
        try {
            if (TextUtils.isEmpty(sMacro))
                return null;

            // The name is everything before the first '(', or the whole entry when there is none.
            // "(x)" yields an empty but non-null name.
            int nEndPosition = sMacro.indexOf("(");
            if (nEndPosition < 0) {
                return sMacro;
            } else if (nEndPosition >= sMacro.length())
                return null;

            return sMacro.substring(0, nEndPosition);
        } catch (Exception e) {
            return null;
        }
    }

    public static void evaluateMacros(IXoneObject oObject, IXoneCollection oCollection, String[] macros) throws Exception {
        if (macros == null)
            return;

        if (macros.length <= 0)
            return;

        for (String sMacro : macros) {
            final String sMacroName = getMacroName(sMacro);
            final String rawMacroValue = getMacroValue(sMacro);
            final String sMacroValue;

            // A value is passed through PrepareSqlString before it is stored, and a bare name
            // stores null. An entry with no name, such as an empty string, is skipped.
            if (sMacroName != null && rawMacroValue != null)
                sMacroValue = oObject.PrepareSqlString(rawMacroValue);
            else if (sMacroName != null)
                sMacroValue = null;
            else
                continue;

            oCollection.setMacro(sMacroName, sMacroValue);
        }
    }
}
