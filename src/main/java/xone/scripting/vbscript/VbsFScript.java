package xone.scripting.vbscript;

import com.pelvera.interfaces.IMessageHolder;

import xone.interfaces.XoneScriptException;

public class VbsFScript
{
	private IMessageHolder m_messages;
	
	protected String m_strModuleName;
	protected VbsLineLoader m_code;
	protected VbsParser m_parser;
	 
	public VbsFScript(String strModuleName, IMessageHolder messages)
	{
		m_messages			= messages;
		m_strModuleName 	= strModuleName;
		m_code 				= new VbsLineLoader();
		m_parser			= new VbsParser(this);
		
		m_parser.SetCode(m_code);
	}
	
	/**
	 * Clears both the loaded lines and the parser state so that new module text can be added.
	 */
	public void Reset()
	{
		m_code.Reset();
		m_parser.Reset();
	}
	
	public void AddLines(String data)
	{
		m_code.AddLines(data);
	}
	
	public VbsScript RunCode() throws XoneScriptException
	{
		// The parser is reset before each full parse so that state from an earlier run does not
		// carry over.
		m_parser.Reset();
		VbsScript s = m_parser.Parse(m_strModuleName, 0, m_code.getLineCount() - 1);
		if(s != null)
			s.setOwner(this);
		return s;
	}
	
	public VbsScript RunCode(String name) throws XoneScriptException
	{
		m_parser.Reset();
		VbsScript s = m_parser.Parse(m_strModuleName, 0, m_code.getLineCount() - 1, name);
		if(s != null)
			s.setOwner(this);
		return s;
	}
	
	public VbsScript Cont() throws XoneScriptException
	{
		if(m_code.getCurrentLine() == 0)
			return RunCode();
		else
			return m_parser.Parse(m_strModuleName, m_code.getCurrentLine() + 1, m_code.getLineCount() - 1);
	}
	
	public String GetLine(int lineNumber)
	{
		return m_code.GetLine(lineNumber);
	}
	
	public VbsLineLoader getLineLoader()
	{
		return m_code;
	}
	
	public String getModuleName()
	{
		return m_strModuleName;
	}
	
	public IMessageHolder getMessageHolder()
	{
		return m_messages;
	}
}
