package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.XoneScriptException;

/**
 * "target = value". The right side is evaluated first, then the left side is evaluated for
 * writing and must give something assignable: a variable, an array element or a property.
 */
public class VbsAssign extends VbsExecuteItem
{
	protected ExpressionItem m_lexp;
	protected ExpressionItem m_rexp;
	
	public VbsAssign(int codeLine)
	{
		super(codeLine);
	}
	
	public void SetLExp(ExpressionItem lexp)
	{
		m_lexp = lexp;
	}
	
	public void SetRExp(ExpressionItem rexp)
	{
		m_rexp = rexp;
	}
	
	public ExpressionItem getLeftExpression()
	{
		return m_lexp;
	}
	
	public ExpressionItem getRightExpression()
	{
		return m_rexp;
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		Assign(vbs, m_lexp, m_rexp);
	}
	
	protected void Assign(IScriptRuntime vbs, ExpressionItem lexp, ExpressionItem rexp) throws Exception
	{
		Object value = VbsArrayFunctionMethod.EvaluateTarget(rexp, vbs);
		if(lexp == null)
		{
			String strMessage = vbs.GetMessage("SYS_MSG_VBS_CANNOTASSIGN", "VBS Runtime Error. Assignment target expected.");
			throw new XoneScriptException(strMessage, -1, getCodeLine());
		}
		Object target = lexp.Evaluate(vbs, 1);
		while(target instanceof VbsVariant)
			target = ((VbsVariant)target).getValue();
		if(!(target instanceof IAssignable))
		{
			String strMessage = vbs.GetMessage("SYS_MSG_VBS_CANNOTASSIGN", "VBS Runtime Error. Assignment target expected.");
			throw new XoneScriptException(strMessage, -1, getCodeLine());
		}
		((IAssignable)target).AssignValue(value);
	}
}
