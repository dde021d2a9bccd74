package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeScope;

/**
 * "On Error GoTo 0": errors stop the script again.
 */
public class VbsErrorActivate extends VbsExecuteItem
{
	public VbsErrorActivate(int codeLine)
	{
		super(codeLine);
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		IRuntimeScope scope = vbs.getCurrentScope();
		if(scope != null)
			scope.ActivateErrorCheck();
	}
}
