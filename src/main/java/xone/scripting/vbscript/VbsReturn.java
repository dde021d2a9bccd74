package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;

/**
 * "Return [value]", "Exit Function" or "Exit Sub". A value becomes the result of the running
 * function (the owner of the current scope); then the scope is told to exit.
 */
public class VbsReturn extends VbsExecuteItem
{
	protected ExpressionItem m_exp;
	
	public VbsReturn(ExpressionItem exp, int codeLine)
	{
		super(codeLine);
		m_exp = exp;
	}
	
	public ExpressionItem getExpression()
	{
		return m_exp;
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		IRuntimeScope scope = vbs.getCurrentScope();
		if(m_exp != null)
		{
			Object value = VbsArrayFunctionMethod.EvaluateTarget(m_exp, vbs);
			IRuntimeObject owner = scope == null ? null : scope.getOwner();
			if(owner instanceof IAssignable)
				((IAssignable)owner).AssignValue(value);
		}
		if(scope != null)
			scope.Exit();
	}
}
