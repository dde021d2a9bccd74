package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

/**
 * One property of a runtime object, used where a script assigns to it or reads it later. Reading
 * invokes the owner with type 2 (property get); assigning invokes it with type 1 (property set),
 * the parameters followed by the new value.
 */
public class XoneVBSPropertyManager extends XoneVBSItem implements IRuntimePropertyManager, IAssignable, IReadable
{
	protected IRuntimeObject m_owner;
	protected IRuntimeTypeInfo m_typeInfo;
	protected Object[] m_params;
	
	public XoneVBSPropertyManager(String sName, IRuntimeObject owner, IScriptRuntime runtime, IRuntimeTypeInfo typeInfo)
	{
		super(sName, null, runtime);
		m_owner = owner;
		m_typeInfo = typeInfo;
		m_params = new Object[0];
	}
	
	public void setParameters(Object[] params)
	{
		m_params = params == null ? new Object[0] : params;
	}
	
	public Object[] getParameters()
	{
		return m_params;
	}
	
	public IRuntimeObject getOwner()
	{
		return m_owner;
	}
	
	private Object[] Join(Object[] first, Object[] second)
	{
		Object[] all = new Object[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
	
	@Override
	public Object getValue() throws Exception
	{
		return m_owner.Invoke(m_sName, 2, m_params);
	}
	
	@Override
	public Object getValue(int[] indices) throws Exception
	{
		Object[] oIndices = new Object[indices == null ? 0 : indices.length];
		for(int i = 0; i < oIndices.length; i++)
			oIndices[i] = Integer.valueOf(indices[i]);
		return m_owner.Invoke(m_sName, 2, Join(m_params, oIndices));
	}
	
	@Override
	public void AssignValue(Object value) throws Exception
	{
		m_owner.Invoke(m_sName, 1, Join(m_params, new Object[] { value }));
	}
	
	@Override
	public void AssignValue(Object value, int[] indices) throws Exception
	{
		Object[] oIndices = new Object[indices == null ? 0 : indices.length];
		for(int i = 0; i < oIndices.length; i++)
			oIndices[i] = Integer.valueOf(indices[i]);
		m_owner.Invoke(m_sName, 1, Join(Join(m_params, oIndices), new Object[] { value }));
	}
	
	@Override
	public IRuntimeScope getScope()
	{
		if(m_owner != null)
			return m_owner.getScope();
		return super.getScope();
	}
	
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String sName)
	{
		if(sName == null || sName.equalsIgnoreCase(m_sName))
			return m_typeInfo;
		return m_owner.GetTypeInfo(sName);
	}
	
	/**
	 * Members asked of the manager are the owner's.
	 */
	@Override
	public Object Invoke(String sName, int nType, Object[] params) throws Exception
	{
		return m_owner.Invoke(sName, nType, params);
	}
}
