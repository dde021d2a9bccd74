package xone.scripting.vbscript;

import java.util.Vector;

import xone.interfaces.ExecuteItem;

/**
 * A Function or Sub definition: its name, its parameter names (as VbsVar, in order) and its body.
 * Running it is left to XoneVBSUserFunction, which opens the scope and binds the arguments.
 */
public abstract class VbsDefFuncSub extends VbsScript
{
	protected String m_sName;
	protected Vector<VbsVar> m_vars;
	protected String m_sFileName;
	
	public VbsDefFuncSub(String sName, int codeLine)
	{
		super(codeLine);
		m_sName = sName;
		m_vars = new Vector<VbsVar>();
	}
	
	public String getName()
	{
		return m_sName;
	}
	
	public void setName(String sName)
	{
		m_sName = sName;
	}
	
	public void AddVar(String sName, int codeLine)
	{
		VbsVar var = new VbsVar(sName, codeLine);
		if(m_owner != null)
			var.setLine(m_owner.GetLine(codeLine));
		m_vars.addElement(var);
	}
	
	public Vector<VbsVar> getVariables()
	{
		return m_vars;
	}
	
	/**
	 * Shares the function list of the script being parsed, so the definition sees its siblings.
	 */
	public void SetFunctions(Vector<ExecuteItem> functions)
	{
		if(functions != null)
			m_functions = functions;
	}
	
	public String getFileName()
	{
		return m_sFileName;
	}
	
	public void setFileName(String sFileName)
	{
		m_sFileName = sFileName;
	}
}
