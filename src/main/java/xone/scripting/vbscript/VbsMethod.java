package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.XoneScriptException;

/**
 * "obj.Member arg1, arg2" as a statement: calls a member of the object the host item evaluates
 * to.
 */
public class VbsMethod extends VbsFunctionSubMethod
{
	protected ExpressionItem m_host;
	
	public VbsMethod(String sName, int nParams, ExpressionItem host, int codeLine)
	{
		super(sName, nParams, codeLine);
		m_host = host;
	}
	
	public ExpressionItem GetHostObject()
	{
		return m_host;
	}
	
	public void SetObject(ExpressionItem host)
	{
		m_host = host;
	}
	
	protected IRuntimeObject GetTargetObject(IScriptRuntime vbs, Object target) throws Exception
	{
		if(!(target instanceof IRuntimeObject))
		{
			String strMessage = vbs.GetMessage("SYS_MSG_VBS_OBJECTREQUIRED", "VBS Runtime Error. Object required for '{0}'.").replace("{0}", m_sName);
			throw new XoneScriptException(strMessage, -1, getCodeLine());
		}
		return (IRuntimeObject)target;
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		Object target = VbsArrayFunctionMethod.EvaluateTarget(m_host, vbs);
		IRuntimeObject obj = GetTargetObject(vbs, target);
		Object[] values = VbsArrayFunctionMethod.EvaluateParams(vbs, m_expParams);
		VbsArrayFunctionMethod.InvokeMember(vbs, 0, obj, m_sName, values, true, getCodeLine());
	}
}
