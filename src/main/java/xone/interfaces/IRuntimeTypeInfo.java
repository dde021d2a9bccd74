package xone.interfaces;

/**
 * Describes one member of a runtime object: its name, its kind (see RuntimeTypeInfoType) and its
 * parameters.
 */
public interface IRuntimeTypeInfo {
	String getName();

	void AddParam(String sName, int nType, boolean bIsOptional);
}
