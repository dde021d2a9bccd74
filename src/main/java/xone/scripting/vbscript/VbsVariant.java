package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

/**
 * A constant value inside an expression: a literal from the source (Nothing gives null) or a
 * value computed while an expression is evaluated.
 */
public class VbsVariant extends ExpressionItem
{
	protected Object m_value;
	
	public VbsVariant(int codeLine)
	{
		super(codeLine);
		m_value = null;
	}
	
	public VbsVariant(Object value, int codeLine)
	{
		super(codeLine);
		m_value = value;
	}
	
	public Object getValue()
	{
		return m_value;
	}
	
	@Override
	public Object Evaluate(IScriptRuntime vbs, int iWrite) throws Exception
	{
		return m_value;
	}
	
	/**
	 * Two variants are equal when their values are, so Select Case can spot a repeated literal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(!(obj instanceof VbsVariant))
			return false;
		Object other = ((VbsVariant)obj).m_value;
		if(m_value == null)
			return other == null;
		return m_value.equals(other);
	}
	
	@Override
	public int hashCode()
	{
		return m_value == null ? 0 : m_value.hashCode();
	}
	
	@Override
	public void Dump(int iTabs)
	{
		System.out.print(GenerateLeader(iTabs) + "VbsVariant::<" + m_value + ">\r\n");
	}
}
