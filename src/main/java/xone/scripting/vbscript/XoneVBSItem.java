package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;

/**
 * Base of the named items the VBScript runtime creates itself (variables, user functions,
 * property managers): a name, the runtime and, optionally, the scope it belongs to.
 */
public abstract class XoneVBSItem implements IRuntimeObject
{
	protected String m_sName;
	protected IRuntimeScope m_scope;
	protected IScriptRuntime m_runtime;
	
	public XoneVBSItem(String sName, IRuntimeScope scope, IScriptRuntime runtime)
	{
		m_sName = sName;
		m_scope = scope;
		m_runtime = runtime;
	}
	
	@Override
	public String getName()
	{
		return m_sName;
	}
	
	/**
	 * The scope given at creation, otherwise the runtime's current one.
	 */
	@Override
	public IRuntimeScope getScope()
	{
		if(m_scope != null)
			return m_scope;
		if(m_runtime != null)
			return m_runtime.getCurrentScope();
		return null;
	}
	
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String sName)
	{
		return null;
	}
	
	@Override
	public String getDefaultMethod()
	{
		return null;
	}
	
	@Override
	public Object GetPropertyManager(String sName, Object[] oParams) throws XoneScriptException
	{
		return null;
	}
	
	protected int GetCurrentCodeLine()
	{
		return m_runtime == null ? -1 : m_runtime.getCurrentCodeLine();
	}
	
	protected String GetMessage(String sId, String sDefault)
	{
		if(m_runtime == null)
			return sDefault;
		return m_runtime.GetMessage(sId, sDefault);
	}
}
