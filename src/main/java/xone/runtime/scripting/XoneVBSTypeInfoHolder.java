package xone.runtime.scripting;

import java.util.Vector;

import xone.interfaces.IRuntimeTypeInfo;

/**
 * Type information of one member of a runtime object: its name, its kind
 * (RuntimeTypeInfoType.RTTI_FUNCTION or RTTI_PROPERTY) and its parameters in order.
 */
public class XoneVBSTypeInfoHolder implements IRuntimeTypeInfo
{
	protected String m_sName;
	protected int m_nType;
	protected Vector<String> m_paramNames;
	protected Vector<Integer> m_paramTypes;
	protected Vector<Boolean> m_paramOptional;
	
	public XoneVBSTypeInfoHolder(String sName, int nType)
	{
		m_sName = sName;
		m_nType = nType;
		m_paramNames = new Vector<String>();
		m_paramTypes = new Vector<Integer>();
		m_paramOptional = new Vector<Boolean>();
	}
	
	@Override
	public String getName()
	{
		return m_sName;
	}
	
	public int getType()
	{
		return m_nType;
	}
	
	@Override
	public void AddParam(String sName, int nType, boolean bIsOptional)
	{
		m_paramNames.addElement(sName);
		m_paramTypes.addElement(Integer.valueOf(nType));
		m_paramOptional.addElement(Boolean.valueOf(bIsOptional));
	}
	
	public int getParamCount()
	{
		return m_paramNames.size();
	}
}
