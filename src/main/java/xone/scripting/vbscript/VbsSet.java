package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

/**
 * "Set target = object". It takes both sides from the assignment the parser built, which is
 * emptied afterwards.
 */
public class VbsSet extends VbsAssign
{
	public VbsSet(VbsAssign assign, int codeLine)
	{
		super(codeLine);
		m_lexp = assign.getLeftExpression();
		m_rexp = assign.getRightExpression();
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		Assign(vbs, m_lexp, m_rexp);
	}
}
