package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeScope;

/**
 * "On Error Resume Next": in the current scope, a failing statement is skipped and recorded in
 * Err.
 */
public class VbsErrorDeactivate extends VbsExecuteItem
{
	public VbsErrorDeactivate(int codeLine)
	{
		super(codeLine);
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		IRuntimeScope scope = vbs.getCurrentScope();
		if(scope != null)
			scope.DeactivateErrorCheck();
	}
}
