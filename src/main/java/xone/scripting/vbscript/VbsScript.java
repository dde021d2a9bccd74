package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeScope;

/**
 * A parsed unit that can be run on its own: a module's program, a function or sub, or a debugger
 * watch. It holds a body and the functions and subs defined beside it.
 */
public abstract class VbsScript extends VbsExecuteItem
{
	protected VbsBlock m_body;
	protected Vector<ExecuteItem> m_functions;
	protected String m_sModuleName;
	
	public VbsScript(int codeLine)
	{
		super(codeLine);
		m_body = new VbsBlock(codeLine);
		m_functions = new Vector<ExecuteItem>();
	}
	
	public void AddBody(ExecuteItem item)
	{
		m_body.Add(item);
	}
	
	public VbsBlock getBlock()
	{
		return m_body;
	}
	
	/**
	 * Adds every definition not already listed, so calling it again after a later parse only
	 * appends the new ones.
	 */
	public void AddFunctions(Hashtable<String, ExecuteItem> funcs)
	{
		for(Enumeration<ExecuteItem> e = funcs.elements(); e.hasMoreElements();)
		{
			ExecuteItem item = e.nextElement();
			if(!m_functions.contains(item))
				m_functions.addElement(item);
		}
	}
	
	/**
	 * The live list: definitions parsed inside this script share it.
	 */
	public Vector<ExecuteItem> getFunctions()
	{
		return m_functions;
	}
	
	/**
	 * Ready once the module that parsed it is attached.
	 */
	public boolean IsReady()
	{
		return m_owner != null;
	}
	
	public String getModuleName()
	{
		if(m_sModuleName == null && m_owner != null)
			return m_owner.getModuleName();
		return m_sModuleName;
	}
	
	@Override
	public void setOwner(VbsFScript owner)
	{
		super.setOwner(owner);
		m_body.setOwner(owner);
	}
	
	/**
	 * Runs the body. An exit signalled inside it (Exit Sub, Return...) ends here.
	 */
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		m_body.Execute(vbs);
		IRuntimeScope scope = vbs.getCurrentScope();
		if(scope != null && scope.getExitSignaled())
			scope.ExitComplete();
	}
}
