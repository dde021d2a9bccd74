/*
 * Exposes a single XML node to scripts as the "XmlNode" object, with attribute access, child
 * insertion and removal, node lookup and cloning. Script calls reach the node either through
 * Invoke, which dispatches on the lowercased member name and throws for unknown names, or directly
 * through the @ScriptAllowed methods. Each method validates its arguments, converts them to
 * strings or unwraps node arguments, then calls the wrapped IXmlNode. Nodes that are found or
 * cloned come back in new wrappers, and multi-node lookups return an XoneXmlNodeListWrapper.
 * getInnerNode lets other wrappers and XoneXmlDocWrapper reach the underlying node.
 */
package xone.runtime.core;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.xml.XmlNode;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * XML object supporting basic operations, exposed to scripts.
 */
@ScriptAllowed
public class XoneXmlObjectWrapper implements IRuntimeObject
{
    //region Private fields
    private final IScriptRuntime    scriptRuntime;
    /**
     * The constructor does not check this node, so it may be null; in that case toString reports
     * an empty object.
     */
    private final IXmlNode          xmlNode;

    /** Hash table with type infos */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    //endregion

    //region Constructors
    /**
     * Creates XML object wrapping specified XML node.
     * @param pRuntime Script runtime.
     * @param pNode XML node instance.
     */
    public XoneXmlObjectWrapper(IScriptRuntime pRuntime, IXmlNode pNode)
    {
        scriptRuntime = pRuntime;
        xmlNode = pNode;
    }
    //endregion

    //region Private methods
    /**
     * Creates type information data.
     * @return Hash table with type info data.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
    {
        // Built once for the static table shared by all instances, with keys lowercased to match
        // GetTypeInfo. InsertBeforeChild, InsertAfterChild and RemoveChild are dispatched by
        // Invoke but have no entry here, so GetTypeInfo returns null for them.
        XoneVBSTypeInfoHolder vPut;
        Hashtable<String, IRuntimeTypeInfo> vParams = new Hashtable<>();

        vPut = new XoneVBSTypeInfoHolder("AppendChild", RuntimeTypeInfoType.RTTI_FUNCTION);
        vPut.AddParam("child", 8, false);
        vPut.AddParam("before", 8, true);
        vParams.put("appendchild",vPut);

        vPut = new XoneVBSTypeInfoHolder("SelectSingleNode",RuntimeTypeInfoType.RTTI_FUNCTION);
        vPut.AddParam("node",1,false);
        vPut.AddParam("attribute",1,true);
        vPut.AddParam("value",1,true);
        vPut.AddParam("exist", 6,true);
        vParams.put("selectsinglenode",vPut);

        vPut = new XoneVBSTypeInfoHolder("SelectNodes",RuntimeTypeInfoType.RTTI_FUNCTION);
        vPut.AddParam("node",1,false);
        vPut.AddParam("attribute",1,true);
        vPut.AddParam("value",1,true);
        vParams.put("selectnodes",vPut);

        vPut = new XoneVBSTypeInfoHolder("Clone",RuntimeTypeInfoType.RTTI_FUNCTION);
        vParams.put("clone",vPut);

        vPut = new XoneVBSTypeInfoHolder("SetAttribute",RuntimeTypeInfoType.RTTI_FUNCTION);
        vPut.AddParam("AttrName",1,false);
        vPut.AddParam("AttrValue",1,true);
        vParams.put("setattribute",vPut);

        vPut = new XoneVBSTypeInfoHolder("GetAttribute",RuntimeTypeInfoType.RTTI_FUNCTION);
        vPut.AddParam("AttrName",1,false);
        vParams.put("getattribute",vPut);

        vPut = new XoneVBSTypeInfoHolder("GetXml",RuntimeTypeInfoType.RTTI_FUNCTION);
        vParams.put("getxml",vPut);

        return vParams;
    }
    //endregion

    //region Overrides

    @Override public IRuntimeScope getScope() {return scriptRuntime.getCurrentScope();}

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String pName) {
        // The name is lowercased before lookup, and any name without an entry yields null.
        final String vLowerMethod = pName.toLowerCase();
        IRuntimeTypeInfo vReturn = null;

        if (lstTypeInfoList.containsKey(vLowerMethod))
            vReturn = lstTypeInfoList.get(vLowerMethod);

        return vReturn;
    }

    @Override
    public Object GetPropertyManager(String pMethod, Object[] pParams)
    {
        final XoneVBSPropertyManager vReturn = new XoneVBSPropertyManager(pMethod, this, scriptRuntime, GetTypeInfo(pMethod));

        vReturn.setParameters(pParams);
        return vReturn;
    }

    @Override
    public Object Invoke(String pMethodName, int pFlags, Object[] pArguments)
    {
        Object vReturn = null;
        String vLowerCase = pMethodName.toLowerCase(Locale.US);

        // Case labels are lowercase to match vLowerCase. A name with no matching label reaches the
        // default branch, which throws and includes the member name in the message.
        switch (vLowerCase)
        {
            case "appendchild": {
                vReturn = appendChild(pArguments);
                break;
            }
            case "getattribute": {
                vReturn = getAttribute(pArguments);
                break;
            }
            case "selectsinglenode": {
                vReturn = selectSingleNode(pArguments);
                break;
            }
            case "selectnodes": {
                vReturn = selectNodes(pArguments);
                break;
            }
            case "clone": {
                vReturn = clone(pArguments);
                break;
            }
            case "setattribute": {
                vReturn = setAttribute(pArguments);
                break;
            }
            case "getxml": {
                break;
            }
            case "insertbeforechild": {
                vReturn = insertBeforeChild(pArguments);
                break;
            }
            case "insertafterchild": {
                vReturn = insertAfterChild(pArguments);
                break;
            }
            case "removechild" : {
                vReturn = removeChild(pArguments);
                break;
            }
            default: {
                throw new IllegalArgumentException(getName() + ": Function/method/property " + pMethodName + " not implemented.");
            }
        }

        return vReturn;
    }

    /**
     * Retrieves string representation of the current XML node object. It is used when cast to string operator
     * is applied to the node object.
     *
     * @return String representation of the node object.
     */
    @Override
    public String toString()
    {
        final StringBuilder vReturn = new StringBuilder();

        // A wrapper built around a null node prints as an empty object instead of failing.
        if (xmlNode == null) {
            vReturn.append("Empty XML object");
        }
        else {
            final String vPropertyName = "name";

            vReturn.append("XML object.\nNode name: ");
            vReturn.append(xmlNode.getName());

            // The node's "name" attribute is shown when it is non-empty. For a node carrying
            // name="id", the text ends with "Property name: id".
            String vName = xmlNode.getAttrValue(vPropertyName);

            if (!TextUtils.isEmpty(vName)) {
                vReturn.append("\nProperty name: ");
                vReturn.append(vName);
            }
            else {
                vReturn.append("\nEmpty property name.");
            }
        }

        return vReturn.toString();
    }
    //endregion

    //region Script implementation
    @ScriptAllowed
    public XoneXmlObjectWrapper setAttribute(Object... pArguments)
    {
        final String vFunctionName = "SetAttribute";
        String vName;
        String vValue;

        Utils.CheckNullParameters(vFunctionName, pArguments);
        // Exactly two arguments are required, the name and then the value, and both are converted
        // to text. The method returns the wrapper itself, so calls can be chained.
        Utils.CheckIncorrectParamCount(vFunctionName, pArguments, 2);

        vName = StringUtils.SafeToString(pArguments[0]);
        vValue = StringUtils.SafeToString(pArguments[1]);

        xmlNode.setAttrValue(vName, vValue);

        return this;
    }

    @ScriptAllowed
    public String getAttribute(Object... pArguments)
    {
        final String vFunctionName = "GetAttribute";
        String vReturn;

        Utils.CheckNullParameters(vFunctionName, pArguments);
        Utils.CheckIncorrectParamCount(vFunctionName, pArguments, 1);

        String vName = StringUtils.SafeToString(pArguments[0]);

        vReturn = xmlNode.getAttrValue(vName);

        return vReturn;
    }

    @ScriptAllowed
    public XoneXmlObjectWrapper selectSingleNode(Object... pArguments)
    {
        final String vFunctionName = "SelectSingleNode";
        XoneXmlObjectWrapper vReturn;

        Utils.CheckNullParameters(vFunctionName, pArguments);
        // Accepts one to four arguments: the node name, then an optional attribute name, attribute
        // value and boolean flag. Attribute name and value become null when they are not supplied.
        Utils.CheckIncorrectParamRange(vFunctionName, pArguments, 1, 4);

        final String vName = StringUtils.SafeToString(pArguments[0]);
        final String vAttributeName = pArguments.length > 1 ? StringUtils.SafeToString(pArguments[1]) : null;
        final String vAttributeValue = pArguments.length > 2 ? StringUtils.SafeToString(pArguments[2]) : null;

        IXmlNode vNode;

        // When a fourth argument is given, the boolean overload is used and the attribute value is
        // not passed on. For example, SelectSingleNode("row","id","7",True) calls
        // SelectSingleNode("row","id",true), so "7" is dropped.
        if (pArguments.length > 3) {
            boolean vBoolValue = NumberUtils.SafeToBool(pArguments[3]);

            vNode = xmlNode.SelectSingleNode(vName, vAttributeName, vBoolValue);
        }
        else {
            vNode = xmlNode.SelectSingleNode(vName, vAttributeName, vAttributeValue);
        }

        // When nothing matches, the script receives null rather than a wrapper around null.
        if (vNode == null) {
            vReturn = null;
        }
        else {
            vReturn = new XoneXmlObjectWrapper(scriptRuntime, vNode);
        }

        return vReturn;
    }

    @ScriptAllowed
    public XoneXmlNodeListWrapper selectNodes(Object... pArguments)
    {
        final String vFunctionName = "SelectNodes";
        XoneXmlNodeListWrapper vReturn;
        IXmlNodeList vNodes;

        Utils.CheckNullParameters(vFunctionName, pArguments);
        Utils.CheckIncorrectParamRange(vFunctionName, pArguments, 1, 3);

        String vName = StringUtils.SafeToString(pArguments[0]);

        // Only one or three arguments are accepted. One argument selects by node name alone, and
        // three also filter by attribute name and value. Two arguments pass the range check but
        // are rejected here.
        if (pArguments.length == 1) {
            vNodes = xmlNode.SelectNodes(vName);
        }
        else if (pArguments.length < 3) {
            throw new IllegalArgumentException(vFunctionName + "(): Incorrect parameter count");
        }
        else {
            String vAttributeName = StringUtils.SafeToString(pArguments[1]);
            String vAttributeValue = StringUtils.SafeToString(pArguments[2]);

            vNodes = xmlNode.SelectNodes(vName, vAttributeName, vAttributeValue);
        }

        // XoneXmlNodeListWrapper rejects a null list with NullPointerException, so a null result
        // from SelectNodes surfaces at this point.
        vReturn = new XoneXmlNodeListWrapper(scriptRuntime, vNodes);

        return vReturn;
    }

    @ScriptAllowed
    public XoneXmlObjectWrapper clone(Object... pArguments)
    {
        XoneXmlObjectWrapper vReturn;
        IXmlNode vClone;

        // Any arguments are ignored; the copy comes from the node's own clone and receives a fresh
        // wrapper.
        vClone = xmlNode.clone();
        vReturn = new XoneXmlObjectWrapper(scriptRuntime, vClone);

        return vReturn;
    }

    @ScriptAllowed
    public Object appendChild(Object... pArguments)
    {
        // AppendChild shares insertBeforeChild, so its optional second argument places the child
        // before that node instead of at the end.
        return insertBeforeChild(pArguments);
    }

    @ScriptAllowed
    public Object insertBeforeChild(Object... pArguments)
    {
        final String vFunction = "InsertBeforeChild";

        Utils.CheckNullParameters(vFunction, pArguments);

        // Only a lower bound is checked here. The second argument is read only when exactly two
        // arguments are given, so with three or more the child is added through addChild.
        if (pArguments.length < 1) {
            throw new IllegalArgumentException("Runtime Error. Invalid number of arguments for '" + vFunction + "'");
        }

        IXmlNode vChild;

        // A node argument may be a script wrapper, which is unwrapped through getInnerNode, or a
        // raw XmlNode. Any other value, including null, is a type mismatch.
        if (pArguments[0] instanceof XoneXmlObjectWrapper)
        {
            vChild = ((XoneXmlObjectWrapper) pArguments[0]).getInnerNode();
        }
        else if (pArguments[0] instanceof XmlNode)
        {
            vChild = (XmlNode) pArguments[0];
        }
        else {
            throw new IllegalArgumentException("Runtime Error. Type mismatch for '" + vFunction + "' (1)");
        }

        IXmlNode    vBeforeNode;

        if (pArguments.length == 2) {

            if (pArguments[1] instanceof XoneXmlObjectWrapper)
            {
                vBeforeNode = ((XoneXmlObjectWrapper) pArguments[1]).getInnerNode();
            }
            else if (pArguments[1] instanceof XmlNode)
            {
                vBeforeNode = (XmlNode) pArguments[1];
            }
            else {
                throw new IllegalArgumentException("Runtime Error. Type mismatch for '" + vFunction + "' (2)");
            }
        }
        else
            vBeforeNode = null;

        if (vBeforeNode == null)
        {
            // With no reference node, the child is added through addChild, with null passed for
            // the other three arguments.
            xmlNode.addChild(vChild,null,null,null);
        }
        else
        {
            xmlNode.InsertBefore(vChild,vBeforeNode);
        }

        // Returns the first argument exactly as passed, whether wrapper or raw node, so the script
        // keeps a handle on the inserted child.
        return pArguments[0];
    }

    @ScriptAllowed
    public Object insertAfterChild(Object... pArguments)
    {
        final String vFunction = "InsertAfterChild";

        Utils.CheckNullParameters(vFunction, pArguments);
        // Unlike insertBeforeChild, this range check rejects more than two arguments.
        Utils.CheckIncorrectParamRange(vFunction, pArguments, 1, 2);

        IXmlNode    vChild;

        if (pArguments[0] instanceof XoneXmlObjectWrapper)
        {
            vChild = ((XoneXmlObjectWrapper) pArguments[0]).getInnerNode();
        }
        else if (pArguments[0] instanceof XmlNode)
        {
            vChild = (XmlNode) pArguments[0];
        }
        else {
            throw new IllegalArgumentException("Runtime Error. Type mismatch for '" + vFunction + "' (1)");
        }

        IXmlNode    vAfterNode;

        if (pArguments.length == 2) {

            if (pArguments[1] instanceof XoneXmlObjectWrapper)
            {
                vAfterNode = ((XoneXmlObjectWrapper) pArguments[1]).getInnerNode();
            }
            else if (pArguments[1] instanceof XmlNode)
            {
                vAfterNode = (XmlNode) pArguments[1];
            }
            else {
                throw new IllegalArgumentException("Runtime Error. Type mismatch for '" + vFunction + "' (2)");
            }
        }
        else {
            vAfterNode = null;
        }

        // Without a reference node, this falls back to the same addChild call used by
        // insertBeforeChild, so InsertAfterChild(child) and AppendChild(child) behave alike.
        if (vAfterNode == null)
        {
            xmlNode.addChild(vChild,null,null,null);
        }
        else
        {
            xmlNode.InsertAfter(vChild,vAfterNode);
        }

        return pArguments[0];
    }

    @ScriptAllowed
    public Object removeChild(Object... pArguments)
    {
        final String vFunction = "RemoveChild";

        Utils.CheckNullParameters(vFunction, pArguments);
        Utils.CheckIncorrectParamCount(vFunction, pArguments, 1);


        IXmlNode    vChild;

        if (pArguments[0] instanceof XoneXmlObjectWrapper)
        {
            vChild = ((XoneXmlObjectWrapper) pArguments[0]).getInnerNode();
        }
        else if (pArguments[0] instanceof XmlNode)
        {
            vChild = (XmlNode) pArguments[0];
        }
        else {
            throw new IllegalArgumentException("Type mismatch for '" + vFunction + "' (1)");
        }

        // Exactly one argument is required. Whatever the node's Remove returns is passed straight
        // back to the script.
        return xmlNode.Remove(vChild);
    }
    //endregion

    public IXmlNode getInnerNode() { return xmlNode; }

    @Override
    public String getDefaultMethod()
    {
        return "";
    }

    @Override
    public String getName() {
        // This name also appears in the Invoke error message for unknown members.
        return "XmlNode";
    }
}
