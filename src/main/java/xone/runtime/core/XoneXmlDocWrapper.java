/*
 * Exposes an XML document to VBS scripts as the object named "xmldoc", offering a CreateNode
 * function and a RootNode property. Script calls arrive through Invoke, which lowercases the
 * member name and dispatches to a private handler. Each handler validates its arguments with the
 * Check helpers before touching the document held in m_doc. Nodes handed back to scripts are
 * wrapped in XoneXmlObjectWrapper, and setting RootNode accepts either such a wrapper or a raw
 * XmlNode. GetTypeInfo describes the two members to the script engine, and GetPropertyManager
 * builds a property manager from that description.
 */
package xone.runtime.core;

import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

public class XoneXmlDocWrapper implements IRuntimeObject
{
    private IScriptRuntime m_runtime;
    private XmlDocument m_doc;
    /**
     * Lazily filled cache of type info, keyed by lowercased member name; only "createnode" and
     * "rootnode" are ever stored in it.
     */
    private Hashtable<String,IRuntimeTypeInfo> m_typeinfo;


    public XoneXmlDocWrapper(IScriptRuntime pRuntime)
    {
        m_runtime = pRuntime;
        m_doc = XmlDocument.getInstance();

        m_typeinfo = new Hashtable<>();
    }

    @Override public IRuntimeScope getScope() {return m_runtime.getCurrentScope();}

    @Override
    public Object Invoke(String pMethodName, int pFlags, Object[] pArguments) throws Exception
    {
        Object vReturn = null;
        // Member names are matched case-insensitively with a fixed locale, so CreateNode,
        // createnode and CREATENODE all reach the same handler. Any other name falls through, and
        // Invoke returns null instead of throwing.
        String vLower = pMethodName.toLowerCase(Locale.US);

        if (vLower.equals("createnode"))
        {
            vReturn = InternalCreateNode(pMethodName,pArguments);
        }
        else if (vLower.equals("rootnode"))
        {
            vReturn = InternalGetRootNode(pMethodName,pFlags,pArguments);
        }

        return vReturn;

    }

    private Object InternalGetRootNode(String pMethod,int pFlags, Object[] pParams) throws Exception
    {
        Object vReturn = null;

        // pFlags selects the kind of access. Any value other than 1 or 2 does nothing and returns
        // null.
        switch(pFlags)
        {
            // Property set: replaces the document root node
            case 1:
            {
                // The null check must run first because the count check reads pParams.length.
                CheckNullParameters(pMethod,pParams);
                CheckIncorrectParamCount(pMethod,pParams,1);

                IXmlNode vNode;

                // The document accepts both a raw XmlNode and a script-side wrapper. For a
                // wrapper, the inner node is unwrapped so that the document stores the plain node.
                if (pParams[0] instanceof XmlNode)
                {
                    vNode = (XmlNode) pParams[0];
                }
                else if (pParams[0] instanceof XoneXmlObjectWrapper)
                {
                    XoneXmlObjectWrapper vWrap = (XoneXmlObjectWrapper) pParams[0];

                    vNode = vWrap.getInnerNode();
                }
                else
                {
                    throw new Exception(String.format("VBS Runtime Error. Type mismatch for argument (1): %s",pMethod));
                }

                m_doc.setRootNode(vNode);
                break;
            }
            // Property get: wraps the document root node
            case 2:
            {
                // Each read builds a fresh wrapper around the current root, so two reads give two
                // distinct wrapper objects.
                vReturn = new XoneXmlObjectWrapper(m_runtime,m_doc.getRootNode());
                break;
            }
            default:
                break;
        }


        return vReturn;
    }

    private Object InternalCreateNode(String pMethod, Object[] pParams) throws Exception
    {
        XoneXmlObjectWrapper vReturn = null;

        CheckNullParameters(pMethod,pParams);
        CheckIncorrectParamCount(pMethod,pParams,1);

        // The single argument is converted to text and used as the node name. For example,
        // CreateNode("item") passes "item" to createNode and returns a wrapper around the result;
        // this method attaches nothing itself.
        String vName = StringUtils.SafeToString(pParams[0]);

        IXmlNode vNode = m_doc.createNode(null,vName);
        vReturn = new XoneXmlObjectWrapper(m_runtime, vNode);

        return vReturn;

    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String pMethod)
    {
        IRuntimeTypeInfo vReturn = null;
        pMethod = pMethod.toLowerCase();

        // Names are lowercased so the cache key matches the Invoke dispatch. An unknown name
        // yields null and is not cached, so it is looked up again, still as null, on every call.
        if (m_typeinfo.containsKey(pMethod))
        {
            vReturn = m_typeinfo.get(pMethod);
        }
        else
        {
            XoneVBSTypeInfoHolder vHolder = null;

            if (pMethod.equals("createnode"))
            {
                vHolder = new XoneVBSTypeInfoHolder("CreateNode", RuntimeTypeInfoType.RTTI_FUNCTION);
                vHolder.AddParam("name", 1, false);

                m_typeinfo.put(pMethod,vHolder);
            }
            else if (pMethod.equals("rootnode"))
            {
                vHolder = new XoneVBSTypeInfoHolder("RootNode", RuntimeTypeInfoType.RTTI_PROPERTY);
                m_typeinfo.put(pMethod,vHolder);
            }

            vReturn = vHolder;
        }

        return vReturn;
    }

    @Override
    public Object GetPropertyManager(String pMethod,Object[] pParams) throws XoneScriptException
    {
        // The property manager receives this object together with the type info for pMethod, which
        // is null for unknown members.
        XoneVBSPropertyManager vReturn = new XoneVBSPropertyManager(pMethod, this, m_runtime, GetTypeInfo(pMethod));

        vReturn.setParameters(pParams);
        return vReturn;
    }


    protected void CheckNullParameters(String pMethod, Object[] pParams) throws Exception
    {
        if (pParams == null)
        {
            throw new Exception(String.format("VBS Runtime Function. Missing parameters for '%s'", pMethod));
        }

    }

    protected void CheckIncorrectParamCount(String pMethod, Object[] pParams, int paramCount) throws Exception
    {
        if (pParams.length != paramCount)
        {
            throw new Exception(String.format("VBS Runtime Function. Incorrect paramete count for '%s'",pMethod));
        }
    }

    /**
     * Both bounds are inclusive. With minParam 1 and maxParam 2, one or two arguments pass, while
     * zero or three throw.
     */
    protected void CheckIncorrectParamCount(String pMethod, Object[] pParams, int minParam, int maxParam) throws Exception
    {
        if (pParams.length < minParam || pParams.length > maxParam)
        {
            throw new Exception(String.format("VBS Runtime Function. Incorrect paramete count for '%s'",pMethod));
        }
    }

    @Override
    public String getDefaultMethod()
    {
        return "";
    }

    @Override
    public String getName()
    {
        return "xmldoc";
    }

}
