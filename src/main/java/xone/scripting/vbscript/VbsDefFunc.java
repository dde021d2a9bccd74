package xone.scripting.vbscript;

/**
 * A parsed Function or Sub. The parser builds it with the module name, then sets the
 * definition's own name.
 */
public class VbsDefFunc extends VbsDefFuncSub
{
	public VbsDefFunc(String sModuleName, int codeLine)
	{
		super(sModuleName, codeLine);
		m_sModuleName = sModuleName;
	}
}
