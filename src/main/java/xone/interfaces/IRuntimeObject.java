package xone.interfaces;

/**
 * An object scripts can reach by name: it describes its members through GetTypeInfo and runs them
 * through Invoke.
 */
public interface IRuntimeObject {
	String getName();

	String getDefaultMethod();

	IRuntimeScope getScope();

	IRuntimeTypeInfo GetTypeInfo(String sName);

	Object GetPropertyManager(String sName, Object[] oParams) throws XoneScriptException;

	/**
	 * nInvokeType tells how the member is used: 1 = property set, 2 = property get, otherwise a
	 * call.
	 */
	Object Invoke(String sName, int nInvokeType, Object[] oParams) throws Exception;
}
