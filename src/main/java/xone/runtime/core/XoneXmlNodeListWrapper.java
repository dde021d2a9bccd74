/*
 * Presents a list of XML nodes to scripts as the "XmlNodeList" object, offering a node count and
 * indexed access. Calls come either through Invoke, which matches lowercased names to count,
 * getCount or get, or directly through the @ScriptAllowed methods. Both paths read the wrapped
 * IXmlNodeList. Each element returned by get is wrapped in a new XoneXmlObjectWrapper, so scripts
 * work with the nodes through that class. Type info is built once in a static table shared by
 * every instance.
 */
package xone.runtime.core;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;

/**
 * XML node list object exposed to scripts.
 */
@ScriptAllowed
public class XoneXmlNodeListWrapper implements IRuntimeObject
{
    //region Private fields
    private final IScriptRuntime	scriptRuntime;
    /**
     * Never null, because the constructor rejects a null list; count and get therefore call it
     * without further checks.
     */
    private final IXmlNodeList	    wrappedNodeList;

    /** Hash table with type infos */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    //endregion

    //region Constructors
    public XoneXmlNodeListWrapper(IScriptRuntime pRuntime, IXmlNodeList pList)
    {
        if (pList == null) {
            throw new NullPointerException("Node list parameter cannot be null");
        }

        scriptRuntime = pRuntime;
        wrappedNodeList = pList;
    }
    //endregion

    //region Private methods
    /**
     * Creates type information data.
     * @return Hash table with type info data.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
    {
        Hashtable<String, IRuntimeTypeInfo> vParams = new Hashtable<>();

        // Count and GetCount share one holder, so both names report the same function description.
        XoneVBSTypeInfoHolder vPut = new XoneVBSTypeInfoHolder("Count", RuntimeTypeInfoType.RTTI_FUNCTION);
        vParams.put("count", vPut);
        vParams.put("getcount", vPut);

        vPut = new XoneVBSTypeInfoHolder("Get",RuntimeTypeInfoType.RTTI_FUNCTION);
        vPut.AddParam("index", 6, false);
        vParams.put("get",vPut);

        return vParams;
    }
    //endregion

    //region Overrides

    @Override public IRuntimeScope getScope() {return scriptRuntime.getCurrentScope();}

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String pName) {
        // Lookup uses the lowercased name against the static table. A name that is not in the
        // table, such as "item", returns null.
        final String vLowerMethod = pName.toLowerCase();
        IRuntimeTypeInfo vReturn = null;

        if (lstTypeInfoList.containsKey(vLowerMethod))
            vReturn = lstTypeInfoList.get(vLowerMethod);

        return vReturn;
    }

    @Override
    public Object GetPropertyManager(String pMethod, Object[] pParams) throws XoneScriptException
    {
        final XoneVBSPropertyManager vReturn = new XoneVBSPropertyManager(pMethod, this, scriptRuntime, GetTypeInfo(pMethod));

        vReturn.setParameters(pParams);
        return vReturn;
    }

    @Override
    public Object Invoke(String pMethodName, int pFlags, Object[] pArguments) throws Exception
    {
        Object vReturn = null;
        String vLowerCase = pMethodName.toLowerCase(Locale.US);

        // A name not listed here leaves vReturn null, so an unknown member returns null rather
        // than throwing.
        switch (vLowerCase)
        {
            case "count":
            case "getcount":
            {
                vReturn = getCount();
                break;
            }
            case "get": {
                vReturn = get(pArguments);
                break;
            }
            default:
                break;
        }

        return vReturn;
    }

    /**
     * Retrieves string representation of the current XML node list object. It is used when cast to string operator
     * is applied to the node list object.
     *
     * @return String representation of the node list object.
     */
    @Override
    public String toString()
    {
        final StringBuilder vReturn = new StringBuilder();

        if (wrappedNodeList == null) {
            vReturn.append("Empty XML node list object");
        }
        else {
            vReturn.append("XML node list object.\nNode count: ");
            vReturn.append(wrappedNodeList.count());
        }

        return vReturn.toString();
    }
    //endregion

    //region Script implementation
    @ScriptAllowed
    public int count()
    {
        // Delegates to getCount, so both script names give the same value.
        return getCount();
    }

    @ScriptAllowed
    public int getCount()
    {
        return wrappedNodeList.count();
    }

    @ScriptAllowed
    public XoneXmlObjectWrapper get(Object... pArguments) throws Exception
    {
        final String 	vFunctionName = "Get";
        XoneXmlObjectWrapper vReturn;
        IXmlNode vNode;

        Utils.CheckNullParameters(vFunctionName, pArguments);
        Utils.CheckIncorrectParamCount(vFunctionName, pArguments, 1);

        // -1 is the fallback when the argument cannot be converted, so it doubles as the failure
        // marker, and an explicit index of -1 is rejected the same way. Any other value, including
        // other negative numbers, is passed to the list without a check here.
        int vIndex = NumberUtils.SafeToInt(pArguments[0], -1);

        if (vIndex == -1)
            throw new Exception(vFunctionName + "(): Invalid index");

        // A new wrapper is built on each call, so calling Get(0) twice returns two distinct
        // wrapper objects.
        vNode = wrappedNodeList.get(vIndex);
        vReturn = new XoneXmlObjectWrapper(scriptRuntime, vNode);

        return vReturn;
    }
    //endregion

    @Override
    public String getDefaultMethod()
    {
        return "";
    }

    @Override
    public String getName() {
        return "XmlNodeList";
    }
}
