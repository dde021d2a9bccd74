package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;

/**
 * "Do While|Until condition ... Loop". The condition is tested before each pass; an Until
 * condition is stored negated by the parser.
 */
public class VbsDoWhileLoop extends VbsExecuteItem
{
	protected VbsExpression m_exp;
	protected VbsBlock m_body;
	
	public VbsDoWhileLoop(int codeLine)
	{
		super(codeLine);
		m_body = new VbsBlock(codeLine);
	}
	
	/**
	 * The condition is always kept as a VbsExpression, so the parser can push a negation on top of
	 * it. A single item is wrapped in a new expression.
	 */
	public void setExpression(ExpressionItem exp)
	{
		m_exp = WrapExpression(exp);
	}
	
	public ExpressionItem getExpression()
	{
		return m_exp;
	}
	
	static VbsExpression WrapExpression(ExpressionItem exp)
	{
		if(exp == null || exp instanceof VbsExpression)
			return (VbsExpression)exp;
		VbsExpression wrapper = new VbsExpression(exp.getCodeLine());
		wrapper.setLine(exp.getLine());
		wrapper.push(exp);
		return wrapper;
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
			while(IsTrue(ExpressionItem.EvaluateValue(m_exp, vbs)))
			{
				if(!VbsWhile.RunLoopBody(vbs, m_body))
					break;
				SetCurrentLine(vbs);
			}
		}
		finally
		{
			VbsWhile.LeaveLoop(vbs);
		}
	}
}
