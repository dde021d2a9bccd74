/*
 * Holds the runtime state of one VBScript execution scope. It keeps a case-insensitive table of
 * local items, a separate table of formal parameters, flags that signal Break and Exit, and stacks
 * that let nested constructs install their own break and exit targets and later restore the outer
 * ones. Names are lowercased with Locale.US both when stored and when looked up, and a parameter
 * wins over a local with the same name. Formal parameters must be added before any local item is
 * stored, and AddFormalParameter enforces this. Error checking starts active in both constructors.
 */
package xone.runtime.scripting;

import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IVariable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.scripting.vbscript.VbsScript;
import xone.utils.StringUtils;

public class XoneVBSRuntimeScope implements IRuntimeScope {
	protected IRuntimeObject				m_execObject;
	/**
	 * Only the three-argument constructor sets this; the two-argument one leaves it false.
	 */
	protected boolean						m_bGlobalScope;
	protected Hashtable<String, IRuntimeObject>		m_lstItems;
	protected Hashtable<String, IRuntimeObject>		m_lstFormalParameters;
	protected boolean						m_bErrorCheckCondition;
	protected IMessageHolder				m_messages;
	protected int							m_nCurrentCodeLine;
	protected VbsScript						m_currentScript;
	protected boolean						m_bBreakSignaled;
	protected boolean						m_bExitSignaled;
	/**
	 * The active break target; targets it replaced wait on m_stkBreakTargets and are restored by
	 * SetBreakTarget(null).
	 */
	protected ExecuteItem m_breakTarget;
	protected Stack<ExecuteItem>			m_stkBreakTargets;
	protected ExecuteItem	m_exitTarget;
	protected Stack<ExecuteItem>			m_stkExitTargets;

	public XoneVBSRuntimeScope(IRuntimeObject execObject,IMessageHolder messages, boolean bGlobalScope){
		m_execObject = execObject;
		m_bGlobalScope = bGlobalScope;
		m_lstFormalParameters = new Hashtable<String, IRuntimeObject>();
		m_lstItems = new Hashtable<String, IRuntimeObject>();
		m_stkBreakTargets = new Stack<ExecuteItem>();
		m_stkExitTargets = new Stack<ExecuteItem>();
		this.ActivateErrorCheck();
		m_messages = messages;
	}

	/**
	 * Same setup as the three-argument constructor, but the scope is never global.
	 */
	public XoneVBSRuntimeScope(IRuntimeObject execObject,IMessageHolder messages){
		m_execObject = execObject;		
		m_lstFormalParameters = new Hashtable<String, IRuntimeObject>();
		m_lstItems = new Hashtable<String, IRuntimeObject>();
		m_stkBreakTargets = new Stack<ExecuteItem>();
		m_stkExitTargets = new Stack<ExecuteItem>();
		this.ActivateErrorCheck();
		m_messages = messages;
	}
	
	@Override
	public String getName() {
		if(m_execObject == null)
			return "";
		else
		return m_execObject.getName();		
	}
	
	@Override
	public boolean getBreakSignaled()
	{
		return m_bBreakSignaled;
	}

	@Override
	public IRuntimeObject getOwner()
	{
		return m_execObject;
	}
	
	@Override
	public boolean getExitSignaled()
	{
		return m_bExitSignaled;
	}
	
	@Override
	public ExecuteItem getBreakTarget()
	{
		return m_breakTarget;
	}

	@Override
	public IExecuteItem getExitTarget()
	{
		return m_exitTarget;
	}

	@Override
	public boolean getIsGlobal(){
		return m_bGlobalScope;
	}
	
	@Override
	public IRuntimeObject GetNamedItem(String sName, int nPurpose) {
		IRuntimeObject  ret = null;
		// For assignment, the owner's own name, matched ignoring case, resolves to the owner
		// before either table is consulted; for example, inside function "Sum" an assignment to
		// "SUM" returns the function object itself. For any other purpose, and for other names,
		// the lookup falls through to parameters and then to locals.
		if (nPurpose == ItemPurpose.ITEM_PURPOSE_ASSIGN && m_execObject != null && sName.compareToIgnoreCase(m_execObject.getName()) == 0 ) {
			return m_execObject;
		}
		// Locale.US keeps keys the same on every device, so locale-specific case rules such as the
		// Turkish dotted i cannot split one name into two keys.
		sName = sName.toLowerCase(Locale.US);
		if( m_lstFormalParameters.containsKey(sName) ){
			ret = m_lstFormalParameters.get(sName);
		}
		else if( m_lstItems.containsKey(sName) ){
			ret = m_lstItems.get(sName);
		}
		return ret;		
	}

	@Override
	public void SetNamedItem(IRuntimeObject obItem) {
		// An item with an empty name is ignored without error; an existing local with the same
		// lowercased name is replaced.
		if( StringUtils.IsEmptyString(obItem.getName()) == false ){
			String keyName = obItem.getName().toLowerCase(Locale.US);
			m_lstItems.put(keyName, obItem );
		}
		
	}

	@Override
	public void SetNamedItem(String sName, IRuntimeObject obItem) {
		// An empty name falls back to the item's own name. A null item with a name removes that
		// local, and a null item with no name does nothing.
		if( StringUtils.IsEmptyString(sName) && obItem != null ){
			sName = obItem.getName();
		}
		if( StringUtils.IsEmptyString(sName) == false ){
			if( obItem != null )
				m_lstItems.put(sName.toLowerCase(Locale.US), obItem );
			else
				m_lstItems.remove(sName.toLowerCase(Locale.US));
		}
	}

	@Override
	public void AddFormalParameter(IRuntimeObject obParameter)
			throws XoneScriptException {
		// Storing any local earlier makes this throw; adding a second parameter with the same name
		// replaces the first.
		if( m_lstItems.size() > 0 ){
			throw new XoneScriptException(m_messages.GetMessage("SYS_MSG_VBS_PARAMERROR", "VBS Runtime Error. Formal parameter addition needs to be done before any other operation. This scope has already been used to add local elements."), -1, 0);
		}
		String keyName = obParameter.getName().toLowerCase(Locale.US);
		this.m_lstFormalParameters.put(keyName, obParameter);
	}

	@Override
	public void BreakInit()
	{
		this.m_bBreakSignaled = true;

	}

	@Override
	public void BreakEnd()
	{
		this.m_bBreakSignaled = false;
	}

	@Override
	public void SetBreakTarget(IExecuteItem obBreak){
		// A non-null target pushes the current one, if any, and takes its place; null pops the
		// previous one back. For example, with loop A then nested loop B, set(B) pushes A,
		// set(null) restores A, and a second set(null) leaves no target.
		if(obBreak != null){
			if( this.m_breakTarget != null )
			m_stkBreakTargets.push(m_breakTarget);
			// Anything that is not an ExecuteItem fails this cast with ClassCastException.
			m_breakTarget = (ExecuteItem)obBreak;
		}
		else {
			if( m_stkBreakTargets.size() > 0 )
				m_breakTarget = m_stkBreakTargets.pop();
			else
				m_breakTarget = null;
		}
	}

	@Override
	public void Exit()
	{
		this.m_bExitSignaled = true;
	}

	@Override
	public void SetExitTarget(IExecuteItem execItem){
		// Exit targets stack the same way as break targets; XoneVBSUserFunction installs its
		// definition before running the body and passes null afterward to restore the outer
		// target.
		if( execItem != null ){
			if( m_exitTarget != null )
				m_stkExitTargets.push(m_exitTarget);
			m_exitTarget = (ExecuteItem)execItem;
		}
		else {
			if( m_stkExitTargets.size() > 0 )
				m_exitTarget = m_stkExitTargets.pop();
			else
				m_exitTarget = null;
		}
	}

	@Override
	public void ExitComplete()
	{
		this.m_bExitSignaled = false;
	}

	@Override
	public void ActivateErrorCheck() {
		m_bErrorCheckCondition = true;
	}

	@Override
	public void DeactivateErrorCheck() {
		m_bErrorCheckCondition = false;
	}

	@Override
	public boolean getErrorCheck() {
		return m_bErrorCheckCondition;
	}

	@Override
	public int getCurrentCodeLine() {
		return m_nCurrentCodeLine;
	}

	@Override
	public void setCurrentCodeLine(int nLine) {
		m_nCurrentCodeLine = nLine;		
	}

	@Override
	public IExecuteItem getCurrentScript() {
		return m_currentScript;
	}

	@Override
	public void setCurrentScript(IExecuteItem currentScript) {
		// The item must be a VbsScript or this cast throws ClassCastException.
		m_currentScript = (VbsScript)currentScript;		
	}

	@Override
	public List<String> getLocalVariables() {
		// Collects the lowercased keys of locals, then of parameters, whose object is an
		// IVariable. Order within each table follows Hashtable enumeration and is not fixed, and a
		// name stored in both tables appears twice.
		List<String> ret = new ArrayList<String>();
		Enumeration<String> keys = m_lstItems.keys();
		IRuntimeObject item;
		String key;
		while(keys.hasMoreElements()){
			key = keys.nextElement();
			item = m_lstItems.get(key);
			if(item instanceof IVariable)
				ret.add(key);
		}
		if(m_lstFormalParameters != null){
			keys = m_lstFormalParameters.keys();
			while(keys.hasMoreElements()){
				key = keys.nextElement();
				item = m_lstFormalParameters.get(key);
				if(item instanceof IVariable)
					ret.add(key);
			}
		}
		return ret;
	}
}
