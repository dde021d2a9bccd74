package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.runtime.scripting.XoneVBSRuntimeFunction;

/**
 * "Select Case value ... Case a, b ... Case Else ... End Select". Case values are compared in
 * order with the VBScript "=" operator; the first match runs its block, and Case Else runs when
 * none matches.
 */
public class VbsSelectCase extends VbsExecuteItem
{
	protected ExpressionItem m_caseExp;
	protected Vector<ExpressionItem> m_caseValues;
	protected Vector<VbsBlock> m_caseBlocks;
	protected VbsBlock m_defaultCase;
	
	public VbsSelectCase(int codeLine)
	{
		super(codeLine);
		m_caseValues = new Vector<ExpressionItem>();
		m_caseBlocks = new Vector<VbsBlock>();
	}
	
	public void setCaseExp(ExpressionItem exp)
	{
		m_caseExp = exp;
	}
	
	public void AddCase(ExpressionItem value, VbsBlock block)
	{
		m_caseValues.addElement(value);
		m_caseBlocks.addElement(block);
	}
	
	public void setDefaultCase(VbsBlock block)
	{
		m_defaultCase = block;
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		Object value = VbsArrayFunctionMethod.EvaluateTarget(m_caseExp, vbs);
		XoneVBSRuntimeFunction functions = new XoneVBSRuntimeFunction(vbs);
		for(int i = 0; i < m_caseValues.size(); i++)
		{
			Object caseValue = VbsArrayFunctionMethod.EvaluateTarget(m_caseValues.elementAt(i), vbs);
			if(IsTrue(functions.Invoke("=", 0, new Object[] { value, caseValue })))
			{
				m_caseBlocks.elementAt(i).Execute(vbs);
				return;
			}
		}
		if(m_defaultCase != null)
			m_defaultCase.Execute(vbs);
	}
}
