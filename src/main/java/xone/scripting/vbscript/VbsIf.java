package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;

/**
 * "If condition Then ... [Else ...] End If", or the single-line form. Each branch is a block made
 * when its first statement is added.
 */
public class VbsIf extends VbsExecuteItem
{
	protected ExpressionItem m_exp;
	protected VbsBlock m_then;
	protected VbsBlock m_else;
	
	public VbsIf(int codeLine)
	{
		super(codeLine);
	}
	
	public void SetExp(ExpressionItem exp)
	{
		m_exp = exp;
	}
	
	public void AddThen(ExecuteItem item)
	{
		if(m_then == null)
		{
			m_then = new VbsBlock(getCodeLine());
			m_then.setOwner(getOwner());
		}
		m_then.Add(item);
	}
	
	public void AddElse(ExecuteItem item)
	{
		if(m_else == null)
		{
			m_else = new VbsBlock(getCodeLine());
			m_else.setOwner(getOwner());
		}
		m_else.Add(item);
	}
	
	public VbsBlock getThen()
	{
		return m_then;
	}
	
	public VbsBlock getElse()
	{
		return m_else;
	}
	
	@Override
	public void setOwner(VbsFScript owner)
	{
		super.setOwner(owner);
		if(m_then != null)
			m_then.setOwner(owner);
		if(m_else != null)
			m_else.setOwner(owner);
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		if(IsTrue(ExpressionItem.EvaluateValue(m_exp, vbs)))
		{
			if(m_then != null)
				m_then.Execute(vbs);
		}
		else if(m_else != null)
			m_else.Execute(vbs);
	}
}
