package xone.interfaces;

/**
 * Marks a runtime whose scripts can be followed by a debugger.
 */
public interface IDebuggingProcess {
}
