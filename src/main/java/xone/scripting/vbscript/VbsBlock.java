package xone.scripting.vbscript;

import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

/**
 * A list of statements run in order. It stops early when the scope signals an exit (Exit
 * Function, Exit Sub, Return) or, unless made unbreakable, a break (Exit For, Exit Do). While
 * "On Error Resume Next" is active in the scope, a failing statement fills the Err object and the
 * next statement runs.
 */
public class VbsBlock extends VbsExecuteItem
{
	protected Vector<ExecuteItem> m_items;
	protected boolean m_bBreakable;
	
	public VbsBlock(int codeLine)
	{
		super(codeLine);
		m_items = new Vector<ExecuteItem>();
		m_bBreakable = true;
	}
	
	/**
	 * Empty statements (null) are not stored.
	 */
	public void Add(ExecuteItem item)
	{
		if(item != null)
			m_items.addElement(item);
	}
	
	public Vector<ExecuteItem> getItems()
	{
		return m_items;
	}
	
	public void setBreakable(boolean bBreakable)
	{
		m_bBreakable = bBreakable;
	}
	
	public boolean getBreakable()
	{
		return m_bBreakable;
	}
	
	@Override
	public void Execute(IScriptRuntime vbs) throws Exception
	{
		for(int i = 0; i < m_items.size(); i++)
		{
			IRuntimeScope scope = vbs.getCurrentScope();
			if(scope != null)
			{
				if(scope.getExitSignaled())
					return;
				if(m_bBreakable && scope.getBreakSignaled())
					return;
			}
			VbsExecuteItem item = (VbsExecuteItem)m_items.elementAt(i);
			try
			{
				item.Execute(vbs);
			}
			catch(Exception e)
			{
				if(HandleError(vbs, e))
					continue;
				if(e instanceof XoneFailWithMessageException || (e instanceof XoneScriptException && StringUtils.SafeToString(e.getMessage()).contains("\nIn line number: ")))
					throw e;
				// Any other runtime error, the interpreter's own ones included, is raised with its line (a script
				// error's own, else the failing statement's), as parse errors are.
				XoneScriptException se = e instanceof XoneScriptException ? (XoneScriptException)e : null;
				int nLine = se != null && se.getLine() > 0 ? se.getLine() : item.getCodeLine();
				String sMessage = StringUtils.IsEmptyString(e.getMessage()) ? e.toString() : e.getMessage();
				throw new XoneScriptException(e, sMessage + "\nIn line number: " + nLine, se != null ? se.getCode() : -1, nLine);
			}
		}
	}
	
	/**
	 * With error checking off in the current scope, the error goes to the Err object and true is
	 * returned, so the block carries on.
	 */
	protected boolean HandleError(IScriptRuntime vbs, Exception e)
	{
		IRuntimeScope scope = vbs.getCurrentScope();
		if(scope == null || scope.getErrorCheck())
			return false;
		int nCode = -1;
		if(e instanceof XoneScriptException)
			nCode = ((XoneScriptException)e).getCode();
		String sMessage = e.getMessage();
		if(StringUtils.IsEmptyString(sMessage))
			sMessage = e.toString();
		IRuntimeObject err = vbs.GetNamedItem("Err", ItemPurpose.ITEM_PURPOSE_EVAL);
		if(err != null)
		{
			try
			{
				err.Invoke("number", 1, new Object[] { Integer.valueOf(nCode) });
				err.Invoke("description", 1, new Object[] { sMessage });
			}
			catch(Exception ex)
			{
				// The statement error stays ignored even if Err cannot record it.
			}
		}
		return true;
	}
}
