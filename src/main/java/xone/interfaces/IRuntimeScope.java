package xone.interfaces;

import java.util.List;

/**
 * One level of named items while a script runs, with the break/exit signals and the position of
 * the code running in it.
 */
public interface IRuntimeScope {
	String getName();

	IRuntimeObject getOwner();

	boolean getIsGlobal();

	IRuntimeObject GetNamedItem(String sName, int nPurpose);

	void SetNamedItem(IRuntimeObject obItem);

	void SetNamedItem(String sName, IRuntimeObject obItem);

	void AddFormalParameter(IRuntimeObject obParameter) throws XoneScriptException;

	void BreakInit();

	void BreakEnd();

	boolean getBreakSignaled();

	IExecuteItem getBreakTarget();

	void SetBreakTarget(IExecuteItem obBreak);

	void Exit();

	void ExitComplete();

	boolean getExitSignaled();

	IExecuteItem getExitTarget();

	void SetExitTarget(IExecuteItem obExit);

	void ActivateErrorCheck();

	void DeactivateErrorCheck();

	boolean getErrorCheck();

	int getCurrentCodeLine();

	void setCurrentCodeLine(int nLine);

	IExecuteItem getCurrentScript();

	void setCurrentScript(IExecuteItem currentScript);

	List<String> getLocalVariables();
}
