package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

/**
 * "Name arg1, arg2" or "Name(arg)" as a statement. It runs through a VbsFunction node that shares
 * its argument list; the result is dropped.
 */
public class VbsFunctionSub extends VbsFunctionSubMethod
{
	protected VbsFunction m_function;
	
	public VbsFunctionSub(String sName, int nParams, int codeLine)
	{
		super(sName, nParams, codeLine);
		m_function = new VbsFunction(sName, nParams, codeLine);
		m_expParams = m_function.GetExpParams();
	}
	
	public VbsFunction GetFunction()
	{
		return m_function;
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		m_function.Evaluate(vbs, 0);
	}
}
