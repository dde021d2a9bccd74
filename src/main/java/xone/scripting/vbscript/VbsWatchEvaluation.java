package xone.scripting.vbscript;

import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;

/**
 * Code run for a debugger watch. The debugger sends "xpr_debug_result=<expression>"; after
 * running, the value of that variable is the result.
 */
public class VbsWatchEvaluation extends VbsScript
{
	public static final String RESULT_VARIABLE = "xpr_debug_result";
	
	protected Object m_result;
	
	public VbsWatchEvaluation(int codeLine)
	{
		super(codeLine);
		m_sModuleName = "###evaluate###";
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		m_result = null;
		super.Execute(vbs);
		IRuntimeObject item = vbs.GetNamedItem(RESULT_VARIABLE, ItemPurpose.ITEM_PURPOSE_EVAL);
		if(item instanceof IReadable)
			m_result = ((IReadable)item).getValue();
		else
			m_result = item;
	}
	
	public Object getResult()
	{
		return m_result;
	}
}
