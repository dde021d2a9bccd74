package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.utils.StringUtils;

/**
 * A member statement written with "(" right after the dot: the arguments go to the default member
 * of the value. A real member name is read first.
 */
public class VbsMethodDefault extends VbsMethod
{
	public VbsMethodDefault(String sName, int nParams, ExpressionItem host, int codeLine)
	{
		super(sName, nParams, host, codeLine);
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		Object target = VbsArrayFunctionMethod.EvaluateTarget(m_host, vbs);
		Object[] values = VbsArrayFunctionMethod.EvaluateParams(vbs, m_expParams);
		if(!StringUtils.IsEmptyString(m_sName) && !VbsArrayFunctionMethod.DEFAULT_METHOD_NAME.equals(m_sName))
			target = VbsArrayFunctionMethod.InvokeMember(vbs, 0, GetTargetObject(vbs, target), m_sName, new Object[0], false, getCodeLine());
		VbsArrayFunctionMethod.ApplyDefault(vbs, 0, target, values, m_sName, getCodeLine());
	}
}
