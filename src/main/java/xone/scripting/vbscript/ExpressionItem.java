package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

/**
 * One element of a parsed VBScript expression: a literal, a variable, a call or a whole
 * expression. It remembers the source line it came from.
 */
public abstract class ExpressionItem
{
	protected int m_nCodeLine;
	protected String m_sLine;
	
	public ExpressionItem(int codeLine)
	{
		m_nCodeLine = codeLine;
	}
	
	public int getCodeLine()
	{
		return m_nCodeLine;
	}
	
	public void setCodeLine(int codeLine)
	{
		m_nCodeLine = codeLine;
	}
	
	public String getLine()
	{
		return m_sLine;
	}
	
	public void setLine(String sLine)
	{
		m_sLine = sLine;
	}
	
	/**
	 * iWrite 0 reads the item's value. Any other value asks for something the caller can assign
	 * to (an IAssignable).
	 */
	public abstract Object Evaluate(IScriptRuntime vbs, int iWrite) throws Exception;
	
	/**
	 * Evaluates an item for reading and unwraps a VbsVariant result. A null item gives null.
	 */
	public static Object EvaluateValue(ExpressionItem item, IScriptRuntime vbs) throws Exception
	{
		if(item == null)
			return null;
		Object value = item.Evaluate(vbs, 0);
		while(value instanceof VbsVariant)
			value = ((VbsVariant)value).getValue();
		return value;
	}
	
	protected String GenerateLeader(int iTabs)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < iTabs; i++)
			sb.append('\t');
		return sb.toString();
	}
	
	public void Dump(int iTabs)
	{
		System.out.print(GenerateLeader(iTabs) + getClass().getSimpleName() + "::<" + hashCode() + "> line " + m_nCodeLine + "\r\n");
	}
}
