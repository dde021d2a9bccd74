/*
 * Makes a script-defined function or sub callable from the VBScript runtime. Invoke enters a new
 * scope owned by this object, binds each argument by position as a formal parameter, registers the
 * definition as the exit target and executes its body. A return value comes from the body
 * assigning to the function's own name, which AssignValue routes into a variable named
 * "XONEFUNC.<name>.RESULT". After the body finishes, that variable is read back, with arrays
 * returned as the variable object itself, and the scope is left. getValue simply calls the
 * function with no arguments.
 */
package xone.runtime.scripting;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.scripting.vbscript.VbsDefFuncSub;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.VbsVar;
import xone.scripting.vbscript.XoneVBSItem;
import xone.scripting.vbscript.XoneVBSVariable;

public class XoneVBSUserFunction extends XoneVBSItem implements IAssignable, IReadable {
	protected VbsDefFuncSub	m_parserData;
	protected Object	m_result;
	/**
	 * True only while the body is running; AssignValue relies on it to reject assignments to the
	 * function name made anywhere else.
	 */
	boolean				m_bIsExecuting;
	
	public XoneVBSUserFunction(String sName, ExecuteItem parserData,  IScriptRuntime runtime) {
		super(sName, null, runtime);
		m_parserData = (VbsDefFuncSub)parserData;
		m_parserData.getBlock().setBreakable(false);
	}

	@Override
	public void AssignValue(Object value) throws Exception {
		//comprobar que estamos ejecutando una función
		//en ese caso, devolver a quien nos llama el objeto de retorno
		IAssignable	outputVar = GetOutputVariable();
		if(outputVar != null )
			outputVar.AssignValue(value);
	}
	
	/**
	 * Throws when the body is not running. Otherwise it adds the result variable, adds it once
	 * more if the lookup misses, and throws if it still cannot be found; the cast below throws
	 * ClassCastException if the item found is not assignable.
	 */
	private IAssignable GetOutputVariable() throws XoneScriptException
	{
		if( m_bIsExecuting ==false ){
			throw new XoneScriptException("No se puede asignar valor a un nombre de función si no es dentro de la propia función.", -1, m_runtime.getCurrentCodeLine());
		}
		//si estamos ejecutando la función, localizar el resultado y devolverlo al scope anterior
		IAssignable retAssigner;
		// For example, a function named "Total" stores its result under "XONEFUNC.Total.RESULT".
		String our_variableName = "XONEFUNC."+this.getName()+".RESULT";
		m_runtime.AddVariable(our_variableName, null);
		if( m_runtime.GetNamedItem(our_variableName, ItemPurpose.ITEM_PURPOSE_ASSIGN )==null)
			m_runtime.AddVariable(our_variableName, null);
		IRuntimeObject obRet = m_runtime.GetNamedItem( our_variableName, ItemPurpose.ITEM_PURPOSE_ASSIGN );
		if ( obRet == null ){
			throw new XoneScriptException("Error asignando el resultado de la función '" + this.getName() + "'", -1, m_runtime.getCurrentCodeLine() );
		}
		retAssigner = (IAssignable)obRet;
		return retAssigner;
	}


	@Override
	public String getDefaultMethod() {
		return this.getName();
	}

	@Override
	public Object Invoke(String sName, int nPurpose, Object[] parameters)
			throws Exception {
		boolean bExecuting = false, bScopeEntered = false;
		// The name must match exactly, case included, because String.equals is used; the error
		// message has {0} replaced with the expected name.
		if(sName.equals(this.getName()) == false ){
			String errorString = this.m_runtime.GetMessage("SYS_MSG_VBS_INVALIDNAME", "VBS Runtime Error. Invalid function name. Expected: '{0}'");
			errorString = errorString.replace("{0}", this.getName());
			throw new XoneScriptException(errorString, -1, this.m_runtime.getCurrentCodeLine() );
		}
		// The scope is entered before the try block, so a failure inside EnterScope itself never
		// triggers the LeaveScope in the handler.
		m_runtime.EnterScope(this);
		try {
			if(m_parserData instanceof VbsScript)
				m_runtime.getCurrentScope().setCurrentScript(m_parserData);
			// When the debugger propagates breaks, it is told about the scope change and breaks
			// here on entry and again after the scope is left.
			if(m_runtime.getDebugger() != null && m_runtime.getDebugger().getPropagateBreak()){
				m_runtime.getDebugger().ScopeChanged();
				m_runtime.getDebugger().Break(true);
			}
			bScopeEntered = true;
			if( parameters != null){
				// Arguments bind by position to the declared variables, each copied into a new
				// XoneVBSVariable. Declared names with no argument stay unbound, and an argument
				// beyond the declared count makes the lookup at that index fail.
				for( int nIndex = 0; nIndex < parameters.length; nIndex++ ){
					VbsVar parseParam = m_parserData.getVariables().elementAt(nIndex);
					XoneVBSVariable curParam = new XoneVBSVariable( parseParam.GetName(), null, this.m_runtime );
					curParam.AssignValue( parameters[nIndex] );					
					m_runtime.getCurrentScope().AddFormalParameter(curParam);
				}
			}
			m_runtime.getCurrentScope().SetExitTarget(m_parserData);			
			bExecuting = true;
			m_bIsExecuting = true;
			m_parserData.Execute(this.m_runtime);
			m_bIsExecuting = false;
			m_runtime.getCurrentScope().SetExitTarget(null);
			bExecuting = false;
			//Extraer el resultado y devolverlo
			String resultString = "XONEFUNC."+this.getName()+".RESULT";
			// Read before LeaveScope so the function's own scope is still current; if the body
			// never assigned its name, nothing is found and the call returns null.
			IRuntimeObject goRet = m_runtime.GetNamedItem(resultString, ItemPurpose.ITEM_PURPOSE_EVAL);
			m_result = goRet;
			if ( m_result != null ) {
				boolean bIsValue = true;
				if ( goRet instanceof IVariable ) {
					IVariable vRet = (IVariable)goRet;
					// Arrays come back as the variable object; any other readable result is
					// replaced by its value, so after "Total = 5" the call returns 5 rather than
					// the variable.
					if ( vRet.IsArray() ) {
						bIsValue = false;
						m_result = goRet;
					}
				}
				if ( bIsValue == true && m_result instanceof IReadable)
					m_result = ((IReadable)goRet).getValue();
			}
			m_runtime.LeaveScope();
			if(m_runtime.getDebugger() != null && m_runtime.getDebugger().getPropagateBreak()){
				m_runtime.getDebugger().ScopeChanged();
				m_runtime.getDebugger().Break(true);
			}
		}
		catch( java.lang.Exception ex){
			// Undo the exit target only if the body failed, and leave the scope only once past the setup
			if(bExecuting)
				m_runtime.getCurrentScope().SetExitTarget(null);
			if(bScopeEntered)
				m_runtime.LeaveScope();
			throw ex;
		}
		
		return m_result;
	}

	@Override
	public Object GetPropertyManager(String infix, Object[] parameters) {
		return null;
	}

	@Override
	public Object getValue() throws Exception {
		// Reading the function as a value calls it with purpose 0 and no arguments.
		return this.Invoke(this.getName(), 0, null);
	}

	@Override
	//TODO:Implementar los vectores en el scripting
	public void AssignValue(Object value, int[] indices) throws Exception {
		throw new XoneScriptException("Error de ejecución. Llamada incorrecta a asignación de un vector.", -1, this.m_runtime.getCurrentCodeLine());
	}

	@Override
	//TODO:Implementar los vectores en el scripting
	public Object getValue(int[] indices) throws Exception {
		throw new XoneScriptException("Error de ejecución. Llamada incorrecta a lectura de un vector usando un nombre de función.", -1, this.m_runtime.getCurrentCodeLine());
	}

}
