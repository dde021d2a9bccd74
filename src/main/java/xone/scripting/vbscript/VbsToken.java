package xone.scripting.vbscript;

/**
 * A lexer token: its type number and its text. VbsLexAnn reloads one instance in place.
 */
public class VbsToken
{
	protected int m_nType;
	protected String m_sValue;
	
	public VbsToken(int nType, String sValue)
	{
		Load(nType, sValue);
	}
	
	public void Load(int nType, String sValue)
	{
		m_nType = nType;
		m_sValue = sValue;
	}
	
	public int getType()
	{
		return m_nType;
	}
	
	public void setType(int nType)
	{
		m_nType = nType;
	}
	
	public String getValue()
	{
		return m_sValue;
	}
	
	/**
	 * Compares the token text, exactly, with a string.
	 */
	public boolean equals(String sValue)
	{
		if(m_sValue == null)
			return sValue == null;
		return m_sValue.equals(sValue);
	}
	
	/**
	 * A reserved word used where a member name is expected (as in "obj.Next") is turned back into
	 * a plain identifier (type 2). Tokens whose text is not a word keep their type.
	 */
	public void Transform()
	{
		if(m_sValue == null || m_sValue.length() == 0)
			return;
		if(VbsLexAnn.ALLOW_WORD_START.indexOf(m_sValue.charAt(0)) == -1)
			return;
		for(int i = 1; i < m_sValue.length(); i++)
		{
			if(VbsLexAnn.ALLOW_WORD.indexOf(m_sValue.charAt(i)) == -1)
				return;
		}
		m_nType = 2;
	}
	
	public String toString()
	{
		return m_sValue + ":" + m_nType;
	}
}
