/*
 * A script-facing error object that holds a number, a description and the SQL text that failed.
 * Scripts reach it through Invoke, which matches names without regard to case. The three
 * properties are read or written through WrapNormalProperty, and clear resets every field.
 * GetTypeInfo answers from a static table keyed by the same lowercase names. An unknown name
 * raises an XoneGenericException with a message from a shared English message holder.
 */
package xone.runtime.core;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneError;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneError implements IRuntimeObject, IXoneError, IDisposable {

    private int m_nError;
    private String m_strError;
    private String m_strFailedSql;
    /**
     * Shared by every instance and fixed to the EN message set.
     */
    private static final XoneMessageHolder m_messages = new XoneMessageHolder("EN");
    private static final String TAG = "XoneError";




    @Override
    @ScriptAllowed
    public int getNumber() {
        return m_nError;
    }

    @ScriptAllowed
    public void setNumber(int nError) {
        m_nError = nError;
    }

    @Override
    @ScriptAllowed
    public String getDescription() {
        return m_strError;
    }

    @ScriptAllowed
    public void setDescription(String strError) {
        m_strError = strError;
    }

    @Override
    @ScriptAllowed
    public String getFailedSql() {
        return this.m_strFailedSql;
    }

    @ScriptAllowed
    public void setFailedSql(final String strFailedSql) {
        this.m_strFailedSql = strFailedSql;
    }

    /**
     * Resets all three fields. Scripts reach it through Invoke with clear or through clear().
     */
    @Override
    public void Clear() {
        setNumber(0);
        setDescription(null);
        setFailedSql(null);
    }

    @Override
    public Object GetPropertyManager(String name, Object[] params) {
        // Each call builds a new property manager bound to this object and to the type info for
        // name, which is null for a name not in the table.
        XoneVBSPropertyManager pPM = new XoneVBSPropertyManager(name, this, null, GetTypeInfo(name));
        pPM.setParameters(params);

        return pPM;
    }

    /**
     * Built once when the class loads. The keys are lowercase so that a lookup can start from any
     * casing, and a name missing from the table gives null.
     */
    private static final Hashtable<String, XoneVBSTypeInfoHolder> m_lstTypeInfoList = createTypeInfoData();

    private static Hashtable<String, XoneVBSTypeInfoHolder> createTypeInfoData(){

        Hashtable<String, XoneVBSTypeInfoHolder> lstTypeInfoList = new Hashtable<>();
        lstTypeInfoList.put("number", new XoneVBSTypeInfoHolder("Number", RuntimeTypeInfoType.RTTI_PROPERTY));
        lstTypeInfoList.put("description", new XoneVBSTypeInfoHolder("Description", RuntimeTypeInfoType.RTTI_PROPERTY));
        lstTypeInfoList.put("failedsql", new XoneVBSTypeInfoHolder("FailedSQL", RuntimeTypeInfoType.RTTI_PROPERTY));
        lstTypeInfoList.put("clear", new XoneVBSTypeInfoHolder("Clear", RuntimeTypeInfoType.RTTI_FUNCTION));
        return lstTypeInfoList;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String strMethodName) {
        // Locale.US keeps lowercasing independent of the device locale; under a Turkish locale,
        // "I" would lower to a dotless i and "FAILEDSQL" would no longer match.
        String strCompareName = strMethodName.toLowerCase(Locale.US);
        return m_lstTypeInfoList.get(strCompareName);
    }


    @Override
    public Object Invoke(String name, int wFlags, Object[] params) throws XoneGenericException {
        Object pRes = null;
        String strCompareName = name.toLowerCase(Locale.US);

		if( strCompareName.equals("number")
		    || strCompareName.equals("description") 
		    || strCompareName.equals("failedsql") ){
			pRes = WrapNormalProperty(strCompareName, wFlags, params);
		}
		else if( strCompareName.equals("clear") ){
    		Clear();
		}
		else{
		    // Error code -90101 marks an unknown member. The {0} placeholder is replaced by the
		    // name as the script wrote it.
		    String error_message = m_messages.GetMessage("SYS_MSG_XERR_UNKNOWNMETHOD", "Undefined method/function/property '{0}'").replace("{0}", name);
		    throw new XoneGenericException(-90101, error_message);
		}


        return pRes;
    }

    /**
     * Throws -92119 unless exactly nMaxAllowed parameters are passed. It reads aParams.length, so
     * CheckNullParameters has to run before it.
     */
    private void CheckIncorrectParamCount(String strName, Object[] aParams, int nMaxAllowed) throws XoneGenericException {
        if (aParams.length != nMaxAllowed) {
            String error_message = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", strName);
            throw new XoneGenericException(-90000 - 2119, error_message);
        }
    }

    /**
     * Throws -92113 when no parameter array is passed at all.
     */
    private void CheckNullParameters(String strName, Object[] aParams) throws XoneGenericException {
        if (aParams == null) {
            String error_message = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", strName);
            throw new XoneGenericException(-90000 - 2113, error_message);
        }
    }

    /**
     * Any flag value other than 1 or 2 does nothing and returns null. An assignment also returns
     * null.
     */
    private Object WrapNormalProperty(String name, int wFlags, Object[] params) throws XoneGenericException {
        Object pRes = null;

        //1: asignar la propiedad, 2: leer la propiedad
        switch (wFlags) {
            case 2: {
                    if (name.equals("number")) {
                        // The number is returned boxed as a Long rather than an Integer.
                        pRes = new Long((long) this.getNumber());
                    } else if (name.equals("description")) {
                        pRes = this.getDescription();
                    } else if (name.equals("failedsql")) {
                        pRes = this.getFailedSql();
                    }
                
            }
            break;
            case 1: {
                // The null check must come before the count check, which reads params.length.
                CheckNullParameters(name, params);

                CheckIncorrectParamCount(name, params, 1);
                switch (name) {
                    case "number": {
                        // Script values are converted with SafeToInt or SafeToString before they
                        // are stored.
                        this.setNumber(NumberUtils.SafeToInt(params[0]));
                    }
                    break;
                    case "description": {
                        this.setDescription(StringUtils.SafeToString(params[0]));
                    }
                    break;
					case "failedsql": {
						this.setFailedSql(StringUtils.SafeToString(params[0]));
					}
					break;
					default: break;
                }
            }
            break;
            default: {
            }

        }

        return pRes;
    }


    @ScriptAllowed
    public void clear() {
        Clear();
    }

    @Override
    public String getName() {
        return "XoneError";
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public boolean dispose() {
        // Drops the two strings but keeps the error number, and always reports success.
        this.setDescription(null);
        this.setFailedSql(null);

        return true;
    }
}
