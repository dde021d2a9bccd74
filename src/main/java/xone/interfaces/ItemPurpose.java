package xone.interfaces;

/**
 * Why a named item is looked up in a scope: to read it or to assign to it.
 */
public class ItemPurpose {
	public static final int ITEM_PURPOSE_EVAL = 0;
	public static final int ITEM_PURPOSE_ASSIGN = 1;
}
