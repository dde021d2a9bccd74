package xone.runtime.core;

import java.util.Locale;

import xone.utils.StringUtils;

/**
 * Turns the "progid" of a collection mapping (the object class name of the desktop runtime,
 * e.g. "GSSEmpresa.CEmpresa") into the name of the runtime class that holds its objects.
 */
public final class XoneProgIdToClassNameXlator {
    private XoneProgIdToClassNameXlator() {
    }

    /**
     * Company classes give XoneCompany, user classes XoneUser, anything else XoneDataObject.
     */
    public static String ProgIdToClassName(String strProgId) {
        if (StringUtils.IsEmptyString(strProgId))
            return "XoneDataObject";
        String strLower = strProgId.toLowerCase(Locale.US);
        if (strLower.contains("empresa") || strLower.contains("company"))
            return "XoneCompany";
        if (strLower.contains("usuario") || strLower.contains("user"))
            return "XoneUser";
        return "XoneDataObject";
    }
}
