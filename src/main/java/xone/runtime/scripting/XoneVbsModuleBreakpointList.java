package xone.runtime.scripting;

import java.util.ArrayList;
import java.util.List;

/**
 * The debugger breakpoints set on one script module, as line numbers.
 */
public class XoneVbsModuleBreakpointList
{
	protected String m_sModuleName;
	protected List<Integer> m_lstLines;
	
	public XoneVbsModuleBreakpointList(String sModuleName)
	{
		m_sModuleName = sModuleName;
		m_lstLines = new ArrayList<Integer>();
	}
	
	public String getModuleName()
	{
		return m_sModuleName;
	}
	
	public synchronized void AddBreakpoint(int nLine)
	{
		Integer line = Integer.valueOf(nLine);
		if(!m_lstLines.contains(line))
			m_lstLines.add(line);
	}
	
	public synchronized void RemoveBreakpoint(int nLine)
	{
		m_lstLines.remove(Integer.valueOf(nLine));
	}
	
	public synchronized boolean CheckBreakpoint(int nLine)
	{
		return m_lstLines.contains(Integer.valueOf(nLine));
	}
}
