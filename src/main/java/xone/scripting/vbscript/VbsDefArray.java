package xone.scripting.vbscript;

import java.util.Vector;

/**
 * An array declared with Dim, as in "Dim a(3, 4)". The bounds are the highest index of each
 * dimension, so every dimension holds one element more than its bound.
 */
public class VbsDefArray extends VbsVar
{
	protected Vector<Integer> m_aDim;
	
	public VbsDefArray(String sName, Vector<Integer> aDim, int codeLine)
	{
		super(sName, codeLine);
		m_aDim = aDim;
	}
	
	public Vector<Integer> GetBounds()
	{
		return m_aDim;
	}
	
	/**
	 * The size of each dimension, bound plus one.
	 */
	public int[] GetDimensions()
	{
		int[] dims = new int[m_aDim.size()];
		for(int i = 0; i < dims.length; i++)
			dims[i] = m_aDim.elementAt(i).intValue() + 1;
		return dims;
	}
}
