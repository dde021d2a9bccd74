package xone.scripting.vbscript;

import java.util.Stack;
import java.util.Vector;

/**
 * The postfix item list of a VbsExpression. Element 0 is the bottom of the stack, the item
 * evaluated first.
 */
public class ExpressionStack extends Stack<ExpressionItem>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fills lst in evaluation order, bottom item first, which is the reverse of the order the
	 * items would be popped in. The stack itself is left unchanged.
	 */
	public void CopyAndReverse(Vector<ExpressionItem> lst)
	{
		lst.removeAllElements();
		for(int i = 0; i < size(); i++)
			lst.addElement(elementAt(i));
	}
}
