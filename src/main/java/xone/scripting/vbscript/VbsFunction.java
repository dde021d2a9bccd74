package xone.scripting.vbscript;

import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSRuntimeFunction;
import xone.runtime.scripting.XoneVBSUserFunction;
import xone.utils.StringUtils;

/**
 * A call by name with arguments: an operator ("+", "not", "-+"...), a built-in or user function,
 * or an element of an array variable. The name is looked up in the runtime when evaluated.
 */
public class VbsFunction extends VbsArrayFunctionMethod
{
	public VbsFunction(String sName, int nParams, int codeLine)
	{
		super(sName, nParams, codeLine);
	}
	
	@Override
	protected Object Call(IScriptRuntime vbs, int iWrite, Object[] values, ExpressionItem object) throws Exception
	{
		IRuntimeObject item = null;
		if(iWrite != 0)
			item = vbs.GetNamedItem(m_sName, ItemPurpose.ITEM_PURPOSE_ASSIGN);
		if(item == null)
			item = vbs.GetNamedItem(m_sName, ItemPurpose.ITEM_PURPOSE_EVAL);
		// "Call Name(args)": the arguments were evaluated above, which already made the call.
		if(item == null && "call".equalsIgnoreCase(m_sName))
			return values.length > 0 ? values[0] : null;
		if(item == null)
		{
			String strMessage = vbs.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", m_sName);
			throw new XoneScriptException(strMessage, -1, getCodeLine());
		}
		
		if(item instanceof IVariable)
		{
			IVariable var = (IVariable)item;
			if(var.IsArray())
				return IndexArray(vbs, iWrite, var, values, m_sName, getCodeLine());
			// A variable holding an object passes the arguments to the object's default member.
			Object value = ((IReadable)item).getValue();
			if(values.length == 0)
				return iWrite != 0 ? item : value;
			return ApplyDefault(vbs, iWrite, value, values, m_sName, getCodeLine());
		}
		
		String sName = m_sName;
		if(!(item instanceof XoneVBSRuntimeFunction) && !(item instanceof XoneVBSUserFunction))
		{
			// A global object called with arguments, as in "Obj(1)", runs its default member.
			String sItemName = item.getName();
			String sDefault = item.getDefaultMethod();
			if(sItemName != null && !sItemName.equalsIgnoreCase(m_sName) && !StringUtils.IsEmptyString(sDefault))
				sName = sDefault;
			else if(sItemName != null && sItemName.equalsIgnoreCase(m_sName) && !StringUtils.IsEmptyString(sDefault) && values.length > 0)
				sName = sDefault;
			// Written to, as in "This(F) = v", the member gives its property manager.
			if(iWrite != 0 && values.length > 0)
				return InvokeMember(vbs, iWrite, item, sName, values, false, getCodeLine());
		}
		return item.Invoke(sName, 0, values);
	}
	
	@Override
	public void Dump(int iTabs)
	{
		System.out.print(GenerateLeader(iTabs) + "VbsFunction::<" + m_sName + "> params " + m_nParams + "\r\n");
	}
}
