package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

/**
 * "For var = start To end [Step step] ... Next". Start, end and step are evaluated once. After
 * each pass the step is added to the variable's current value, so the body may change it. With
 * whole-number bounds and step the counter is an Integer (a Long when too big), otherwise a
 * Double.
 */
public class VbsFor extends VbsExecuteItem
{
	protected VbsVar m_var;
	protected ExpressionItem m_ini;
	protected ExpressionItem m_fin;
	protected ExpressionItem m_step;
	protected VbsBlock m_body;
	
	public VbsFor(int codeLine)
	{
		super(codeLine);
		m_body = new VbsBlock(codeLine);
	}
	
	public void SetVar(VbsVar var)
	{
		m_var = var;
	}
	
	public void SetIni(ExpressionItem ini)
	{
		m_ini = ini;
	}
	
	public void SetFin(ExpressionItem fin)
	{
		m_fin = fin;
	}
	
	public void SetStep(ExpressionItem step)
	{
		m_step = step;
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
	
	private static boolean IsWhole(Object value)
	{
		return value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte;
	}
	
	private static Object MakeCounter(double dValue, boolean bWhole)
	{
		if(!bWhole)
			return Double.valueOf(dValue);
		long nValue = (long)dValue;
		if(nValue >= Integer.MIN_VALUE && nValue <= Integer.MAX_VALUE)
			return Integer.valueOf((int)nValue);
		return Long.valueOf(nValue);
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		Object oIni = VbsArrayFunctionMethod.EvaluateTarget(m_ini, vbs);
		Object oFin = VbsArrayFunctionMethod.EvaluateTarget(m_fin, vbs);
		Object oStep = m_step == null ? Integer.valueOf(1) : VbsArrayFunctionMethod.EvaluateTarget(m_step, vbs);
		boolean bWhole = IsWhole(oIni) && IsWhole(oFin) && IsWhole(oStep);
		double dFin = NumberUtils.SafeToDouble(oFin);
		double dStep = NumberUtils.SafeToDouble(oStep);
		
		Object target = m_var.Evaluate(vbs, 1);
		if(!(target instanceof IAssignable))
		{
			String strMessage = vbs.GetMessage("SYS_MSG_VBS_CANNOTASSIGN", "VBS Runtime Error. Assignment target expected.");
			throw new XoneScriptException(strMessage, -1, getCodeLine());
		}
		IAssignable counter = (IAssignable)target;
		double dCurrent = NumberUtils.SafeToDouble(oIni);
		counter.AssignValue(MakeCounter(dCurrent, bWhole));
		
		VbsWhile.EnterLoop(vbs, this);
		try
		{
			while(dStep >= 0 ? dCurrent <= dFin : dCurrent >= dFin)
			{
				if(!VbsWhile.RunLoopBody(vbs, m_body))
					break;
				SetCurrentLine(vbs);
				if(counter instanceof IReadable)
					dCurrent = NumberUtils.SafeToDouble(((IReadable)counter).getValue());
				dCurrent += dStep;
				counter.AssignValue(MakeCounter(dCurrent, bWhole));
			}
		}
		finally
		{
			VbsWhile.LeaveLoop(vbs);
		}
	}
}
