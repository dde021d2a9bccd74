package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.XoneScriptException;

/**
 * A member of an object inside an expression, as in "obj.Name" or "obj.Item(1)". The object is
 * another expression item: while a VbsExpression is evaluated it is set to the value popped from
 * the stack.
 */
public class VbsMethodExp extends VbsArrayFunctionMethod
{
	protected ExpressionItem m_object;
	protected boolean m_bOwnsMethod;
	
	public VbsMethodExp(String sName, int nParams, ExpressionItem object, int codeLine)
	{
		super(sName, nParams, codeLine);
		m_object = object;
		m_bOwnsMethod = false;
	}
	
	/**
	 * Takes name, argument count and argument expressions from a call already parsed.
	 */
	public VbsMethodExp(VbsArrayFunctionMethod func, ExpressionItem object)
	{
		super(func.GetName(), func.GetParamsCount(), func.getCodeLine());
		m_expParams = func.GetExpParams();
		m_object = object;
		m_bOwnsMethod = false;
	}
	
	public ExpressionItem GetObject()
	{
		return m_object;
	}
	
	public void SetObject(ExpressionItem object)
	{
		m_object = object;
	}
	
	/**
	 * Set when this member is itself the target of an assignment.
	 */
	public void SetOwnsMethod(boolean bOwnsMethod)
	{
		m_bOwnsMethod = bOwnsMethod;
	}
	
	public boolean GetOwnsMethod()
	{
		return m_bOwnsMethod;
	}
	
	@Override
	protected ExpressionItem GetObjectItem()
	{
		return m_object;
	}
	
	protected IRuntimeObject GetTargetObject(IScriptRuntime vbs, ExpressionItem object) throws Exception
	{
		Object target = EvaluateTarget(object, vbs);
		if(!(target instanceof IRuntimeObject))
		{
			String strMessage = vbs.GetMessage("SYS_MSG_VBS_OBJECTREQUIRED", "VBS Runtime Error. Object required for '{0}'.").replace("{0}", m_sName);
			throw new XoneScriptException(strMessage, -1, getCodeLine());
		}
		return (IRuntimeObject)target;
	}
	
	@Override
	protected Object Call(IScriptRuntime vbs, int iWrite, Object[] values, ExpressionItem object) throws Exception
	{
		IRuntimeObject target = GetTargetObject(vbs, object);
		return InvokeMember(vbs, iWrite, target, m_sName, values, false, getCodeLine());
	}
	
	@Override
	public void Dump(int iTabs)
	{
		System.out.print(GenerateLeader(iTabs) + "VbsMethodExp::<" + m_sName + "> params " + m_nParams + "\r\n");
		if(m_object != null)
			m_object.Dump(iTabs + 1);
	}
}
