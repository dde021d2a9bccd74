package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

/**
 * "Dim a, b(3)": creates each variable in the current scope, arrays with their sizes.
 */
public class VbsDim extends VbsExecuteItem
{
	protected Vector<VbsVar> m_vars;
	
	public VbsDim(int codeLine)
	{
		super(codeLine);
		m_vars = new Vector<VbsVar>();
	}
	
	public void AddVar(VbsVar var)
	{
		m_vars.addElement(var);
	}
	
	public Vector<VbsVar> getVars()
	{
		return m_vars;
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		SetCurrentLine(vbs);
		for(int i = 0; i < m_vars.size(); i++)
		{
			VbsVar var = m_vars.elementAt(i);
			if(var instanceof VbsDefArray)
				vbs.AddVariable(var.GetName(), ((VbsDefArray)var).GetDimensions());
			else
				vbs.AddVariable(var.GetName(), null);
		}
	}
}
