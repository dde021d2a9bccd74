package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;

/**
 * "Do ... Loop While|Until condition". The body runs once before the condition is first tested;
 * an Until condition is stored negated by the parser.
 */
public class VbsDoLoopWhile extends VbsExecuteItem
{
	protected VbsExpression m_exp;
	protected VbsBlock m_body;
	
	public VbsDoLoopWhile(int codeLine)
	{
		super(codeLine);
		m_body = new VbsBlock(codeLine);
	}
	
	public void setExpression(ExpressionItem exp)
	{
		m_exp = VbsDoWhileLoop.WrapExpression(exp);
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
