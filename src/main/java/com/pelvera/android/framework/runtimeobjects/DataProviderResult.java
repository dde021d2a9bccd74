/*
 * Builds a one-row result for a data provider from script code. Scripts add column name and value
 * pairs through methods exposed on this function object, and toCursor turns the collected pairs
 * into a cursor with a single row. It can also report the package of the calling app. The
 * script-allowed methods are found once per class by reflection and bound as properties on each
 * new instance.
 */
package com.pelvera.android.framework.runtimeobjects;

import android.database.MatrixCursor;
import android.os.Binder;
import android.os.Build;

import com.pelvera.android.framework.providers.DataProvider;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;

@ScriptAllowed
public class DataProviderResult extends BaseFunction {

    private final static ArrayList<Method> lstScriptAllowedMethods;

    static {
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(
                DataProviderResult.class,
                ScriptAllowed.class);
    }

    private final DataProvider dataProvider;
    /**
     * Parallel lists: index i of the names matches index i of the values, and add keeps them the
     * same length. Repeated column names are not rejected.
     */
    private final ArrayList<String> lstAllColumnNames = new ArrayList<>();
    private final ArrayList<Object> lstAllColumnValues = new ArrayList<>();

    public DataProviderResult(final DataProvider dataProvider) {
        this.dataProvider = dataProvider;
        addJavascriptFunctions();
    }

    /**
     * Each method is bound under its own name through a wrapper, so a script call on that name
     * invokes it on this instance.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }
        for (final Method method : lstScriptAllowedMethods) {

            ScriptableObject.putProperty(this,
                    method.getName(),
                    new BaseFunctionJavaMethodWrapper(this, method));
        }
    }

    @ScriptAllowed
    public DataProviderResult add(final String columnName, final Object value) {
        lstAllColumnNames.add(columnName);
        lstAllColumnValues.add(value);
        return this;
    }

    @ScriptAllowed
    public String getCallingPackageName() {
        // On KitKat and later the provider's own calling package is used, with null turned into an
        // empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String callingPackage = dataProvider.getCallingPackage();
            if (callingPackage == null) {
                return "";
            }
            return callingPackage;
        }

        // On older versions the Binder caller's uid is mapped to its packages and the first one is
        // used; no package gives an empty string.
        final int callingUid = Binder.getCallingUid();
        final String[] packagesForUid = xoneApp.get()
                .getPackageManager()
                .getPackagesForUid(callingUid);

        if (packagesForUid == null || packagesForUid.length <= 0) {
            return "";
        }

        final String packageName = packagesForUid[0];

        if (packageName == null) {
            return "";
        }

        return packageName;
    }

    public MatrixCursor toCursor() {
        // Capacity 1 because exactly one row is added. With no add calls the cursor has no columns
        // and one empty row.
        final MatrixCursor result =
                new MatrixCursor(lstAllColumnNames.toArray(new String[0]), 1);
        result.addRow(lstAllColumnValues.toArray(new Object[0]));
        return result;
    }
}
