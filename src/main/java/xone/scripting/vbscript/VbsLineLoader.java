package xone.scripting.vbscript;

import java.util.Vector;

/**
 * The source lines of one module, with the line the parser is on.
 */
public class VbsLineLoader
{
	protected Vector<String> m_lines;
	protected int m_nCurrentLine;
	
	public VbsLineLoader()
	{
		m_lines = new Vector<String>();
		m_nCurrentLine = 0;
	}
	
	public void Reset()
	{
		m_lines.removeAllElements();
		m_nCurrentLine = 0;
	}
	
	/**
	 * Splits data at CRLF, LF or CR and appends each piece as one line. A final line break adds
	 * no empty line after it.
	 */
	public void AddLines(String data)
	{
		if(data == null)
			return;
		int nStart = 0;
		int nLength = data.length();
		for(int i = 0; i < nLength; i++)
		{
			char c = data.charAt(i);
			if(c == '\r' || c == '\n')
			{
				m_lines.addElement(data.substring(nStart, i));
				if(c == '\r' && i + 1 < nLength && data.charAt(i + 1) == '\n')
					i++;
				nStart = i + 1;
			}
		}
		if(nStart < nLength)
			m_lines.addElement(data.substring(nStart));
	}
	
	public int getLineCount()
	{
		return m_lines.size();
	}
	
	public int getCurrentLine()
	{
		return m_nCurrentLine;
	}
	
	public void setCurrentLine(int nLine)
	{
		m_nCurrentLine = nLine;
	}
	
	public String GetLine()
	{
		return GetLine(m_nCurrentLine);
	}
	
	/**
	 * A line number outside the module gives an empty string.
	 */
	public String GetLine(int nLine)
	{
		if(nLine < 0 || nLine >= m_lines.size())
			return "";
		return m_lines.elementAt(nLine);
	}
}
