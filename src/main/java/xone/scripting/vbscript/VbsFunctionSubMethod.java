package xone.scripting.vbscript;

import java.util.Vector;

/**
 * A call used as a statement: a sub or function by name (VbsFunctionSub) or an object member
 * (VbsMethod). The argument expressions are kept in source order.
 */
public abstract class VbsFunctionSubMethod extends VbsExecuteItem
{
	protected String m_sName;
	protected int m_nParams;
	protected Vector<ExpressionItem> m_expParams;
	
	public VbsFunctionSubMethod(String sName, int nParams, int codeLine)
	{
		super(codeLine);
		m_sName = sName;
		m_nParams = nParams;
		m_expParams = new Vector<ExpressionItem>();
	}
	
	public String GetName()
	{
		return m_sName;
	}
	
	public int GetParamsCount()
	{
		return m_nParams;
	}
	
	public void CopyExpParams(Vector<ExpressionItem> params)
	{
		for(int i = 0; i < params.size(); i++)
			m_expParams.addElement(params.elementAt(i));
	}
	
	public Vector<ExpressionItem> GetExpParams()
	{
		return m_expParams;
	}
}
