package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.utils.StringUtils;

/**
 * Arguments applied to the default member of a value, as in "f(1)(2)". With a name, that member
 * is read first and the arguments go to the default member of its value.
 */
public class VbsMethodExpDefault extends VbsMethodExp
{
	public VbsMethodExpDefault(String sName, int nParams, ExpressionItem object, int codeLine)
	{
		super(sName, nParams, object, codeLine);
	}
	
	public VbsMethodExpDefault(VbsArrayFunctionMethod func, ExpressionItem object)
	{
		super(func, object);
	}
	
	@Override
	protected Object Call(IScriptRuntime vbs, int iWrite, Object[] values, ExpressionItem object) throws Exception
	{
		Object target = EvaluateTarget(object, vbs);
		if(!StringUtils.IsEmptyString(m_sName) && !DEFAULT_METHOD_NAME.equals(m_sName))
			target = InvokeMember(vbs, 0, GetTargetObject(vbs, new VbsVariant(target, getCodeLine())), m_sName, new Object[0], false, getCodeLine());
		return ApplyDefault(vbs, iWrite, target, values, m_sName, getCodeLine());
	}
}
