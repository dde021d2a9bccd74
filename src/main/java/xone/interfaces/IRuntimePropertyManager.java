package xone.interfaces;

/**
 * Stands for one property of a runtime object inside a script expression; getValue reads the
 * property's current value.
 */
public interface IRuntimePropertyManager {
	Object getValue() throws Exception;
}
