package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeScope;

/**
 * "Exit For", "Exit Do" or "Exit While": signals a break that the innermost loop ends on.
 */
public class VbsExit extends VbsExecuteItem
{
	public VbsExit(int codeLine)
	{
		super(codeLine);
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		IRuntimeScope scope = vbs.getCurrentScope();
		if(scope != null)
			scope.BreakInit();
	}
}
