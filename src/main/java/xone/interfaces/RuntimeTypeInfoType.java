package xone.interfaces;

/**
 * Kinds of member a runtime object describes through IRuntimeTypeInfo.
 */
public class RuntimeTypeInfoType {
	public static final int RTTI_PROPERTY = 1;
	public static final int RTTI_FUNCTION = 2;
}
