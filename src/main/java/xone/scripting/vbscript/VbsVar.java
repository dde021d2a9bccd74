package xone.scripting.vbscript;

import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSRuntimeFunction;

/**
 * A name used on its own: a variable, an object, or a function called without arguments.
 */
public class VbsVar extends ExpressionItem
{
	protected String m_sName;
	
	public VbsVar(String sName, int codeLine)
	{
		super(codeLine);
		m_sName = sName;
	}
	
	public String GetName()
	{
		return m_sName;
	}
	
	/**
	 * For writing, the named item is returned, and a variable is created in the current scope
	 * when the name is unknown. For reading, arrays and objects are returned as they are, readable
	 * items give their value, built-in functions are called without arguments, and an unknown
	 * name gives Empty (null).
	 */
	@Override
	public Object Evaluate(IScriptRuntime vbs, int iWrite) throws Exception
	{
		if(iWrite != 0)
		{
			IRuntimeObject item = vbs.GetNamedItem(m_sName, ItemPurpose.ITEM_PURPOSE_ASSIGN);
			if(item == null)
			{
				vbs.AddVariable(m_sName, null);
				item = vbs.GetNamedItem(m_sName, ItemPurpose.ITEM_PURPOSE_ASSIGN);
			}
			if(item == null)
			{
				String strMessage = vbs.GetMessage("SYS_MSG_VBS_CANNOTCREATEVAR", "VBS Runtime Error. Variable '{0}' cannot be created.").replace("{0}", m_sName);
				throw new XoneScriptException(strMessage, -1, getCodeLine());
			}
			return item;
		}
		IRuntimeObject item = vbs.GetNamedItem(m_sName, ItemPurpose.ITEM_PURPOSE_EVAL);
		if(item == null)
			return null;
		if(item instanceof IVariable && ((IVariable)item).IsArray())
			return item;
		if(item instanceof XoneVBSRuntimeFunction)
			return item.Invoke(m_sName, 0, new Object[0]);
		if(item instanceof IReadable)
			return ((IReadable)item).getValue();
		return item;
	}
	
	/**
	 * Equal to another variable with the same name, ignoring case.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(!(obj instanceof VbsVar) || obj instanceof VbsDefArray)
			return false;
		String sOther = ((VbsVar)obj).m_sName;
		return m_sName == null ? sOther == null : m_sName.equalsIgnoreCase(sOther);
	}
	
	@Override
	public int hashCode()
	{
		return m_sName == null ? 0 : m_sName.toLowerCase(java.util.Locale.US).hashCode();
	}
	
	@Override
	public void Dump(int iTabs)
	{
		System.out.print(GenerateLeader(iTabs) + "VbsVar::<" + m_sName + ">\r\n");
	}
}
