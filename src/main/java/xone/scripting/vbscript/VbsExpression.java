/*
 * Evaluates one expression held as a sequence of ExpressionItems, walking them in order with an
 * operand stack, postfix style. Literals are pushed as they are. Functions and method calls pop
 * their arguments, and for methods also the target object, then push their result. Any other item
 * is evaluated on its own. Results that are not ExpressionItems are wrapped in VbsVariant so the
 * stack holds one type. A write flag lets the final item yield an assignable target instead of a
 * value. Exactly one item must remain at the end, and a VbsVariant result is unwrapped before it
 * is returned.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Stack;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

public class VbsExpression extends ExpressionItem
{
	/**
	 * Items in the order they were pushed while building the expression. Evaluate works on a
	 * reversed copy made by CopyAndReverse rather than popping this stack directly.
	 */
	protected ExpressionStack m_stack;
	
	public VbsExpression(int codeLine)
	{
		super(codeLine);
		
		m_stack = new ExpressionStack();
	}
	
	public void push(ExpressionItem item)
	{
		m_stack.push(item);
	}
	
	public ExpressionItem pop()
	{
		return m_stack.pop();
	}
	
	public ExpressionItem peek()
	{
		return m_stack.peek();
	}
	
	/**
	 * Copies the items in index order without reversing them, unlike the copy that Evaluate makes.
	 */
	public Vector<ExpressionItem> ToList()
	{
		Vector<ExpressionItem> lst = new Vector<ExpressionItem>();
		
		for(int i = 0; i < m_stack.size(); i++)
		{
			lst.addElement(m_stack.elementAt(i));
		}
		
		return lst;
	}
 
 	public ExpressionStack GetStack()
	{
		return m_stack;
	}
 
	/**
	 * Overloads rather than overrides equals(Object), so Java picks it only when the argument's
	 * static type is VbsExpression. Two expressions match when they hold the same number of items
	 * and each pair at the same index is equal by the items' own equals.
	 */
	public boolean equals(VbsExpression comp)
	{
		if(comp == null)
			return false;
		
		ExpressionStack aStack = comp.GetStack();
		
		if(aStack.size() != m_stack.size())
			return false;
		
		for(int i = 0; i < m_stack.size(); i++)
		{
			if(!m_stack.elementAt(i).equals(aStack.elementAt(i)))
			{
				return false;
			}
		}
		
		return true;		
	}
	
	/**
	 * Prints a header with the identity hash, then each item indented two tabs deeper than the
	 * header.
	 */
	public void Dump(int iTabs)
	{
		String strLeader = GenerateLeader(iTabs);
		String strDump = strLeader + "VbsExpression::<" + hashCode() + ">\r\n";
		
		System.out.print(strDump);
		
		if(m_stack.size() > 0)
		{
			strDump = strLeader + "\tItems:\r\n";
			
			System.out.print(strDump);
			
			for(int i = 0; i < m_stack.size(); i++)
			{
				ExpressionItem item = m_stack.elementAt(i);
				
				item.Dump(iTabs + 2);
			}
		}
		
	}
	
	/**
	 * A non-zero iWrite asks for something to assign to instead of a value, and it is passed on
	 * only to the final item. Throws if the items leave anything other than exactly one operand.
	 */
	public Object Evaluate(IScriptRuntime vbs, int iWrite) throws Exception
	{
		//Convert stack to list for preserve the stack order
		Vector<ExpressionItem> lst = new Vector<ExpressionItem>();
		m_stack.CopyAndReverse(lst);
		
		
		int iCount = lst.size();
		Stack<ExpressionItem> stack = new Stack<>();
		
		Object retValue = null;
		
		// Worked case: for iWrite 1 and three items, items 0 and 1 are evaluated with write flag 0
		// and item 2 with 1, so only the outermost step may resolve to a target.
		for(int i = 0; i < iCount; i++)
		{
			ExpressionItem item = lst.elementAt(i);
			
			if(item instanceof VbsVariant)
			{
				stack.push(item);
			}
			else if(item instanceof VbsFunction)
			{
				int iWFinal = 0;
				
				if(iWrite == 0)
				{
					iWFinal = 0;
				}
				else
				{
					if(i == iCount - 1)
						iWFinal = 1;
					else
						iWFinal = 0;
				}
				
				retValue = EvaluateFunction(vbs, iWFinal, (VbsFunction)item, stack);				
				
				// Wrapping keeps the stack typed as ExpressionItem; a null result becomes a
				// VbsVariant holding null.
				if(!(retValue instanceof ExpressionItem))
				{
					retValue = new VbsVariant(retValue, item.getCodeLine());
				}
				
				stack.push((ExpressionItem)retValue);
			}
	 		else if(item instanceof VbsMethodExp)
			{
 				VbsMethodExp exp = ((VbsMethodExp)item);
 				
 				int iWFinal = 0;
				
				if(iWrite == 0)
				{
					iWFinal = 0;
				}
				else
				{
					if(i == iCount - 1)
						iWFinal = 1;
					else
						iWFinal = 0;
				}
				
 				try
 				{
 					retValue = EvaluateMethodExp(vbs, iWFinal, exp, stack);
 				}
 				catch(XoneScriptException e)
 				{
 					// We have detected a function/property call with arguments!
 					if(e.getCode() == -179001)
 					{
 						VbsMethodExpDefault exp2 = null;
 						
 						// Looks ahead from the next item for the VbsMethodExpDefault whose object
 						// is this very method item, and the first match wins. If there is none, an
 						// error naming the member is raised.
 						for(int j = i + 1; j < lst.size(); j++)
						{
							ExpressionItem item2 = lst.elementAt(j);
							
							if(item2 instanceof VbsMethodExpDefault && ((VbsMethodExpDefault)item2).GetObject().equals(exp))
							{
								exp2 = ((VbsMethodExpDefault)item2);
								break;
							}
						}
 						
						if(exp2 == null)
						{
							String strMessage = vbs.GetMessage("SYS_MSG_VBS_INCORRECTFUNCPROP", "VBS Runtime Error. Incorrect Function/Property '{0}'").replace("{0}", exp.GetName());
	   				   		throw new XoneScriptException(strMessage, -1, getCodeLine());
						}
 						else
 						{
 							// The later default-member item is given this member's name. Because
 							// the call threw, retValue still holds the previous step's result, or
 							// null on the first item, and that value is wrapped and pushed in this
 							// item's place.
 							exp2.SetName(exp.GetName());
 							
 							if(!(retValue instanceof ExpressionItem))
							{
 								retValue = new VbsVariant(retValue, item.getCodeLine());
							}
 							
 							stack.push((ExpressionItem)retValue);
 							continue;
 						}
 						
 					}
 					
 					// Every other script error code propagates unchanged.
 					throw e;
 				}
 				
 				// Write mode: the result must be assignable; otherwise take the property value
 				if(iWrite != 0 && (iWrite != 1 || i >= iCount - 1))
				{
					// With iWrite 1, only the last item is checked; any other non-zero iWrite,
					// such as 2, checks every method item. Both IRuntimeObject and IAssignable are
					// required.
					if(!(retValue instanceof IRuntimeObject))
					{
						String strMessage = vbs.GetMessage("SYS_MSG_VBS_CANNOTWRITEFUNC", "VBS Runtime Error. Result for function '{0}' cannot be written to.").replace("{0}", exp.GetName());
   				   		throw new XoneScriptException(strMessage, -1, getCodeLine());
   				   	}
					
					if(!(retValue instanceof IAssignable))
					{
						String strMessage = vbs.GetMessage("SYS_MSG_VBS_CANNOTWRITEFUNC", "VBS Runtime Error. Result for function '{0}' cannot be written to.").replace("{0}", exp.GetName());
   				   		throw new XoneScriptException(strMessage, -1, getCodeLine());
   				   	}
				}
 				else if(retValue instanceof IRuntimeObject && retValue instanceof IRuntimePropertyManager)
				{
					retValue = ((IRuntimePropertyManager)retValue).getValue();
				}
 				
 				if(!(retValue instanceof ExpressionItem))
				{
					retValue = new VbsVariant(retValue, item.getCodeLine());
				}
 				
 				stack.push((ExpressionItem)retValue);
			}
			else
			{
				int iWFinal = 0;
				
				if(iWrite == 0)
				{
					iWFinal = 0;
				}
				else
				{
					if(i == iCount - 1)
						iWFinal = 1;
					else
						iWFinal = 0;
				}
				
				// ejecutamos normamente los evaluables.
				retValue = item.Evaluate(vbs, iWFinal);
				
				if(!(retValue instanceof ExpressionItem))
				{
					retValue = new VbsVariant(retValue, item.getCodeLine());
				}
				
				stack.push((ExpressionItem)retValue);
			}
			
			
		}
		
		// Zero items left means nothing was produced. Two or more means some operands were never
		// consumed, for example two literals with nothing taking them.
		if(stack.size() != 1)
		{
			String strMessage = vbs.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEEXPR", "VBS Runtime Error. Expression cannot be evaluated.");
	   		throw new XoneScriptException(strMessage, -1, getCodeLine());
		}
		else
		{
			Object retVal = stack.pop();
			// Callers get the raw value rather than the wrapper; other ExpressionItems are
			// returned as they are.
			if(retVal instanceof VbsVariant)
			{
				retVal = ((VbsVariant)retVal).getValue();
			}
			return retVal;
		}
	}
	
	/**
	 * Pops the method's arguments and then its target object from the shared operand stack,
	 * evaluates the call, and returns the raw result; the caller wraps and pushes it.
	 */
	private Object EvaluateMethodExp(IScriptRuntime vbs, int iWrite, VbsMethodExp exp, Stack<ExpressionItem> stack) throws Exception
   {
   	// Guards only the argument count. With the default template, 2 expected and 1 available yields
   	// "Expected: 2 Available: 1".
   	if(exp.GetParamsCount() > stack.size())
	   {
	   	String strMessage = vbs.GetMessage("SYS_MSG_VBS_MISSINGPARAMS", "VBS Runtime Error. Missing parameters for Function '{0}'. Expected: {1} Available: {2}.");
	   	
	   	strMessage = strMessage.replace("{0}", exp.GetName());
	   	strMessage = strMessage.replace("{1}", StringUtils.SafeToString(exp.GetParamsCount()));
	   	strMessage = strMessage.replace("{2}", StringUtils.SafeToString(stack.size()));
	   	
	   	throw new XoneScriptException(strMessage, -1, getCodeLine());
	   }

	  Object retValue;
	  
   	if(exp.GetParamsCount() > 0)
   	{
   		boolean bCEval = exp.IsEvaluating();
   		EvaluateContext aCexp = null;
   		
   		int i = 0;
   		
   		// When the node reports it is already evaluating, the arguments and object go into a fresh
   		// EvaluateContext, so the node's own parameter list and object are left alone.
   		if(bCEval)
   		{
   			aCexp = exp.CreateEvalContext();
   		}
   		
   		// The top of the stack holds the last argument, so arguments arrive last first.
   		for(i = 0; i < exp.GetParamsCount(); i++)
   		{
   			if(bCEval)
   			{
   				aCexp.AddParam(stack.pop());
   			}
   			else
   			{
   				exp.InsertEvalParams(stack.pop());
   			}
   			
   		}
   		
   		ExpressionItem eiOldVal = null;
   		if(bCEval)
   		{
   			aCexp.SetObject(stack.pop());
   		}
   		else
   		{
   			// The node's previous object is saved so it can be put back after the call, whether
   			// the call returns or throws.
   			eiOldVal = exp.GetObject();
   			exp.SetObject(stack.pop());
   		}
   		
   		if(bCEval)
   		{
   			retValue = aCexp.Evaluate(vbs, iWrite);
   		}
   		else
   		{
   			try
   			{
   				retValue = exp.Evaluate(vbs, iWrite);
   			}
   			catch(Exception e)
   			{
   				// Restores the node before rethrowing, so a failed call leaves no stale arguments
   				// or object for the next evaluation.
   				exp.GetEvalParams().removeAllElements();
   				exp.SetObject(eiOldVal);
   				
   				throw e;
   			}
   		}
   		
   		if(!bCEval)
   		{
   			exp.GetEvalParams().removeAllElements();
   			exp.SetObject(eiOldVal);
   		}
   	}
   	else
   	{
   		// With no arguments, only the target object is popped. The parameter list is cleared
   		// afterwards on both the success and the failure path.
   		exp.SetObject(stack.pop());
   		
   		try
   		{
   			retValue = exp.Evaluate(vbs, iWrite);
   		}
   		catch(Exception e)
   		{
   			exp.GetEvalParams().removeAllElements();
   			
   			throw e;
   		}
   		
   		// The parameters was erased!
   		exp.GetEvalParams().removeAllElements();
   	}
   	
   	return retValue;
   }
	
   /**
    * Same flow as EvaluateMethodExp but without a target object: only the arguments are popped.
    */
   private Object EvaluateFunction(IScriptRuntime vbs, int iWrite, VbsFunction function, Stack<ExpressionItem> stack) throws Exception
   {
   	if(function.GetParamsCount() > stack.size())
	   {
	   	String strMessage = vbs.GetMessage("SYS_MSG_VBS_MISSINGPARAMS", "VBS Runtime Error. Missing parameters for Function '{0}'. Expected: {1} Available: {2}.");
	   	
	   	strMessage = strMessage.replace("{0}", function.GetName());
	   	strMessage = strMessage.replace("{1}", StringUtils.SafeToString(function.GetParamsCount()));
	   	strMessage = strMessage.replace("{2}", StringUtils.SafeToString(stack.size()));
	   	
	   	throw new XoneScriptException(strMessage, -1, getCodeLine());
	   }
   	
   	Object retValue;
   	
   	// Zero-argument functions are evaluated directly, with no context and no clearing.
   	if(function.GetParamsCount() > 0)
   	{
   		boolean bCEval = function.IsEvaluating();
   		EvaluateContext aCFunct = null;
   		
   		int i = 0;
   		
   		if(bCEval)
   		{
   			aCFunct = function.CreateEvalContext();
   		}
   		
   		for(i = 0; i < function.GetParamsCount(); i++)
   		{
   			if(bCEval)
   			{
   				aCFunct.AddParam(stack.pop());
   			}
   			else
   			{
   				function.InsertEvalParams(stack.pop());
   			}
   			
   		}
   		
   		if(bCEval)
   		{
   			retValue = aCFunct.Evaluate(vbs, iWrite);
   		}
   		else
   		{
   			try
   			{
   				retValue = function.Evaluate(vbs, iWrite);
   			}
   			catch(Exception e)
   			{
   				function.GetEvalParams().removeAllElements();
   				
   				throw e;
   			}
   		}
   		
   		if(!bCEval)
   		{
   			function.GetEvalParams().removeAllElements();
   		}
   	}
   	else
   	{
   		retValue = function.Evaluate(vbs, iWrite);
   	}
   	
   	return retValue;
   }
   
   
   
}
