package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

/**
 * "Do ... Loop While|Until condition". The body runs once before the condition is first tested;
 * an Until condition is stored negated by the parser.
 */
public class VbsDoLoopWhile extends VbsDoWhileLoop
{
	public VbsDoLoopWhile(int codeLine)
	{
		super(codeLine);
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		VbsWhile.EnterLoop(vbs, this);
		try
		{
			do
			{
				if(!VbsWhile.RunLoopBody(vbs, m_body))
					break;
				SetCurrentLine(vbs);
			}
			while(IsTrue(ExpressionItem.EvaluateValue(m_exp, vbs)));
		}
		finally
		{
			VbsWhile.LeaveLoop(vbs);
		}
	}
}
