package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

/**
 * Arguments and object for one evaluation of a call node that is already being evaluated, as
 * happens in recursion. The node's own argument list is left to the running call.
 */
public class EvaluateContext
{
	protected VbsArrayFunctionMethod m_owner;
	protected Vector<ExpressionItem> m_params;
	protected ExpressionItem m_object;
	
	public EvaluateContext(VbsArrayFunctionMethod owner)
	{
		m_owner = owner;
		m_params = new Vector<ExpressionItem>();
		m_object = null;
	}
	
	/**
	 * Arguments arrive last one first, popped from the evaluation stack, so each goes in front.
	 */
	public void AddParam(ExpressionItem item)
	{
		m_params.insertElementAt(item, 0);
	}
	
	public void SetObject(ExpressionItem item)
	{
		m_object = item;
	}
	
	public Object Evaluate(IScriptRuntime vbs, int iWrite) throws Exception
	{
		return m_owner.EvaluateWith(vbs, iWrite, m_params, m_object);
	}
}
