/*
 * Splits one line of script text into tokens, one per NextToken call, each given as a numeric type
 * and a string value in a single reused VbsToken. nextT reads characters through GetChar and keeps
 * one lookahead character in curChar between calls. It recognises, in turn, whitespace, end of
 * line, remarks, quoted strings, words, numbers and operators. Words are matched against keywords
 * case-insensitively, and End, Exit, Loop, Do and Select read the following token to form a
 * combined type. PushBack makes the next NextToken return the current token again instead of
 * reading further.
 */
package xone.scripting.vbscript;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class VbsLexAnn
{
	/**
	 * Characters allowed inside a word: ASCII letters, Ñ and ñ, digits and underscore. A word must
	 * start with a letter, Ñ or ñ, as the next constant shows.
	 */
	public final static String ALLOW_WORD = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00d1abcdefghijklmnopqrstuvwxyz\u00f11234567890_";
	public final static String ALLOW_WORD_START = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00d1abcdefghijklmnopqrstuvwxyz\u00f1";
	/**
	 * Kept in lower case because IsReservedWord lowercases its argument before the lookup.
	 */
	private final static List<String> RESERVED_WORDS = Arrays.asList("and", "as",
		"boolean",
		"byref", "byte", "byval",
		"call", "case", "class", "const", "currency",
		"debug", "dim", "do", "double",
		"each", "else", "elseif", "empty", "end", "endif", "enum", "eqv", "event", "exit",
		"false", "for", "function",
		"get", "goto",
		"if", "imp", "implements", "in", "integer", "is",
		"let", "like", "long", "loop", "lset",
		"me", "mod",
		"new", "next", "not", "nothing", "null",
		"on", "option", "optional", "or",
		"paramarray", "preserve", "private", "public",
		"raiseevent", "redim", "rem", "resume", "rset",
		"select", "set", "shared", "single", "static", "stop", "sub",
		"then", "to", "true", "type", "typeof",
		"until", "variant",
		"wend", "while", "with",
		"xor");
	
	/**
	 * Returns 0 only for strings that are equal ignoring case, and -1 in every other case,
	 * including a null or empty string; callers test only for 0.
	 */
	private int compareToIgnoreCase(String s1, String s2)
	{
		if(TextUtils.isEmpty(s1) || TextUtils.isEmpty(s2))
			return -1;
 		
 		// Locale.US makes the lowercasing independent of the device language, so keywords
 		// containing 'i' still match under locales with special case rules.
 		s1 = s1.toLowerCase(Locale.US);
 		s2 = s2.toLowerCase(Locale.US);
 		
 		if(s1.equals(s2))
 			return 0;
 		
 		return -1;
	}
	
	/**
	 * Null or empty words are not reserved. Case does not matter: "DIM" and "dim" both match.
	 */
	public static boolean IsReservedWord(String word)
	{
		if(StringUtils.IsEmptyString(word))
			return false;
		word = word.toLowerCase(Locale.US);
		return RESERVED_WORDS.contains(word);
	}
	
	/**
	 * Index of the next character GetChar will read from m_line.
	 */
	private int pos;
	private final VbsToken current;	
	/**
	 * Lookahead character already read but not yet consumed. 0 means none has been read yet, and
	 * -1 means end of line.
	 */
	private int curChar;
	/**
	 * Type of the last token nextT produced; keyword look-ahead reads the follower's type through
	 * this field.
	 */
	private int m_type; 
	private String m_value;
	private String m_line;
	/**
	 * Set by PushBack. While true, the next NextToken hands back current without lexing.
	 */
	private boolean m_bBack;
	
	public VbsLexAnn(String line)
	{
		// Starts with type 7, the same type nextT gives at end of line, before any token is read.
		current = new VbsToken(7, "");
		m_bBack = false;
		SetString(line);
	}
	
	public VbsLexAnn()
	{
		ClearBuffer();
		
		current = new VbsToken(7, "");
		
		pos = 0;
	    curChar = 0;
	    m_bBack = false;
	}
	
	private void ClearBuffer()
	{
		m_value = "";
	}
	
	/**
	 * Resets the read position and the lookahead so the next token starts at the first character
	 * of the new line. The pushback flag is left as it is.
	 */
	public void SetString(String line)
	{
		m_line = line; 
		pos = 0;
	    curChar = 0;
	}
	
	/**
	 * Returns the same VbsToken instance on every call, loaded with the type and value nextT just
	 * produced.
	 */
	public VbsToken NextToken()
	{        
	    if(!m_bBack)
	    	current.Load(nextT(), m_value);
	    else
	    	m_bBack = false;
	    
	    return current;
	}
	
	private int nextT()
	{
	    String value = "";
	    
	    // After SetString no character is buffered yet, so the first one is fetched here.
	    if(curChar==0)
	    {
	        curChar = GetChar();
	    }
	    
	    ClearBuffer();
	    
	    while(curChar == ' ' || curChar == '\t' || curChar == '\n' || curChar == '\r')
	    {
	        curChar = GetChar();
	    }
	    
	    // end of line
	    if(curChar == -1)
	    {
	        m_type = 7;
	        return m_type;
	    }
	    
	    // remark? 
	    if(curChar == '\'')
	    {
	        // Drops the rest of the line. The following nextT calls then find curChar at -1 and
	        // set type 7, so a remark comes back as end of line.
	        while(curChar != -1)
	        {
	            curChar = GetChar();
	        }
	        
	        nextT();
	        nextT();
	        
	        return m_type;
	    }
	    
	    // string ? 
	    if(curChar == '"')
	    {
	    	curChar = GetChar();
	        
	    	// There is no escaping. The string ends at the next double quote, or at end of line if
	    	// it is unclosed, and the quotes are not part of the value; for example "ab" gives
	    	// value ab with type 8.
	    	while(curChar != -1 && curChar != '"')
	        {
	            value += (char)curChar;
	            curChar = GetChar();
	        }
	    	
	    	m_value = value;
	    	
	        // Consumes the closing quote, or reads -1 again at end of line, so the next token
	        // starts after it.
	        curChar = GetChar();
	        
	        m_type = 8;
	        return m_type;
	    }
	    
	    // keywords and identifiers
	    if(ALLOW_WORD_START.indexOf(curChar) != -1)
	    {	        
	    	while(ALLOW_WORD.indexOf(curChar) != -1)
	        {
	            value+=(char)curChar;
	            curChar= GetChar();
	        }
	        
	    	m_value = value;
 	        
	        // The first keyword that matches sets the type. Words that match no keyword fall
	        // through to the identifier test at the end.
	        if(compareToIgnoreCase(value, "if") == 0)
	        {
	            m_type = 14;
	        }
	        else if(compareToIgnoreCase(m_value, "Then") == 0)
	        {
	            m_type = 21;
	        }
	        else if(compareToIgnoreCase(m_value, "End") == 0)
	        {
	            // End If / End Function / End Select / End Sub
	            m_type = nextT();
	            
	            // The following word is lexed recursively, so the token's value becomes that word.
	            // For example, "End If" reads "If" as 14 and turns it into 19, while an End
	            // followed by any unlisted word keeps that word's type.
	            if(m_type == 14)
	            {
	                m_type = 19;
	            }
	            else if(m_type == 22)
	            {
	                m_type = 23;
	            }
	            else if(m_type == 15)
	            {
	                m_type = 18;
	            }
	            else if(m_type == 43)
				{
	            	m_type = 44;
				}
	        }
	        else if(compareToIgnoreCase(m_value, "Else") == 0)
	        {
	            m_type = 20;
	        }
	        else if(compareToIgnoreCase(m_value, "While") == 0)
	        {
	            m_type = 24;
	        }
	        else if(compareToIgnoreCase(m_value, "For") == 0)
	        {
	            m_type = 29;
	        }
	        else if(compareToIgnoreCase(m_value, "To") == 0)
	        {
	            m_type = 31;
	        }
	        else if(compareToIgnoreCase(m_value, "Exit") == 0)
	        {
	            // Exit Function / While / For / Do / Sub
	            m_type = nextT();
	            
	            // Same look-ahead as End. For example, "Exit For" reads 29 and gives 33, and any
	            // unlisted follower gives 69.
	            if(m_type == 22)
	            {
	                m_type = 34;
	            }
	            else if(m_type == 24)
	            {
	                m_type = 37;
	            }
	            else if(m_type == 29)
	            {
	                m_type = 33;
	            }
	            else if(m_type == 28)
	            {
	                m_type = 35;
	            }
	            else if(m_type == 43)
				{
	            	m_type = 36;
				}
	            else
	            {
	                m_type = 69;
	            }
	        }
	        else if(compareToIgnoreCase(m_value, "Step") == 0)
	        {
	            m_type = 38;
	        }
	        else if(compareToIgnoreCase(m_value, "Next") == 0)
	        {
	            m_type = 32;
	        }
	        else if(compareToIgnoreCase(m_value, "Until") == 0)
	        {
	            m_type = 25;
	        }
	        else if(compareToIgnoreCase(m_value, "Wend") == 0)
	        {
	            m_type = 39;
	        }
	        else if(compareToIgnoreCase(m_value, "Loop") == 0)
	        {
	            m_type = nextT();
	            
	            // "Loop" alone reaches end of line (7) and gives 27, "Loop While" or "Loop Until"
	            // gives 30, and anything else gives 69.
	            if(m_type == 7)
	            {
	                m_type = 27;
	            }
	            else if(m_type == 24 || m_type == 25)
	            {
	                m_type = 30;
	            }
	            else
	            {
	                m_type = 69;
	            }
	        }
	        else if(compareToIgnoreCase(m_value, "Do") == 0)
	        {
	            m_type = nextT();
	            
	            // "Do" alone gives 28, "Do While" or "Do Until" gives 26, and anything else gives
	            // 69.
	            if(m_type == 7)
	            {
	                m_type = 28;
	            }
	            else if(m_type == 24 || m_type == 25)
	            {
	                m_type = 26;
	            }
	            else
	            {
	                m_type = 69;
	            }
	        }
	        else if(compareToIgnoreCase(m_value, "Function") == 0)
	        {	
	            m_type = 22;
	        }
	        else if(compareToIgnoreCase(m_value, "Sub") == 0)
	        {
	            m_type = 43;
	        }
	        else if(compareToIgnoreCase(m_value, "Return") == 0)
	        {
	        	m_type = 42;
	        }
	        else if(compareToIgnoreCase(m_value, "Dim") == 0)
	        {
	        	m_type = 40;
	        }
	        else if(compareToIgnoreCase(m_value, "Set") == 0)
	        {
	        	m_type = 41;
	        }
	        else if(compareToIgnoreCase(m_value, "on") == 0)
	        {
	        	m_type = 45;
	        }
	        else if(compareToIgnoreCase(m_value, "error") == 0)
	        {
	        	m_type = 46;
	        }
	        else if(compareToIgnoreCase(m_value, "resume") == 0)
	        {
	        	m_type = 47;
	        }
	        else if(compareToIgnoreCase(m_value, "goto") == 0)
	        {
	        	m_type = 48;
	        }
	        else if(compareToIgnoreCase(m_value, "Not") == 0)
	        {
	        	m_type = 67;
	        }
	        else if(compareToIgnoreCase(m_value, "Is") == 0)
	        {
	        	m_type = 61;
	        }
	        else if(compareToIgnoreCase(m_value, "Nothing") == 0)
	        {
	        	m_type = 1;
	        }
	        else if(compareToIgnoreCase(m_value, "OR") == 0)
	        {
	        	m_type = 60;
	        }
	        else if(compareToIgnoreCase(m_value, "MOD") == 0)
	        {
	        	m_type = 53;
	        }
	        else if(compareToIgnoreCase(m_value, "AND") == 0)
	        {
	        	m_type = 59;
	        }
	        else if(compareToIgnoreCase(m_value, "true") == 0)
	        {
	        	m_type = 12;
	        }
	        else if(compareToIgnoreCase(m_value, "false") == 0)
	        {
	        	m_type = 13;
	        }
	        else if(compareToIgnoreCase(m_value, "Select") == 0)
	        {
	        	try
	        	{
	            m_type = nextT();
	        	}
	        	catch(Throwable e)
	        	{
	        		throw e;
	        	}
	            
	            // "Select Case" or a plain "Select" word
	            if(m_type == 17)
	            {
	                m_type = 16;
	            }
	            else
	            {
	                // Any follower other than Case gives 15 and sets the pushback flag.
	                m_type = 15;
	                this.PushBack();
	            }
	        }
	        else if(compareToIgnoreCase(m_value, "Case") == 0)
	        {
	            m_type = 17;
	        }
	        else
	        {
	                // identifier: followed by '(' it is a call, otherwise a field
	                if(curChar == ' ')
	                {
	                	// Skips further spaces to find the next visible character. That character
	                	// stays in curChar, so nothing is lost for the next token. "Foo (1)" gives
	                	// 9 and "Foo = 1" gives 2. Only spaces are skipped here, so a tab before
	                	// '(' gives 2.
	                	while(true)
	                	{
		                    curChar = GetChar();
		                    
		                    if(' ' == curChar)
		                    {
		                    	continue;
		                    }
		                    
		                    if(curChar == '(')
		                    {
		                    	m_type = 9;
		                    	break;
		                    }
		                    else if(curChar == -1)
		                    {
		                    	m_type = 2;
		                    	break;
		                    }
		                    else
		                    {
		                        m_type = 2;
		                        break;
		                    }
	                	}
	                }
	                else
	                {
	                    // With no space, a '(' right after the word gives 9, as in "Foo(1)". The
	                    // '(' itself is still lexed as the next token.
	                    if(curChar == '(')
	                    {
	                        m_type = 9;
	                    }
	                    else
	                    {
	                        m_type = 2;
	                    }
	                    
	                }
	            
	        }
	        
	        return m_type;
	        
	    }
	    
	    // numeros!
	    if((char)curChar - 48 <= 9 && (char)curChar - 48 >= 0)
	    {        
	        m_type = 4;
	        
	        while((char)curChar - 48 <= 9 && (char)curChar - 48 >= 0)
	        {
	            value += (char)curChar;
	            curChar = GetChar();
	        }
	        
	        // A single '.' after the integer part makes the number a decimal (type 5), as in
	        // "3.25"; "3." also gives type 5, with no fraction digits.
	        if((char)curChar == '.')
	        {
	            m_type = 5;
	            value += (char)curChar;
	            curChar = GetChar();
	        }
	        
	        while((char)curChar - 48 <= 9 && (char)curChar - 48 >= 0)
	        {
	            value += (char)curChar;
	            curChar= GetChar();
	        }
	        
	        // A second '.', as in "1.2.3", returns 69 at once without updating m_type or m_value.
	        if((char)curChar == '.')
	        {
	            // Revisar los puntos, me los tome por otro lado
	            return 69;
	        }
	        
	        if(m_type == 4)
	        {
	        	// The value is replaced by the number's string form from NumberUtils rather than
	        	// kept as the raw digits.
	        	m_value = value;
	            m_value = Integer.toString(NumberUtils.SafeToInt(value));
	        }
	        else
	        {
	        	m_value = value;
	        	m_value = NumberUtils.SafeToDoubleObj(value).toString();
	        }
	        
	        return m_type;
	    } // Fin de analizar si es numerico o no
	    
	    // Ok not a digit, not a string, not a var Name!
	    if(curChar == '+')
	    {
	        m_type = 49;
	    }
	    else if(curChar == '-')
	    {
	        m_type = 50;
	    }
	    else if(curChar == '*')
	    {
	        m_type = 51;
	    }
	    else if(curChar == '/')
	    {
	        m_type = 52;
	    }
	    else if(curChar == '\\')
	    {
	        m_type = 56;
	    }
	    else if(curChar == '^')
	    {
	        m_type = 57;
	    }
	    else if(curChar == '&')
	    {
	        m_type = 58;
	    }
	    else if(curChar == '>')
	    {
	    	// PeekChar(1) looks at the character right after curChar, because pos already points
	    	// past it. For ">=" the '=' is consumed here and the value is set, giving 65.
	    	if(PeekChar(1) == (int)'=')
	    	{
	    		GetChar();
	    		m_type = 65;
	    		m_value = ">=";
	    	}
	    	else
	    	{
	    		m_type = 63;
	    	}
	        
	    }
	    else if(curChar == '<')
	    {
	    	if(PeekChar(1) == (int)'=')
	    	{
	    		GetChar();
	    		m_type = 66;
	    		m_value = "<=";
	    	}
	    	else if(PeekChar(1) == (int)'>')
	    	{
	    		// For "<>" the '>' is read into curChar; either way, the final GetChar below moves
	    		// past the operator.
	    		curChar = GetChar();
	    		m_type = 62;
	    		m_value = "<>";
	    	}
	    	else
	    	{
	    		m_type = 64;
	    	}
	    }
	    else if(curChar == '=')
	    {
	        m_type = 68;
	    }
	    else if(curChar == '|')
	    {
	        m_type = 55;
	    }
	    else
	    {
	        // Any other character gives 71, with that character as the value, for example "(" or
	        // ",".
	        m_type = 71;
	        m_value = "";
	        m_value += (char)curChar;
	    }
	    
	    // Single-character operators get their character as the value here; two-character ones
	    // already set it.
	    if(m_value.length() == 0)
	    {
	    	m_value = "";
	    	m_value += (char)curChar;
	    }
	    
	    // Advances past the operator so curChar holds the start of the next token.
	    curChar = GetChar();
	    
	    return m_type;
	}
	
	public VbsToken GetCurrentToken()
	{
		return current;
	}
	
	public void PushBack()
	{
		m_bBack = true;
	}
	
	/**
	 * Returns -1 once every character has been read, and leaves curChar untouched.
	 */
	public int GetChar()
	{
	    if(pos<m_line.length())
	    {
	    	return (int)m_line.charAt(pos++);
	    }

	    return -1;
	}

	
	/**
	 * An iOffset of 1 reads the character at pos, which is the one after the current lookahead.
	 * Past the end it returns 70, not -1.
	 */
	public int PeekChar(int iOffset)
	{
		int ipos = pos + iOffset - 1;
		
		if(ipos >= m_line.length())
			return 70;
		
		return (int)m_line.charAt(ipos);
	}
	
	public String getValue()
	{
		return m_value;
	}
	
	/**
	 * Debug text in the form "value:type", for example "If:14".
	 */
	public String toString()
	{
		return m_value + ":" + m_type;
	}
	
	boolean IsPushBack()
	{
		return m_bBack;
	}
	
}
