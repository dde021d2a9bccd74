package xone.scripting.vbscript;

/**
 * The top-level code of a module.
 */
public class VbsProgram extends VbsScript
{
	public VbsProgram(String sName, int codeLine)
	{
		super(codeLine);
		m_sModuleName = sName;
	}
}
