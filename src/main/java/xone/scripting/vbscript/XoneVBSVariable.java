package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import java.util.Vector;

import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

/**
 * A script variable: one value, or an array when created with dimensions (the number of
 * elements of each dimension) or assigned an array. Array elements are kept row by row in one
 * list. Assigning an array copies its elements.
 */
public class XoneVBSVariable extends XoneVBSItem implements IVariable, IAssignable, IReadable
{
	protected Object m_value;
	protected int[] m_dims;
	protected Object[] m_contents;
	
	/**
	 * dims is copied, so the caller may reuse its array (for instance as an index) afterwards.
	 */
	public XoneVBSVariable(String sName, int[] dims, IScriptRuntime runtime)
	{
		super(sName, null, runtime);
		SetDimensions(dims);
	}
	
	private void SetDimensions(int[] dims)
	{
		m_value = null;
		if(dims == null || dims.length == 0)
		{
			m_dims = null;
			m_contents = null;
			return;
		}
		m_dims = dims.clone();
		int nSize = 1;
		for(int i = 0; i < m_dims.length; i++)
		{
			if(m_dims[i] < 0)
				m_dims[i] = 0;
			nSize *= m_dims[i];
		}
		m_contents = new Object[nSize];
	}
	
	@Override
	public boolean IsArray()
	{
		return m_dims != null;
	}
	
	@Override
	public int[] GetDimensions()
	{
		return m_dims;
	}
	
	/**
	 * The array elements in storage order, or null when the variable is not an array.
	 */
	@Override
	public Vector<Object> GetContents()
	{
		if(!IsArray())
			return null;
		Vector<Object> lst = new Vector<Object>(m_contents.length);
		for(int i = 0; i < m_contents.length; i++)
			lst.addElement(m_contents[i]);
		return lst;
	}
	
	private int GetOffset(int[] indices) throws XoneScriptException
	{
		if(!IsArray())
			throw new XoneScriptException(GetMessage("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch.") + " '" + m_sName + "'", -1, GetCurrentCodeLine());
		if(indices == null || indices.length != m_dims.length)
			throw new XoneScriptException(GetMessage("SYS_MSG_VBS_SUBSCRIPTOUTOFRANGE", "VBS Runtime Error. Subscript out of range: '{0}'").replace("{0}", m_sName), -1, GetCurrentCodeLine());
		int nOffset = 0;
		for(int i = 0; i < m_dims.length; i++)
		{
			if(indices[i] < 0 || indices[i] >= m_dims[i])
				throw new XoneScriptException(GetMessage("SYS_MSG_VBS_SUBSCRIPTOUTOFRANGE", "VBS Runtime Error. Subscript out of range: '{0}'").replace("{0}", m_sName), -1, GetCurrentCodeLine());
			nOffset = nOffset * m_dims[i] + indices[i];
		}
		return nOffset;
	}
	
	/**
	 * An array variable reads as itself; any other gives its value.
	 */
	@Override
	public Object getValue() throws Exception
	{
		if(IsArray())
			return this;
		return m_value;
	}
	
	@Override
	public Object getValue(int[] indices) throws Exception
	{
		return m_contents[GetOffset(indices)];
	}
	
	/**
	 * An array variable or an Object[] (as Array() returns) makes this variable an array holding a
	 * copy of the elements. Any other value makes it a simple variable.
	 */
	@Override
	public void AssignValue(Object value) throws Exception
	{
		if(value == this)
			return;
		if(value instanceof XoneVBSVariable && ((XoneVBSVariable)value).IsArray())
		{
			XoneVBSVariable source = (XoneVBSVariable)value;
			SetDimensions(source.m_dims);
			System.arraycopy(source.m_contents, 0, m_contents, 0, m_contents.length);
		}
		else if(value instanceof IVariable && ((IVariable)value).IsArray())
		{
			IVariable source = (IVariable)value;
			SetDimensions(source.GetDimensions());
			Vector<Object> lst = source.GetContents();
			for(int i = 0; lst != null && i < lst.size() && i < m_contents.length; i++)
				m_contents[i] = lst.elementAt(i);
		}
		else if(value instanceof Object[])
		{
			Object[] source = (Object[])value;
			SetDimensions(new int[] { source.length });
			System.arraycopy(source, 0, m_contents, 0, source.length);
		}
		else
		{
			m_dims = null;
			m_contents = null;
			m_value = value;
		}
	}
	
	@Override
	public void AssignValue(Object value, int[] indices) throws Exception
	{
		m_contents[GetOffset(indices)] = value;
	}
	
	/**
	 * Something that reads and writes one element. The indices are copied.
	 */
	public Evaluator GetEvaluator(int[] indices)
	{
		return new Evaluator(indices == null ? null : indices.clone());
	}
	
	/**
	 * Used as an object, a variable is read (with indices for an array) or, with invoke type 1,
	 * assigned its last parameter.
	 */
	@Override
	public Object Invoke(String sName, int nType, Object[] params) throws Exception
	{
		int nParams = params == null ? 0 : params.length;
		if(nType == 1)
		{
			if(nParams == 0)
				throw new XoneScriptException(GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", m_sName), -1, GetCurrentCodeLine());
			if(nParams == 1)
				AssignValue(params[0]);
			else
				AssignValue(params[nParams - 1], ToIndices(params, nParams - 1));
			return null;
		}
		if(nParams > 0)
			return getValue(ToIndices(params, nParams));
		return getValue();
	}
	
	private static int[] ToIndices(Object[] params, int nCount)
	{
		int[] indices = new int[nCount];
		for(int i = 0; i < nCount; i++)
			indices[i] = xone.utils.NumberUtils.SafeToInt(params[i]);
		return indices;
	}
	
	@Override
	public String toString()
	{
		if(IsArray())
			return "Array(" + m_contents.length + ")";
		return StringUtils.SafeToString(m_value);
	}
	
	/**
	 * One element of the array.
	 */
	public class Evaluator extends XoneVBSItem implements IAssignable, IReadable
	{
		protected int[] m_indices;
		
		public Evaluator(int[] indices)
		{
			super(XoneVBSVariable.this.m_sName, null, XoneVBSVariable.this.m_runtime);
			m_indices = indices;
		}
		
		@Override
		public void AssignValue(Object value) throws Exception
		{
			XoneVBSVariable.this.AssignValue(value, m_indices);
		}
		
		@Override
		public void AssignValue(Object value, int[] indices) throws Exception
		{
			XoneVBSVariable.this.AssignValue(value, indices);
		}
		
		@Override
		public Object getValue() throws Exception
		{
			return XoneVBSVariable.this.getValue(m_indices);
		}
		
		@Override
		public Object getValue(int[] indices) throws Exception
		{
			return XoneVBSVariable.this.getValue(indices);
		}
		
		@Override
		public Object Invoke(String sName, int nType, Object[] params) throws Exception
		{
			if(nType == 1 && params != null && params.length > 0)
			{
				AssignValue(params[params.length - 1]);
				return null;
			}
			return getValue();
		}
	}
}
