package xone.scripting.vbscript;

/**
 * In/out state handed to VbsParser.CheckDepth: the operand depth left, whether the current token
 * must be consumed before stopping, and the caller's operator priority.
 */
public class DepthData
{
	public int m_depth;
	public boolean m_next;
	public int m_prio;
}
