package xone.interfaces;

/**
 * Something a script scope can hold as its current script, break target or exit target.
 */
public interface IExecuteItem {
}
