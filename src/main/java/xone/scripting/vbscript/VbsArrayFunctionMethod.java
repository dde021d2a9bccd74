package xone.scripting.vbscript;

import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * A name followed by arguments: an array element, a function call or an object member. The
 * arguments come either from the evaluation stack (m_evalParams, filled by VbsExpression) or from
 * argument expressions kept by the parser (m_expParams), in source order.
 */
public abstract class VbsArrayFunctionMethod extends ExpressionItem
{
	/** Statement name used by the parser for a call that starts with "(". */
	public static final String DEFAULT_METHOD_NAME = "##xoneMethodDefault##";
	
	protected String m_sName;
	protected int m_nParams;
	protected Vector<ExpressionItem> m_expParams;
	protected Vector<ExpressionItem> m_evalParams;
	protected int m_nEvaluating;
	
	public VbsArrayFunctionMethod(String sName, int nParams, int codeLine)
	{
		super(codeLine);
		m_sName = sName;
		m_nParams = nParams;
		m_expParams = new Vector<ExpressionItem>();
		m_evalParams = new Vector<ExpressionItem>();
		m_nEvaluating = 0;
	}
	
	public String GetName()
	{
		return m_sName;
	}
	
	public void SetName(String sName)
	{
		m_sName = sName;
	}
	
	public int GetParamsCount()
	{
		return m_nParams;
	}
	
	/**
	 * Appends one argument expression.
	 */
	public void Add(ExpressionItem item)
	{
		m_expParams.addElement(item);
	}
	
	public void CopyExpParams(Vector<ExpressionItem> params)
	{
		for(int i = 0; i < params.size(); i++)
			m_expParams.addElement(params.elementAt(i));
	}
	
	public Vector<ExpressionItem> GetExpParams()
	{
		return m_expParams;
	}
	
	public Vector<ExpressionItem> GetEvalParams()
	{
		return m_evalParams;
	}
	
	/**
	 * Arguments are popped from the evaluation stack last one first, so each goes in front.
	 */
	public void InsertEvalParams(ExpressionItem item)
	{
		m_evalParams.insertElementAt(item, 0);
	}
	
	/**
	 * True while a call of this node is running, as in a recursive function. The node's own
	 * argument list is then in use, and a new evaluation needs its own EvaluateContext.
	 */
	public boolean IsEvaluating()
	{
		return m_nEvaluating > 0;
	}
	
	public EvaluateContext CreateEvalContext()
	{
		return new EvaluateContext(this);
	}
	
	/**
	 * The item the member belongs to; none for a plain function or array.
	 */
	protected ExpressionItem GetObjectItem()
	{
		return null;
	}
	
	@Override
	public Object Evaluate(IScriptRuntime vbs, int iWrite) throws Exception
	{
		Vector<ExpressionItem> params = m_evalParams.size() > 0 ? m_evalParams : m_expParams;
		return EvaluateWith(vbs, iWrite, params, GetObjectItem());
	}
	
	/**
	 * Evaluates the arguments, then runs the call with their values.
	 */
	public Object EvaluateWith(IScriptRuntime vbs, int iWrite, Vector<ExpressionItem> params, ExpressionItem object) throws Exception
	{
		m_nEvaluating++;
		try
		{
			Object[] values = EvaluateParams(vbs, params);
			return Call(vbs, iWrite, values, object);
		}
		finally
		{
			m_nEvaluating--;
		}
	}
	
	protected abstract Object Call(IScriptRuntime vbs, int iWrite, Object[] values, ExpressionItem object) throws Exception;
	
	protected static Object[] EvaluateParams(IScriptRuntime vbs, Vector<ExpressionItem> params) throws Exception
	{
		Object[] values = new Object[params == null ? 0 : params.size()];
		for(int i = 0; i < values.length; i++)
			values[i] = EvaluateValue(params.elementAt(i), vbs);
		return values;
	}
	
	/**
	 * Like EvaluateValue, but a property manager met while reading is replaced by its value.
	 */
	protected static Object EvaluateTarget(ExpressionItem item, IScriptRuntime vbs) throws Exception
	{
		Object value = EvaluateValue(item, vbs);
		if(value instanceof IRuntimeObject && value instanceof IRuntimePropertyManager)
			value = ((IRuntimePropertyManager)value).getValue();
		return value;
	}
	
	protected static int[] ToIndices(Object[] values)
	{
		int[] indices = new int[values.length];
		for(int i = 0; i < values.length; i++)
			indices[i] = NumberUtils.SafeToInt(values[i]);
		return indices;
	}
	
	protected static int GetMemberType(IRuntimeTypeInfo ti)
	{
		if(ti instanceof XoneVBSTypeInfoHolder)
			return ((XoneVBSTypeInfoHolder)ti).getType();
		return 0;
	}
	
	/**
	 * Calls or reads member sName of obj. Properties are read with invoke type 2, or, when
	 * writing, handed back as the object's property manager. Functions are called with invoke type
	 * 0. Without type information, a member with arguments (or used as a statement) is called and
	 * one without arguments is read. A property that declares no parameters but gets arguments is
	 * read first, and the arguments go to the default member of its value.
	 */
	protected static Object InvokeMember(IScriptRuntime vbs, int iWrite, IRuntimeObject obj, String sName, Object[] values, boolean bStatement, int nLine) throws Exception
	{
		IRuntimeTypeInfo ti = obj.GetTypeInfo(sName);
		int nType = GetMemberType(ti);
		
		if(nType == RuntimeTypeInfoType.RTTI_PROPERTY)
		{
			if(iWrite != 0)
				return GetPropertyManager(vbs, obj, sName, values, nLine);
			if(values.length > 0 && ((XoneVBSTypeInfoHolder)ti).getParamCount() == 0)
			{
				Object value = obj.Invoke(sName, 2, null);
				return ApplyDefault(vbs, 0, value, values, sName, nLine);
			}
			return obj.Invoke(sName, 2, values);
		}
		if(nType == RuntimeTypeInfoType.RTTI_FUNCTION)
			return obj.Invoke(sName, 0, values);
		
		if(iWrite != 0)
			return GetPropertyManager(vbs, obj, sName, values, nLine);
		if(bStatement || values.length > 0)
			return obj.Invoke(sName, 0, values);
		return obj.Invoke(sName, 2, values);
	}
	
	private static Object GetPropertyManager(IScriptRuntime vbs, IRuntimeObject obj, String sName, Object[] values, int nLine) throws Exception
	{
		Object pm = obj.GetPropertyManager(sName, values);
		if(pm == null)
		{
			String strMessage = vbs.GetMessage("SYS_MSG_VBS_CANNOTWRITEFUNC", "VBS Runtime Error. Result for function '{0}' cannot be written to.").replace("{0}", sName);
			throw new XoneScriptException(strMessage, -1, nLine);
		}
		return pm;
	}
	
	/**
	 * Applies arguments to a value: an array is indexed (an element evaluator when writing), an
	 * object gets its default member called, and a plain value takes no arguments.
	 */
	protected static Object ApplyDefault(IScriptRuntime vbs, int iWrite, Object target, Object[] values, String sName, int nLine) throws Exception
	{
		if(target instanceof IVariable && ((IVariable)target).IsArray())
			return IndexArray(vbs, iWrite, (IVariable)target, values, sName, nLine);
		if(target instanceof IRuntimeObject)
		{
			IRuntimeObject obj = (IRuntimeObject)target;
			String sDefault = obj.getDefaultMethod();
			if(StringUtils.IsEmptyString(sDefault))
			{
				String strMessage = vbs.GetMessage("SYS_MSG_VBS_NODEFAULTMETHOD", "VBS Runtime Error. Object '{0}' has no default method.").replace("{0}", StringUtils.SafeToString(sName));
				throw new XoneScriptException(strMessage, -1, nLine);
			}
			return InvokeMember(vbs, iWrite, obj, sDefault, values, false, nLine);
		}
		if(values.length == 0)
			return target;
		String strMessage = vbs.GetMessage("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch.");
		throw new XoneScriptException(strMessage + " '" + StringUtils.SafeToString(sName) + "'", -1, nLine);
	}
	
	protected static Object IndexArray(IScriptRuntime vbs, int iWrite, IVariable var, Object[] values, String sName, int nLine) throws Exception
	{
		if(values.length == 0)
			return var;
		int[] indices = ToIndices(values);
		if(iWrite != 0)
		{
			if(var instanceof XoneVBSVariable)
				return ((XoneVBSVariable)var).GetEvaluator(indices);
			String strMessage = vbs.GetMessage("SYS_MSG_VBS_CANNOTWRITEFUNC", "VBS Runtime Error. Result for function '{0}' cannot be written to.").replace("{0}", StringUtils.SafeToString(sName));
			throw new XoneScriptException(strMessage, -1, nLine);
		}
		return ((IReadable)var).getValue(indices);
	}
}
