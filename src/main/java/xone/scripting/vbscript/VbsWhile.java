package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeScope;

/**
 * "While condition ... Wend". The condition is tested before each pass.
 */
public class VbsWhile extends VbsExecuteItem
{
	protected ExpressionItem m_exp;
	protected VbsBlock m_body;
	
	public VbsWhile(int codeLine)
	{
		super(codeLine);
		m_body = new VbsBlock(codeLine);
	}
	
	public void SetExpression(ExpressionItem exp)
	{
		m_exp = exp;
	}
	
	public ExpressionItem getExpression()
	{
		return m_exp;
	}
	
	public void AddBody(ExecuteItem item)
	{
		m_body.Add(item);
	}
	
	@Override
	public void setOwner(VbsFScript owner)
	{
		super.setOwner(owner);
		m_body.setOwner(owner);
	}
	
	/**
	 * Runs the body once inside a loop. Returns false when the loop must end: a break (which is
	 * then cleared) or an exit from the function.
	 */
	static boolean RunLoopBody(IScriptRuntime vbs, VbsBlock body) throws Exception
	{
		body.Execute(vbs);
		IRuntimeScope scope = vbs.getCurrentScope();
		if(scope == null)
			return true;
		if(scope.getBreakSignaled())
		{
			scope.BreakEnd();
			return false;
		}
		return !scope.getExitSignaled();
	}
	
	static void EnterLoop(IScriptRuntime vbs, ExecuteItem loop)
	{
		IRuntimeScope scope = vbs.getCurrentScope();
		if(scope != null)
			scope.SetBreakTarget(loop);
	}
	
	static void LeaveLoop(IScriptRuntime vbs)
	{
		IRuntimeScope scope = vbs.getCurrentScope();
		if(scope != null)
			scope.SetBreakTarget(null);
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		EnterLoop(vbs, this);
		try
		{
			while(IsTrue(ExpressionItem.EvaluateValue(m_exp, vbs)))
			{
				if(!RunLoopBody(vbs, m_body))
					break;
				SetCurrentLine(vbs);
			}
		}
		finally
		{
			LeaveLoop(vbs);
		}
	}
}
