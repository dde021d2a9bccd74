package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Base of the VBScript statements, blocks and scripts built by VbsParser: the source line each
 * comes from, and Execute.
 */
public abstract class VbsExecuteItem extends ExecuteItem
{
	protected int m_nCodeLine;
	protected String m_sLine;
	
	public VbsExecuteItem(int codeLine)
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
	
	public abstract void Execute(IScriptRuntime vbs) throws Exception;
	
	/**
	 * Tells the runtime which line is running, for error messages and the debugger.
	 */
	protected void SetCurrentLine(IScriptRuntime vbs)
	{
		vbs.setCurrentCodeLine(m_nCodeLine);
	}
	
	/**
	 * VBScript truth: booleans as they are, numbers when not zero, strings "true"/"false" or a
	 * non-zero number. Empty (null) and anything else is false.
	 */
	public static boolean IsTrue(Object value)
	{
		if(value == null)
			return false;
		if(value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if(value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		String sValue = StringUtils.SafeToString(value).trim();
		if(sValue.equalsIgnoreCase("true"))
			return true;
		if(sValue.equalsIgnoreCase("false") || sValue.length() == 0)
			return false;
		return NumberUtils.SafeToDouble(sValue) != 0;
	}
}
