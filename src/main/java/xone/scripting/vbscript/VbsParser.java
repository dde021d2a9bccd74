/*
 * Builds an executable tree of VbsScript and ExecuteItem nodes from VBScript-style source held in
 * a VbsLineLoader, using recursive descent over tokens from a VbsLexAnn. Parse sets the start line
 * and the line limit, then calls ParseStmt until the end-of-input token type; ParseStmt sends
 * calls and assignments to ParseFunctionSubAssign and keywords to ParseKeyWord, whose handlers
 * call ParseStmt again for their bodies. Expressions are laid out in postfix order on a
 * VbsExpression stack by ParseExpr, driven by the m_opPrio precedence table, and object member
 * chains become VbsMethodExp nodes. All methods share m_token, m_lex and the loader's current
 * line, moving them forward through GetNextToken, so the order of calls matters. Sub and Function
 * definitions go into m_funcs, which each parsed script receives.
 */
package xone.scripting.vbscript;

import android.text.TextUtils;

import com.pelvera.interfaces.IMessageHolder;

import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class VbsParser {
	
	/**
	 * Tokenizer for the loader's current line; GetNextToken and CheckDepth both consult its
	 * pushback state.
	 */
	protected VbsLexAnn 		m_lex;
	/**
	 * Last line GetNextToken may advance to; each Parse call sets it from its nMaxLine argument.
	 */
	protected int 				m_nMaxLine;
	protected IMessageHolder 	m_messages;
	/**
	 * Current token shared by every parse method; most handlers expect it on the first token of
	 * their construct and leave it on the first token after it.
	 */
	protected VbsToken 			m_token;
	protected Vector<VbsVar> 	m_vars;
	/**
	 * Binding priority of each binary operator token type, filled once by SetPrio; a higher value
	 * binds tighter.
	 */
	protected Hashtable<Integer, Integer> 	m_opPrio;
	/**
	 * Sub and Function definitions keyed by name, filled by ParseSubDef and ParseFunctionDef and
	 * handed to each script Parse returns; nothing in this class clears it, so definitions persist
	 * across Parse calls on one parser.
	 */
	protected Hashtable<String, ExecuteItem> 	m_funcs;
	protected VbsLineLoader m_code;
	/**
	 * Script being built by the running Parse call; new definitions are given its function table.
	 */
	protected VbsScript 	m_currentScript;
	protected VbsFScript 	m_host;
	/**
	 * Set by the four-argument ParseExpr: true when the stack it filled began with a parenthesised
	 * group and nothing was pushed after that group's closing parenthesis. ParseFunctionSubAssign
	 * reads it to tell whether a parameter was wholly enclosed in parentheses.
	 */
	protected boolean 	m_bPar;

	/**
	 * m_token is taken from the lexer before it has any text; Parse or ResetTokens must load a
	 * line before tokens are read.
	 */
	public VbsParser(VbsFScript host) {
		m_messages = host.getMessageHolder();
		m_lex = new VbsLexAnn();
		m_vars = new Vector<VbsVar>();
		m_opPrio = new Hashtable<Integer, Integer>();
		m_funcs = new Hashtable<String, ExecuteItem>();
		m_host = host;
		m_bPar = false;
		m_token = m_lex.GetCurrentToken();
        SetPrio();
    }
	
	/**
	 * The table is filled only when empty. Priorities: 60→1, 59→2, 67→3, 68 and 62–66→5, 49, 50
	 * and 58→10, 53→19, 51, 52 and 56→20, 57→23, 61→25. Example: the right operand of a type-49
	 * operator is parsed at priority 10, so a following type-51 operator (20) is taken into that
	 * operand, giving the postfix order a b op51 op49.
	 */
	private void SetPrio(){
		if(m_opPrio.size() == 0){
			m_opPrio.put(new Integer(60), new Integer(1));
			m_opPrio.put(new Integer(59), new Integer(2));
			m_opPrio.put(new Integer(68), new Integer(5));
			m_opPrio.put(new Integer(62), new Integer(5));
			m_opPrio.put(new Integer(63), new Integer(5));
			m_opPrio.put(new Integer(65), new Integer(5));
			m_opPrio.put(new Integer(64), new Integer(5));
			m_opPrio.put(new Integer(66), new Integer(5));
			m_opPrio.put(new Integer(49), new Integer(10));
			m_opPrio.put(new Integer(50), new Integer(10));
			m_opPrio.put(new Integer(58), new Integer(10));
			m_opPrio.put(new Integer(51), new Integer(20));
			m_opPrio.put(new Integer(52), new Integer(20));
            m_opPrio.put(new Integer(56), new Integer(20));
			m_opPrio.put(new Integer(53), new Integer(19));
			m_opPrio.put(new Integer(67), new Integer(3));
			m_opPrio.put(new Integer(61), new Integer(25));
			m_opPrio.put(new Integer(57), new Integer(23));
		}
	}

	/**
	 * Token types absent from the table, which covers every non-operator, get 255.
	 */
	public int GetPrio(int nType) {
		if(m_opPrio.containsKey(new Integer(nType)))
			return m_opPrio.get(new Integer(nType)).intValue();
		return 255;
	}

	/**
	 * Must be called before Parse, which reads the loader and moves its current line.
	 */
	public void SetCode(VbsLineLoader code) {
		m_code=code;
	}

	/**
	 * Only m_vars is cleared; m_funcs and m_currentScript keep their contents.
	 */
	public void Reset() {
		m_vars.removeAllElements();
	}

	public VbsScript Parse(String sName, int nStart, int nLines) throws XoneScriptException {
		return Parse(sName,nStart,nLines,null);
	}

	/**
	 * When nStart is at or past the line count, an empty loader yields an empty VbsProgram and a
	 * non-empty one yields null. Otherwise an empty sfunc builds a VbsProgram, the marker
	 * "###evaluate###" a VbsWatchEvaluation, and any other value a VbsDefFunc named sfunc. The
	 * script records the loader's line as it stood before the current line is moved to nStart.
	 */
	public VbsScript Parse(String sName, int nStart, int nMaxLine, String sfunc) throws XoneScriptException {
		VbsScript pr;
		if (m_code.getLineCount() <= nStart){
			if(m_code.getLineCount() == 0) {
				pr=new VbsProgram(sName, m_code.getCurrentLine());
				return pr;
			}else
				return null;
		}
		if(StringUtils.IsEmptyString(sfunc) )
			pr=new VbsProgram(sName, m_code.getCurrentLine());
		else if(sfunc.equals("###evaluate###"))
			pr=new VbsWatchEvaluation(m_code.getCurrentLine());
		else
			pr=new VbsDefFunc(sfunc, m_code.getCurrentLine());
		m_currentScript = pr;
		m_nMaxLine=nMaxLine;
		m_code.setCurrentLine(nStart);
		// The lexer is loaded with the start line before the first token is read, so GetNextToken
		// reads from that line instead of advancing past it.
		m_lex.SetString(m_code.GetLine());
		ExecuteItem pt;
		
		CheckLine(m_code.GetLine());
		GetNextToken();
		// Type 6 is the end-of-input type that GetNextToken sets once the end-of-line token of
		// line m_nMaxLine is passed.
		while(m_token.getType() != 6){
			pt=ParseStmt();
			pr.AddBody(pt);
		}
		// The whole shared definition table is attached, including definitions left from earlier
		// Parse calls.
		pr.AddFunctions(m_funcs);
		return pr;
	}

	/**
	 * Restarts tokenizing at the beginning of the loader's current line and places its first token
	 * in m_token.
	 */
	public void ResetTokens() {
		m_lex.SetString(m_code.GetLine());
		m_token = m_lex.NextToken();
	}
	
	/**
	 * Builds a message from the text (or a default), the line number, up to five lines of context
	 * (two before, the current one, two after) and the lexer's current value, then throws. Because
	 * it always throws, statements after a call to it, such as a return null, are never reached.
	 */
	private void ParseError(String sMessage) throws XoneScriptException {
		int nCurrentLine=m_code.getCurrentLine();
		
		StringBuilder sError=new StringBuilder();
		if (!TextUtils.isEmpty(sMessage)) {
			sError.append(sMessage);
		}
		else {
			sError.append("Unknown parse error.");
		}
		
		sError.append("\nIn line number: ").append(m_code.getCurrentLine());
		String sLine;
		String sPrefix = m_messages.GetMessage("SYS_MSG_VBS_ERRINLINE","In line: ");
		
		// Context lines whose text comes back empty are left out, so near the start or end of the
		// source fewer than five appear.
		sLine=m_code.GetLine(nCurrentLine-2);
		if (!TextUtils.isEmpty(sLine)) {
			sError.append('\n').append(sPrefix).append(sLine);
		}
		
		sLine=m_code.GetLine(nCurrentLine-1);
		if (!TextUtils.isEmpty(sLine)) {
			sError.append('\n').append(sPrefix).append(sLine);
		}
		
		sLine=m_code.GetLine(nCurrentLine);
		if (!TextUtils.isEmpty(sLine)) {
			sError.append('\n').append(sPrefix).append(sLine);
		}

		
		sLine=m_code.GetLine(nCurrentLine+1);
		if (!TextUtils.isEmpty(sLine)) {
			sError.append('\n').append(sPrefix).append(sLine);
		}

		
		sLine=m_code.GetLine(nCurrentLine+2);
		if (!TextUtils.isEmpty(sLine)) {
			sError.append('\n').append(sPrefix).append(sLine);
		}
		
		sLine=m_lex.getValue();
		if (!TextUtils.isEmpty(sLine)) {
			sError.append('\n').append(m_messages.GetMessage("SYS_MSG_VBS_ERRTOKEN","Current token: ")).append(sLine);
		}
		
		throw new XoneScriptException(sError.toString(), -1, m_code.getCurrentLine());
	}

	private ExecuteItem ParseStmt() throws XoneScriptException{
		// A leading ":" token is skipped so several statements separated by colons on one line
		// parse one after another.
		if(m_token.getType() == 71 && m_token.getValue().equals(":"))
			GetNextToken();
		// Types 6 and 7 yield null: type 6 ends input and is left in place, while type 7 (end of
		// line) is consumed. Callers add that null to their bodies like any other statement.
		switch(m_token.getType()){
		default:
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_IDENTIFIEREXPECTED","Expected identifier."));
			return null;
				
		case 2:
		case 9:
			return ParseFunctionSubAssign();
		case 14:
		case 16:
		case 19:
		case 22:
		case 23:
		case 24:
		case 26:
		case 28:
		case 29:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
			return ParseKeyWord();

		case 6:
			return null;

		case 7:
			GetNextToken();
			return null;
		}
	}

	/**
	 * Parses a statement that starts with a name: a Sub call with or without arguments, an
	 * assignment, or a member chain. It reads the name, gathers comma-separated parameter
	 * expressions until a type-68 token, end of line, "." or ":", and then picks the node to
	 * return based on the next token. A "." leads to CreateMethodStruct, a type-68 token to a
	 * VbsAssign, and anything else to a VbsFunctionSub. CreateMethodStruct calls back into this
	 * method for the member part.
	 */
	public ExecuteItem ParseFunctionSubAssign() throws XoneScriptException{
		ExecuteItem pCall=null;
		VbsFunctionSub pSub;
		ExpressionItem ptex;
		Vector<ExpressionItem> pVecBody = new Vector<ExpressionItem>();
		int nNumeral = 0;
		boolean bPars = false;
		boolean bComma = false;
		boolean bPar;
		int nNumComma=0;
		String sHostFunction = null;
		
		// A statement starting at "(" has no name; the marker "##xoneMethodDefault##" stands as
		// the name, and the "(" stays current so it is counted as a parameter group.
		if( m_token.getType() == 71 && m_token.equals("(") )
			sHostFunction = "##xoneMethodDefault##";
		else{
			sHostFunction = m_token.getValue();
			GetNextToken();
		}
		while (m_token.getType()!= 68 && 
				m_token.getType()!= 7 &&
				!(m_token.getType() == 71 && (m_token.equals(".") || m_token.equals(":")))) {
			// nNumeral counts the open parenthesis
			if(m_token.getType() == 71 && m_token.equals("(") )
				nNumeral++;

			// ParseParamExpr parses at priority -2, which stops ParseExpr from taking a type-68
			// token as a binary operator; the parameter then ends before it and the token is left
			// for the assignment check below.
			ptex = ParseParamExpr();//expresion de los parametros del body
			// bPars records whether the first parameter was wholly parenthesised, using the m_bPar
			// value ParseExpr just set.
			if(pVecBody.size() == 0 && m_bPar) 
				bPars = true;

			// A type-69 token here comes from ParseExpr retagging the token that stood where a ")"
			// was expected. A comma there means a comma list inside the parentheses; anything else
			// is an error.
			if(m_token.getType() == 69) {
				if(m_token.equals(","))
					bComma = true;
				else
					ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_01","',' or ')' expected"));
			}
			else if(m_bPar)
				nNumeral--;
			
			if(m_token.getType() == 71 && m_token.equals(")") && nNumeral > 0) {
				nNumeral--;
				GetNextToken();
			}
			if(ptex != null)
				pVecBody.addElement(ptex);
			else {
				// A null parameter means nothing could be parsed. Reserved words and stray ";",
				// ")" or "{" get specific messages, and the case labels need no break because
				// ParseError throws.
				switch(m_token.getType()) {
				case 21:
					ParseError("Incorrect use of reserved word then.");
				case 14:
					ParseError("Incorrect use of reserved word if.");
				case 29:
					ParseError("Incorrect use of reserved word for.");
				case 28:
					ParseError("Incorrect use of reserved word do.");
				case 24:
					ParseError("Incorrect use of reserved word while.");
				}
				if(m_token.equals(";"))
					ParseError("Syntax error, semicolon not allowed.");
				else if(m_token.equals(")"))
					ParseError("Syntax error, end parenthesis not expected here.");
				else if(m_token.equals("{"))
					ParseError("Syntax error, start bracket not expected here.");
			}
			// A comma moves on to the next parameter and is counted in nNumComma; a "(" ends the
			// loop and is left for the member or assignment handling.
			if( (m_token.getType() == 71 || m_token.getType() == 69) 
					&& m_token.equals(",")) {
				nNumComma++;
				GetNextToken();
			}else if((m_token.getType() == 71 || m_token.getType() == 69) 
					&& m_token.equals("(")) {
				break;
			}
		}


		// With parameters, a VbsFunctionSub carries their count and ptex is its function node.
		// Without parameters, a zero-argument VbsFunctionSub is built only at end of line or ":"
		// (a bare call), and ptex is a VbsVar for the name.
		if(pVecBody.size() > 0){
			pSub = new VbsFunctionSub(sHostFunction, pVecBody.size(), m_code.getCurrentLine());
			pSub.setLine(m_code.GetLine(pSub.getCodeLine()));
			ptex = pSub.GetFunction();
			ptex.setLine(m_code.GetLine(ptex.getCodeLine()));
		
		}else {
			if(m_token.getType()==7 || m_token.equals(":")){
				pSub = new VbsFunctionSub(sHostFunction, 0, m_code.getCurrentLine());
				pSub.setLine(m_code.GetLine(pSub.getCodeLine()));
			}
			else
				pSub = null;
			ptex=new VbsVar(sHostFunction, m_code.getCurrentLine());
			ptex.setLine(m_code.GetLine(ptex.getCodeLine()));
		}
	
		//Parse para saber si hacen falta parentesis para la llamada (comma)
		if(bComma==true || (pVecBody.size()==1 && bPars==true) || (bPars==true && nNumComma!=0) || ptex instanceof VbsVar)
			bPar = true;
		else
			bPar = false;
		
		//decidir en funcion de la siguiente token si es asignacion de var en funcion o si lo son de propiedades de un objeto
		if( !m_token.equals(":") && ((m_token.getType()==71 && !m_token.equals(".")) || 
				(m_token.getType()==71 && !m_token.equals("(")))){
			if(!bPar){
				ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02","'(' expected."));
				pCall = pSub;
			}
			else {
				//metodo:
				if(m_token.getType()==71 && m_token.equals(".")) GetNextToken();
				pCall=CreateMethodStruct(ptex);
				// Parameters read before the dot go to the rebuilt chain: they are copied into a
				// function target, inserted one by one at index 0 of an assignment's left
				// expression (which leaves them at the bottom in reverse order), or added to an
				// array method.
				if(pVecBody.size()>0){
					if(pCall instanceof VbsFunctionSubMethod) {
						if(ptex instanceof VbsFunction)
							((VbsFunction)ptex).CopyExpParams(pVecBody);							
					}
					else if(pCall instanceof VbsAssign){
						VbsAssign pAssign = (VbsAssign)pCall;
						if(pAssign.getLeftExpression() instanceof VbsExpression) {
							VbsExpression lExpression = (VbsExpression)pAssign.getLeftExpression();
							for(int i=0; i<pVecBody.size(); i++){
								ExpressionItem ptexAux = pVecBody.elementAt(i);
								lExpression.GetStack().insertElementAt(ptexAux, 0);
							}
						}
						else if(pAssign.getLeftExpression() instanceof VbsMethodExp){
							//caso de array:
							//  	x(2).a.b(0)=1
							//		x(2) evaluado con VbsMethodExp
							if(ptex instanceof VbsArrayFunctionMethod) {
								VbsArrayFunctionMethod pArray = (VbsArrayFunctionMethod)ptex;
								for(int i=0; i<pVecBody.size(); i++){
									ExpressionItem ptexAux = pVecBody.elementAt(i);
									pArray.Add(ptexAux);
								}
							}
						}
					}
				}
				bPar = false;
			}
		}
		else {
			// Any token other than type 68 makes this a call statement; its parameters move into
			// the VbsFunctionSub. Parentheses stay an error only for a comma list whose first
			// parameter was not wholly parenthesised.
			if(m_token.getType()!=68) {
				if(pVecBody.size()>0 && pSub instanceof VbsFunctionSub)
					pSub.CopyExpParams(pVecBody);
				pCall = pSub;
				bPar = bPar && !bPars && nNumComma!=0;
			}
			else if(!bPar) {
				ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02","'(' expected"));
				pCall = pSub;
			}
			else {
				//asignacion de valor directo
				VbsAssign pAssign = new VbsAssign(m_code.getCurrentLine());
				pCall = pAssign;
				pAssign.setLine(m_code.GetLine(pAssign.getCodeLine()));
				if(pVecBody.size() == 0)
					pAssign.SetLExp(ptex);
				else{
					VbsExpression pExp = new VbsExpression(pAssign.getCodeLine());
					for(int i =0; i<pVecBody.size();i++)
						pExp.push(pVecBody.elementAt(i));
					pExp.push(ptex);
					pAssign.SetLExp(pExp);
				}
				GetNextToken();
				pAssign.SetRExp(ParseExpr());
				bPar = false;
			}
		}

		if(bPar)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_03","Cannot use parenthesis to separate sentence parameters."));
		
		pCall.setOwner(m_host);

		return pCall;
	}

	/**
	 * Returns null at end of line or when nothing was parsed, the single item itself when exactly
	 * one was pushed, and otherwise the VbsExpression holding the postfix stack.
	 */
	private ExpressionItem ParseExpr() throws XoneScriptException {
		ExpressionItem ptExpr;

		if(m_token.getType() == 7)
			return null;//caso especial; para no crear una expresion para nada
		
		VbsExpression pExpression = new VbsExpression(m_code.getCurrentLine());
		pExpression.setLine(m_code.GetLine(pExpression.getCodeLine()));
		ParseExpr(0,pExpression,false);

		switch(pExpression.GetStack().size()){
		default:
			return pExpression;
		case 1:
			ptExpr=pExpression.GetStack().pop();
			return ptExpr;
		case 0:
			return null;
		}
	}

	/**
	 * Handles the member part after "." in a statement. The member must be an identifier of type 2
	 * or 9, a "(" (default member), or a token that Transform retypes to 2. The rest is parsed by
	 * a recursive ParseFunctionSubAssign, and pLastItem is then spliced in as the innermost
	 * object. A call result becomes a VbsMethod, or a VbsMethodExpDefault when the member was "(".
	 */
	private ExecuteItem CreateMethodStruct(ExpressionItem pLastItem) throws XoneScriptException{
		ExecuteItem pRetMet=null;

		boolean bVar = false;
		boolean bNumeral = false;

		if(m_token.getType() == 71 && m_token.equals("("))
			bNumeral = true;

		if(m_token.getType() == 2 || 
				m_token.getType() == 9 || bNumeral == true){
			bVar = true;
		}
		if(bVar == false){
			m_token.Transform();//puede ser un numeral y, por tanto, deba ser desplazado a function
			if(m_token.getType() == 2)
				bVar = true;
		}

		if(bVar){//se encuentra esperando una variable para la llamada
			pRetMet = ParseFunctionSubAssign();
			if(pRetMet instanceof VbsMethod)
				InsertMethod(((VbsMethod)pRetMet), pLastItem, bNumeral);
			else if(pRetMet instanceof VbsFunctionSub) {
				VbsMethod pMethod1;
				pMethod1 = bNumeral==false ? 
						new VbsMethod(((VbsFunctionSub)pRetMet).GetName(), ((VbsFunctionSub)pRetMet).GetParamsCount(), pLastItem, m_code.getCurrentLine())
						: new VbsMethodDefault(((VbsFunctionSub)pRetMet).GetName(), ((VbsFunctionSub)pRetMet).GetParamsCount(), pLastItem, m_code.getCurrentLine());
						pMethod1.CopyExpParams(((VbsFunctionSub)pRetMet).GetExpParams());
						((VbsFunctionSub)pRetMet).GetExpParams().removeAllElements();
				pMethod1.setLine(m_code.GetLine(pMethod1.getCodeLine()));
				pRetMet=pMethod1;
			}
			else if(pRetMet instanceof VbsAssign) {
				InsertMethod(((VbsAssign)pRetMet), pLastItem, bNumeral);
			}
		}
		else	
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_04","Method identifier expected."));
		
		pRetMet.setOwner(m_host);
		
		return pRetMet;

	}
	/**
	 * Builds a member chain inside an expression. "(" gives a default-member call, a type-2 token
	 * a property with no parameters, and a type-9 token a call whose arguments ParseCallFunc
	 * pushes first. Each member is pushed on the main stack with the previous item as its object,
	 * and a further "." or "(" recurses with this member as the object, so a.b.c yields linked
	 * nodes. The first member built is returned.
	 */
	private VbsMethodExp CreateMethodExpStruct(ExpressionItem pLastItem, VbsExpression pMainExpression) throws XoneScriptException{
		VbsMethodExp pMethod;
		
		boolean bNumeral = false;
		VbsArrayFunctionMethod pFunc;

		if(m_token.getType() == 71 && m_token.equals("("))
			bNumeral = true;

		if( bNumeral == true){
			pFunc = ParseCallFunc("", pMainExpression);
			pMethod = new VbsMethodExpDefault(pFunc, pLastItem);
			pMethod.setLine(m_code.GetLine(pMethod.getCodeLine()));
			}
		else {
			if(m_token.getType() != 2 && 
			   m_token.getType() != 9)
				m_token.Transform();//puede ser un numeral y, por tanto, deba ser desplazado a function

			if(m_token.getType() == 2) {
				pMethod = new VbsMethodExp(m_token.getValue(), 0, pLastItem, m_code.getCurrentLine());
				pMethod.setLine(m_code.GetLine(pMethod.getCodeLine()));
				GetNextToken();
			}
			else if(m_token.getType() == 9) {
				String sIdentificadorFun = m_token.getValue();
				GetNextToken();
				pFunc = ParseCallFunc(sIdentificadorFun, pMainExpression);
				pMethod = new VbsMethodExp(pFunc, pLastItem);
				pMethod.setLine(m_code.GetLine(pMethod.getCodeLine()));
			}
			else {
				ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_05","Object member expected."));
				pMethod = null;
			}
		}
		pMainExpression.push(pMethod);
		if( (m_token.getType()==71 && m_token.equals(".")) || 
				(m_token.getType()==71 && m_token.equals("("))) {
			if(m_token.getType()==71 && m_token.equals(".")) GetNextToken();

			CreateMethodExpStruct(pMethod, pMainExpression);
		}
		return pMethod;
	}
	
	/**
	 * Arguments are parsed straight onto pMainExpression rather than into a nested expression.
	 * Only arguments that grew the stack are counted, so f() gives 0 and f(1, 2) gives 2. The
	 * VbsFunction returned is not pushed here; callers push it after the arguments, giving postfix
	 * order.
	 */
	private VbsArrayFunctionMethod ParseCallFunc(String sIdentificadorFun, VbsExpression pMainExpression) throws XoneScriptException{
		//funcion entre medias de la llamada, se evalua y se mete en el VbsExpression principal
		int nPars = 0;
		VbsFunction pFunc;
		if(m_token.getType() == 71 && m_token.equals("(")) {
			GetNextToken();
		}else
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02","'(' expected"));
		do{
			int nSizeBefore = pMainExpression.GetStack().size();
			ParseExpr(0, pMainExpression, false);
			int nSizeAfter = pMainExpression.GetStack().size();
			if(nSizeAfter > nSizeBefore) nPars = nPars + 1;

			// Commas continue, ")" stops the scan, and anything else is an error; the loop also
			// stops at end of line or end of input.
			if(m_token.getType() == 71 && m_token.equals(",")) GetNextToken();
			else if(m_token.getType() == 71 && m_token.equals(")")) break;
			else
				ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_01","',' or ')' expected"));
		}while(m_token.getType() != 7 && m_token.getType() != 6);
		
		pFunc = new VbsFunction(sIdentificadorFun, nPars, m_code.getCurrentLine());
		pFunc.setLine(m_code.GetLine(pFunc.getCodeLine()));

		// The closing ")" is consumed, so callers find the token after the call.
		if(m_token.getType() == 71 && m_token.equals(")"))
			GetNextToken();
		else
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02","'(' expected."));

		return pFunc;
	}

	/**
	 * Same as the no-argument ParseExpr, except that priority -2 makes a type-68 token end the
	 * expression instead of acting as an operator.
	 */
	private ExpressionItem ParseParamExpr() throws XoneScriptException {
		ExpressionItem pt;

		if(m_token.getType() == 7){
			return null;//caso especial; para no crear una expresion para nada
		}
		VbsExpression pExpression = new VbsExpression(m_code.getCurrentLine());
		pExpression.setLine(m_code.GetLine(pExpression.getCodeLine()));
		ParseExpr(-2, pExpression, false);
		
		switch(pExpression.GetStack().size()){
		default:
			return pExpression;
		case 1:
			pt=pExpression.GetStack().pop();
			return pt;
		case 0:
			return null;
		}
	}
	
	/**
	 * Depth -1 means CheckDepth never ends the loop early; such a call runs until a token that
	 * cannot continue the expression.
	 */
	private ExpressionItem ParseExpr(int nPrio, VbsExpression pMainExpression, boolean bForcePrio) throws XoneScriptException {
		return ParseExpr(nPrio,pMainExpression,bForcePrio,-1);
	}

	/**
	 * Pushes one expression in postfix order onto pMainExpression. Operators whose priority is at
	 * least nPrio are taken at this level, and their right operand is parsed recursively at the
	 * operator's priority with depth 1. -1 starts out expecting an operator, and -2 acts like 0
	 * but leaves type-68 tokens alone. The callers in this class ignore the return value and read
	 * the stack. It also sets m_bPar.
	 */
	private ExpressionItem ParseExpr(int nPrio, VbsExpression pMainExpression, boolean bForcePrio, int nDepth) throws XoneScriptException {
		boolean bEnd;
		boolean bOp;
		VbsExpression pExpression = pMainExpression;
		int nBeforeStart;
		int nBeforeEnd;
		int nBefore = pExpression.GetStack().size();
		VbsFunction pFunc;
		String sId;
		DepthData oDepthData = new DepthData();
		
		nBeforeEnd = nBeforeStart = -1;
		bEnd=false;
		// bOp is true while an operand is expected
		bOp=true;

		// With -1 the expression is assumed to already have its left operand, so an operator must
		// come first.
		if(nPrio==-1){
			nPrio=0;
			bOp=false;
		}
		
		while(bEnd==false) {
			switch(m_token.getType()){
				default:
					bEnd=true;
					break;
					
				case 1:
				case 2:
				case 4:
				case 5:
				case 8:
				case 9:
				case 11:
				case 12:
				case 13:
					// Two operands in a row are a syntax error.
					if(!bOp) {
						ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_07","Operator expected."));
						break;
					}
					switch(m_token.getType()){
						case 1:
							pExpression.push(new VbsVariant(m_code.getCurrentLine()));
							break;
						case 2:
						{
							sId = m_token.getValue();
							GetNextToken();//identificador variable
							m_lex.PushBack();
							if(m_token.getType() == 71 && m_token.equals("(")) {
								GetNextToken();
								VbsArrayFunctionMethod pFunc1 = ParseCallFunc(sId, pMainExpression);
								pExpression.push(pFunc1);
								if(m_token.getType() == 71 && m_token.equals(".")) {
									GetNextToken();
									CreateMethodExpStruct(pFunc1, pMainExpression);
								}
								bOp=false;
								continue;
							}
							VbsVar pVar = new VbsVar(sId, m_code.getCurrentLine());
							pVar.setLine(m_code.GetLine(pVar.getCodeLine()));
							pExpression.push(pVar);
							
							// Two reads are needed because the look-ahead above left a token
							// pushed back; after the chain is built, the token is pushed back
							// again so the loop's closing read delivers it.
							if(m_token.getType() == 71 && m_token.equals(".")) {//cuenta con un metodo
								GetNextToken();
								GetNextToken();
								CreateMethodExpStruct(pVar, pMainExpression);
								m_lex.PushBack();
							}
							break;
						}
						case 4:
							// Numbers are converted with NumberUtils.SafeToIntObj and
							// SafeToDoubleObj.
							pExpression.push(new VbsVariant(NumberUtils.SafeToIntObj(m_token.getValue()), m_code.getCurrentLine()));
							break;
						case 5:
							pExpression.push(new VbsVariant(NumberUtils.SafeToDoubleObj(m_token.getValue()), m_code.getCurrentLine()));
							break;
						case 8:
							pExpression.push(new VbsVariant(m_token.getValue(), m_code.getCurrentLine()));
							break;
						case 9:
						{
							sId = m_token.getValue();
							GetNextToken();//llamada a una funcion
							VbsArrayFunctionMethod pFunc1 = ParseCallFunc(sId, pMainExpression);
							pExpression.push(pFunc1);
							if((m_token.getType() == 71 && m_token.equals(".")) ||
									(m_token.getType() == 71 && m_token.equals("("))) {
								if(m_token.getType() == 71 && m_token.equals("."))
									GetNextToken();
								CreateMethodExpStruct(pFunc1, pMainExpression);
							}
							// m_next is false because ParseCallFunc has already moved past the
							// call, so CheckDepth examines the current token instead of reading
							// ahead.
							oDepthData.m_depth = nDepth;
							oDepthData.m_next = false;
							oDepthData.m_prio = nPrio;
							
							bEnd = CheckDepth(oDepthData);
							nDepth = oDepthData.m_depth;
							bOp=false;
							continue;
						}
						case 12:
							pExpression.push(new VbsVariant(new Boolean(true), m_code.getCurrentLine()));
							break;
						case 13:
							pExpression.push(new VbsVariant(new Boolean(false), m_code.getCurrentLine()));
							break;
						default:
							ParseError("Error de sintaxis.");
					}
					
					// After a literal or variable, CheckDepth is told to read past the operand
					// before testing whether the operand level should end.
					oDepthData.m_depth = nDepth;
					oDepthData.m_next = true;
					oDepthData.m_prio = nPrio;
					
					bEnd = CheckDepth(oDepthData);
					nDepth = oDepthData.m_depth;
					bOp=false;
					break;

				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
					// Only types 50 and 67 are accepted as unary operators. Their operand is
					// parsed at their own priority (10 and 3) and followed by a one-argument "-+"
					// or "not" function. Example: with priority 3, a type-68 operator (5) after
					// the operand is taken inside it, so "not" applies to the whole comparison: a
					// b op68 not.
					if(bOp) {
						// unary operator
						int nUnaryPrio = GetPrio(m_token.getType());
						switch(m_token.getType()){
							case 50:
							{
								GetNextToken();
								ParseExpr(nUnaryPrio,pExpression,false,1);
								pFunc=new VbsFunction("-+", 1, m_code.getCurrentLine());
								pExpression.push(pFunc);
								pFunc.setLine(m_code.GetLine(pFunc.getCodeLine()));
							}
							break;
							
							case 67:
							{					
								GetNextToken();
								ParseExpr(nUnaryPrio,pExpression,false,1);
								pFunc=new VbsFunction("not", 1, m_code.getCurrentLine());
								pExpression.push(pFunc);
								pFunc.setLine(m_code.GetLine(pFunc.getCodeLine()));
							}
							break;

							default:
								ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_08","Function expected."));
						}
						bOp=false;
						continue;
					}
					// A binary operator is taken when this level's priority does not exceed its
					// own. Its right operand is parsed at the operator's priority and the
					// two-argument function is pushed after it, so a op b becomes a b op.
					if(nPrio<=GetPrio(m_token.getType()) && !(nPrio==-2 && m_token.getType()==68)){
						pFunc = new VbsFunction(m_token.getValue(), 2, m_code.getCurrentLine());
						pFunc.setLine(m_code.GetLine(pFunc.getCodeLine()));
						int nType = m_token.getType();
						GetNextToken();
						ParseExpr(GetPrio(nType),pExpression,false,1);
						pExpression.push(pFunc);
						
						bOp=false;
						continue;
					}
					bEnd=true;
					break;

				case 71:
					// A parenthesised group is parsed at priority 0 onto the same stack. A "("
					// right after the closing ")" ends the expression and is left for the caller
					// as a default-member call. If ")" is missing, the current token is retagged
					// as type 69; GetNextToken throws on that type unless a caller handles it
					// first.
					if(m_token.equals("(")) {
						nBeforeStart = pExpression.GetStack().size();
						GetNextToken();
						ParseExpr(0, pExpression, false);
						if(m_token.getType() == 71 && m_token.equals(")")) {
							nBeforeEnd = pExpression.GetStack().size();
							GetNextToken();
							if(m_token.getType() == 71 && m_token.equals("("))
								bEnd = true;
						}
						else {
							m_token.setType(69);
							bEnd = true;
						}
						// When the group stands as an operand, CheckDepth decides whether an
						// operand-level call ends here.
						if(!bEnd && bOp && !m_token.equals(")")) {
							oDepthData.m_depth = nDepth;
							oDepthData.m_next = false;
							oDepthData.m_prio = nPrio;
							
							bEnd = CheckDepth(oDepthData);
							nDepth = oDepthData.m_depth;
						}
						bOp=false;
						continue;
					}
					bEnd=true;
					break;
			}
			// The closing read is skipped at end of line, so the type-7 token stays current for
			// the caller.
			if(bEnd==false && m_token.getType() != 7) {
				GetNextToken();
			}
		}
				
		// The check uses the last parenthesised group seen: it must have started on an empty stack
		// and nothing may have been pushed after it.
		if(nBeforeStart == 0 && nBeforeEnd == pExpression.GetStack().size()) m_bPar=true;
		else m_bPar=false;

		// With bForcePrio unset, a call that pushed anything returns null; one that pushed nothing
		// returns the same stack it was given.
		if(nBefore!=pExpression.GetStack().size() ){
			if(!bForcePrio)
				return null;
			pMainExpression = new VbsExpression(m_code.getCurrentLine());
			pMainExpression.setLine(m_code.GetLine(pMainExpression.getCodeLine()));
		}
		return pMainExpression;
	}
	
	/**
	 * Decides whether an operand-level ParseExpr (depth 1) should stop after the operand just
	 * pushed. It stops when the next token is not an operator, or is one whose priority is no
	 * higher than the level's. Example: in the right operand of a type-51 operator (20), a
	 * following type-49 operator (10) ends it, giving a b op51 c op49. When it stops with m_next
	 * set, the pushed-back look-ahead is consumed so the caller sees the following token.
	 */
	boolean CheckDepth(DepthData oDepthData) throws XoneScriptException {
		
		if(oDepthData.m_depth<0) return false;
		// A literal operand is still the current token: read past it, as for identifiers, so the operator after it is seen.
		if(oDepthData.m_next && !m_lex.IsPushBack()) { GetNextToken(); m_lex.PushBack(); }
		
		boolean isOperator=false;
		switch(m_token.getType()) {
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
			isOperator=true;
			break;
		}
		
		if(oDepthData.m_depth - 1<=0) {
			if (!isOperator || oDepthData.m_prio >= GetPrio(m_token.getType()) )
			{
                oDepthData.m_depth--;
				if(oDepthData.m_next)
					GetNextToken();
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends each keyword type to its handler. Function and Sub definitions are stored in m_funcs
	 * and yield null as a statement, while types 33, 35 and 37 become a VbsExit after the keyword
	 * is consumed.
	 */
	private ExecuteItem ParseKeyWord() throws XoneScriptException {
		switch(m_token.getType()) {
		case 29:
			return ParseFor();
		case 28:
			return ParseDo();
		case 26:
			return ParseDoUW();
		case 40:
			return ParseVarDef();
		case 24:
			return ParseWhile();
		case 14:
			return ParseIf();
		case 16:
			return ParseSelectCase();
		case 41:
			return ParseSet();
		case 34:
		case 36:
		case 42:
			return ParseReturn();
		case 22:
			ParseFunctionDef();
			break;
		case 43:
			ParseSubDef();
			break;
		case 33:
		case 35:
			{
				GetNextToken();
				VbsExit pex = new VbsExit(m_code.getCurrentLine());
				pex.setLine(m_code.GetLine(pex.getCodeLine()));
				return pex;
			}
		case 45:
			return ParseErrorControl();
		case 37:
			{
				GetNextToken();
				VbsExit pex = new VbsExit(m_code.getCurrentLine());
				pex.setLine(m_code.GetLine(pex.getCodeLine()));
				return pex;
			}
		default:
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_09","Incorrect use of reserved word."));
		}
		return null;
	}

	private ExecuteItem ParseReturn() throws XoneScriptException{
		VbsReturn pRet;

		GetNextToken();
		// A type-34 token right after the keyword gives a VbsReturn with no value and is left
		// current; anything else is parsed as the returned expression.
		if(m_token.getType() == 34){
			pRet=new VbsReturn(null, m_code.getCurrentLine());
		}
		else
			pRet=new VbsReturn(ParseExpr(), m_code.getCurrentLine());
		pRet.setLine(m_code.GetLine(pRet.getCodeLine()));
		return pRet;
	}
	
	private ExecuteItem ParseSet() throws XoneScriptException {
		ExecuteItem pt;
		VbsAssign pAsign;
		VbsSet pSet;
		
		//se espera que la variable fuera la sigueinte
		GetNextToken();//identificador variable
		// The target must be an identifier, and the statement must parse into a VbsAssign; since
		// ParseError throws, the cast below is reached only for assignments.
		if (m_token.getType() != 2 && m_token.getType() != 9)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_10","Variable expected."));
		pt = ParseFunctionSubAssign();

		if(!(pt instanceof VbsAssign))
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_11","Assignment expected."));
		pAsign = (VbsAssign)pt;
		//crear la clase set con la asignacion a espaldas
		pSet = new VbsSet(pAsign, m_code.getCurrentLine());
		pSet.setLine(m_code.GetLine(pSet.getCodeLine()));
		pAsign.SetLExp(null);
		pAsign.SetRExp(null);
		pSet.setOwner(m_host);
		return pSet;
	}

	/**
	 * Parses a selector expression and then case groups until type 18. Each group lists
	 * comma-separated values that all map to one VbsBlock, and a value that is equal to one from
	 * any earlier group is rejected. A case-else group (type 20) becomes the default block and
	 * ends the scan. After the closing type-18 token, two tokens are consumed.
	 */
	private ExecuteItem ParseSelectCase() throws XoneScriptException {
		VbsSelectCase pCase;
		ExpressionItem ptex;
		ExecuteItem pt;
		VbsBlock pBlock;
		Vector<ExpressionItem> violentItems=new Vector<ExpressionItem>();
		Vector<ExpressionItem> vector=new Vector<ExpressionItem>();
		
		pCase = new VbsSelectCase(m_code.getCurrentLine());
		pCase.setLine(m_code.GetLine(pCase.getCodeLine()));
		GetNextToken();//el token de select
		ptex = ParseExpr();
		pCase.setCaseExp(ptex);
		// Moves past the end of the selector's line to the first case.
		GetNextToken();
		while(m_token.getType() != 18 && m_token.getType() != 6) {
			violentItems.removeAllElements();
			pBlock=new VbsBlock(m_code.getCurrentLine());
			pBlock.setLine(m_code.GetLine(pBlock.getCodeLine()));
			if(m_token.getType() == 17){
				GetNextToken();//paso por el case
				if(m_token.getType() == 20){
					GetNextToken();
					//Parse block, case else.
					while(!(m_token.getType() == 18 || m_token.getType() == 6)) {
						pt = ParseStmt();
						pBlock.Add(pt);
					}
					//contemplamos que un bloque pueda ser instanciado varias veces dado que cada valor del case tiene un bloque asignado
					pBlock.setOwner(m_host);
					pCase.setDefaultCase(pBlock);
					break;
				}
				else {
					//Tendremos que recorrer las expresiones del case, pues podriamos denominador a mas de una en un mismo bloque
					m_lex.PushBack();
					do {
						GetNextToken();//paso por la coma
						ptex = ParseExpr();
						if(!vector.contains(ptex)) { 
							violentItems.addElement(ptex);
							vector.addElement(ptex);
						}else
							ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_12","Case multiply defined."));
					} while (m_token.getType() == 71 && m_token.equals(","));
				}
			}
			//Parse block begin
			while(!(m_token.getType() == 18 || m_token.getType() == 6 || m_token.getType() == 17)) {
				pt = ParseStmt();
				pBlock.Add(pt);
			}
			pBlock.setOwner(m_host);
			//Parse block end
			for(int i=0; i<violentItems.size(); i++) {
				ExpressionItem ex = violentItems.elementAt(i);
				pCase.AddCase(ex,pBlock);
			}
		}
		if(m_token.getType()  != 18) ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_13","'End Select' expected."));
		GetNextToken();
		GetNextToken();
		pCase.setOwner(m_host);
		return pCase;
	}

	/**
	 * Parses a Sub: its name, an optional parenthesised list of type-2 parameter names (commas
	 * optional), and a body up to type 44. The definition shares the current script's function
	 * table and is stored in m_funcs under its name, replacing any earlier one of that name. Two
	 * reads after ")" pass it and the token after it. Nothing is returned, so ParseKeyWord yields
	 * null for the statement.
	 */
	private void ParseSubDef() throws XoneScriptException{
		VbsDefFunc pFunc = new VbsDefFunc(m_host.getModuleName(), m_code.getCurrentLine());
		pFunc.setLine(m_code.GetLine(pFunc.getCodeLine()));
		GetNextToken();
		if(m_token.getType() != 9 && m_token.getType() != 2)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_14","Function identifier expected."));
		String sFunc=m_token.getValue();//nombre de la funcion o sentencia
		pFunc.setName(sFunc);
		pFunc.SetFunctions(m_currentScript.getFunctions());
		GetNextToken();//se espera el parentesis de los argumentos
		if(!StringUtils.IsEmptyString(m_token.getValue()) && m_token.getValue().equals("(")){
			GetNextToken();
			while(StringUtils.IsEmptyString(m_token.getValue()) || !m_token.equals(")")){
				if(m_token.getType() != 2)
					ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_15","Function parameter name expected."));
				pFunc.AddVar(m_token.getValue(), m_code.getCurrentLine());
				GetNextToken();
				if(m_token.getType() == 71 && m_token.equals(","))
					GetNextToken();
			}
			GetNextToken();
			GetNextToken();
		}
		while(m_token.getType() !=  44 && m_token.getType() != 6) {
			ExecuteItem ptex=ParseStmt();
			pFunc.AddBody(ptex);
			if(m_token.getType() == 22)
				ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_16","Nested functions are not allowed."));//no esta permitido el anidamiento de funciones
		}
		if(m_token.getType() == 6)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_17","'End Sub' expected"));
		GetNextToken();
		pFunc.setOwner(m_host);
		m_funcs.put(sFunc, pFunc);
	}

	/**
	 * Same as ParseSubDef, ending at type 23, except that the parentheses may be left out when the
	 * line ends right after the name. In that case the end-of-line token is still current, and the
	 * body loop's first ParseStmt consumes it and returns null.
	 */
	private void ParseFunctionDef() throws XoneScriptException{
		VbsDefFunc pFunc = new VbsDefFunc(m_host.getModuleName(), m_code.getCurrentLine());
		GetNextToken();
		if(m_token.getType() != 9 && m_token.getType() != 2)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_14","Function identifier expected."));
		String sFunc=m_token.getValue();//nombre de la funcion o sentencia
		pFunc.setName(sFunc);
		pFunc.SetFunctions(m_currentScript.getFunctions());
		GetNextToken();//se espera el parentesis de los argumentos
		boolean bNoPars=false;//se indica si en la definicion de la funcion se omiten los parentesis de los argumentos
		if(StringUtils.IsEmptyString(m_token.getValue()) || !m_token.getValue().equals("("))
			if(m_token.getType() == 7)
				bNoPars=true;//se omiten parentesis cuando no hay argumentos y se finaliza la linea
			else
				ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02","'(' expected."));

		if(bNoPars==false){
			GetNextToken();
			while(StringUtils.IsEmptyString(m_token.getValue()) || !m_token.getValue().equals(")")){
				if(m_token.getType() != 2)
					ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_15","Function parameter name expected."));
				pFunc.AddVar(m_token.getValue(), m_code.getCurrentLine());
				GetNextToken();
				if(m_token.getType() == 71 && m_token.getValue().equals(","))
					GetNextToken();
			}
			GetNextToken();
			GetNextToken();
		}
		while(m_token.getType() !=  23 && m_token.getType() != 6) {
			ExecuteItem ptex=ParseStmt();
			pFunc.AddBody(ptex);
			if(m_token.getType() == 22)
				ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_16","Nested functions are not allowed."));//no esta permitido el anidamiento de funciones
		}
		if(m_token.getType() == 6)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_17","'End Function' expected"));
		GetNextToken();//se consume la palabra reservada function
		pFunc.setOwner(m_host);
		m_funcs.put(sFunc, pFunc);
	}

	/**
	 * Reads the loop variable, the start value after a type-68 token, the end value after type 31
	 * and an optional step after type 38, then requires end of line. The body runs until type 32,
	 * and nothing else may follow that token on its line.
	 */
	private ExecuteItem ParseFor() throws XoneScriptException{
		VbsVar pVar;
		VbsFor pFor;
		ExecuteItem pt;
		ExpressionItem ptex;

		pFor = new VbsFor(m_code.getCurrentLine());
		pFor.setLine(m_code.GetLine(pFor.getCodeLine()));
		GetNextToken();
		if(m_token.getType()!=2)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_18","Reserved word 'For' must be followed by a variable name."));
		pVar=new VbsVar(m_token.getValue(), m_code.getCurrentLine());
		pFor.SetVar(pVar);
		pVar.setLine(m_code.GetLine(pVar.getCodeLine()));

		GetNextToken();
		if(m_token.getType()!=68)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_19","'=' expected."));
		GetNextToken();
		ptex=ParseExpr();
		pFor.SetIni(ptex);
		if(m_token.getType()!=31)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_20","Expected 'to'"));
		GetNextToken();
		ptex=ParseExpr();
		pFor.SetFin(ptex);
		if(m_token.getType()==38){
			GetNextToken();
			ptex = ParseExpr();
			pFor.SetStep(ptex);
		}
		if(m_token.getType()!=7)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_21","End of line expected."));
		while(m_token.getType()!=32 && m_token.getType()!=6){
			pt=ParseStmt();
			pFor.AddBody(pt);
		}
		if(m_token.getType()==32) {
			GetNextToken();
			if(m_token.getType() !=7)
				ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_21","End of line expected."));
		}
		else
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_22","Expected 'next'"));
		
		pFor.setOwner(m_host);
		return pFor;
	}

	/**
	 * The loop body is parsed first into one VbsBlock, and the condition is read after the closing
	 * type-30 token.
	 */
	private ExecuteItem ParseDo() throws XoneScriptException{
		boolean bUntil;
		VbsDoLoopWhile pdlw;
		VbsBlock pBlock;
		ExecuteItem pt;
		ExpressionItem ptex;
		
		bUntil=false;
		pBlock = new VbsBlock(m_code.getCurrentLine());
		pBlock.setLine(m_code.GetLine(pBlock.getCodeLine()));
		pdlw = new VbsDoLoopWhile(m_code.getCurrentLine());
		pdlw.setLine(m_code.GetLine(pdlw.getCodeLine()));
		GetNextToken();
		while(m_token.getType()!=30 && m_token.getType()!=6){
			pt=ParseStmt();
			pBlock.Add(pt);
		}
		if(m_token.getType()==6)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_23","Expected 'Loop'"));
		// The loop keyword's text is checked before it is consumed. An until condition gets an
		// "= False" pushed on top, so it is stored as its negation (Not would flip a number's bits).
		if(m_token.getValue().compareToIgnoreCase("until")==0)
			bUntil=true;
		GetNextToken();
		pBlock.setOwner(m_host);
		// The whole body is added as a single VbsBlock item.
		pdlw.AddBody(pBlock);
		ptex = ParseExpr();
		pdlw.setExpression(ptex);
		if(bUntil==true){
			VbsFunction pfuntil = new VbsFunction("=", 2, m_code.getCurrentLine());
			((VbsExpression)pdlw.getExpression()).push(new VbsVariant(Boolean.FALSE, m_code.getCurrentLine()));
			((VbsExpression)pdlw.getExpression()).push(pfuntil);
			pdlw.setLine(m_code.GetLine(pdlw.getCodeLine()));
			ptex=pdlw.getExpression();
			pdlw.setExpression(ptex);
		}
		pdlw.setOwner(m_host);
		return pdlw;

	}

	/**
	 * The condition sits at the top. The keyword's own text is checked for "until" before it is
	 * consumed, and an until condition gets the same "= False" comparison as in ParseDo. The body
	 * runs until type 27, whose token is then consumed.
	 */
	private ExecuteItem ParseDoUW() throws XoneScriptException{//do-until-while
		boolean bUntil=(m_token.getValue().compareToIgnoreCase("until")==0);
		VbsDoWhileLoop pdlw = new VbsDoWhileLoop(m_code.getCurrentLine());
		pdlw.setLine(m_code.GetLine(pdlw.getCodeLine()));
		ExecuteItem pt;
		ExpressionItem ptex;
		GetNextToken();
		ptex = ParseExpr();
		pdlw.setExpression(ptex);
		if(bUntil==true) {
			VbsExpression pexp = (VbsExpression)pdlw.getExpression();
			VbsFunction pfuntil = new VbsFunction("=", 2, m_code.getCurrentLine());
			pexp.push(new VbsVariant(Boolean.FALSE, m_code.getCurrentLine()));
			pexp.push(pfuntil);
			pfuntil.setLine(m_code.GetLine(pfuntil.getCodeLine()));
			ptex=pdlw.getExpression();
			pdlw.setExpression(ptex);
		}
		while(m_token.getType()!=27 && m_token.getType()!=6)
		{
			pt = ParseStmt();
			pdlw.AddBody(pt);
		}
		GetNextToken();
		pdlw.setOwner(m_host);
		return pdlw;
	}

	/**
	 * After the keyword a type-46 token is required. Type 47 followed by type 32 gives a
	 * VbsErrorDeactivate, and type 48 followed by the integer literal "0" gives a
	 * VbsErrorActivate. The final read passes the last word.
	 */
	private ExecuteItem ParseErrorControl() throws XoneScriptException{
		ExecuteItem pResume;
		GetNextToken();
		if(m_token.getType() != 46)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_24","Expected 'error'"));
		GetNextToken();
		if(m_token.getType() == 47) {
			GetNextToken();
			if(m_token.getType() == 32)
				pResume = new VbsErrorDeactivate(m_code.getCurrentLine());
			else
			{
				ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_22","Expected 'next'"));
				pResume = null;
			}
		}else if(m_token.getType() == 48) {
			GetNextToken();
			if(m_token.getType() == 4 && m_token.getValue().equals("0"))
				pResume = new VbsErrorActivate(m_code.getCurrentLine());
			else {
				ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_25","Expected '0'"));
				pResume = null;
			}
		}
		else {
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_26","Expected 'goto' or 'resume' "));
			pResume = null;
		}
		GetNextToken();
		pResume.setOwner(m_host);
		return pResume;
	}

	/**
	 * Parses the condition, then the body up to type 39, whose token is consumed after the check.
	 */
	private ExecuteItem ParseWhile() throws XoneScriptException{
		VbsWhile pWhile;
		ExecuteItem pt;
		ExpressionItem ptex;

		pWhile = new VbsWhile(m_code.getCurrentLine());
		pWhile.setLine(m_code.GetLine(pWhile.getCodeLine()));
		GetNextToken();
		ptex = ParseExpr();
		pWhile.SetExpression(ptex);
		while(m_token.getType()!=39 && m_token.getType()!=6) {
			pt=ParseStmt();
			pWhile.AddBody(pt);
		}
		if(m_token.getType()!=39)
			ParseError("No se encuentra el 'End While'");

		GetNextToken();
		pWhile.setOwner(m_host);
		return pWhile;
	}

	/**
	 * After the condition and type 21, a statement on the same line is the only then-statement,
	 * and no end token is expected. Otherwise, then-statements run until type 19 or 20. An else
	 * part (type 20) passes two tokens and runs to type 19. The then and else items get the line
	 * where their block began.
	 */
	private ExecuteItem ParseIf() throws XoneScriptException{
		VbsIf pIf;
		ExecuteItem pt;
		ExpressionItem ptex;

		pIf = new VbsIf(m_code.getCurrentLine());
		pIf.setLine(m_code.GetLine(pIf.getCodeLine()));
		GetNextToken();
		ptex = ParseExpr();
		if(ptex == null)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_28","Expresion expected."));
		pIf.SetExp(ptex);
		if(m_token.getType() != 21)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_29","Expected 'then'"));
		else {
			GetNextToken();
			if(m_token.getType()!=7) {
				pt=ParseStmt();
				pIf.AddThen(pt);
				if(pIf.getThen() != null)
					pIf.getThen().setCodeLine(m_code.getCurrentLine());
			}else {
				GetNextToken();
				int nThen = m_code.getCurrentLine();
				while(m_token.getType() != 19 && m_token.getType() != 20 && m_token.getType() != 6){
					pt=ParseStmt();
					pIf.AddThen(pt);
				}
				if(pIf.getThen() != null)
					pIf.getThen().setCodeLine(nThen);
				if(m_token.getType() == 20){
					GetNextToken();
					GetNextToken();
					int numline = m_code.getCurrentLine();
					while(m_token.getType() != 19 && m_token.getType() != 20 && m_token.getType() != 6){
						pt=ParseStmt();
						pIf.AddElse(pt);
					}
					if(pIf.getElse() != null)
						pIf.getElse().setCodeLine(numline);
					if(m_token.getType() == 19)
						GetNextToken();
					else {
						ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_30","Expected 'end if'"));
					}
				}else{
					if(m_token.getType() == 19)
						GetNextToken();
					else {
						ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_30","Expected 'end if'"));
					}
				}
			}
		}
		pIf.setOwner(m_host);
		return pIf;
	}

	/**
	 * Reads a comma-separated list. A type-2 name gives a VbsVar. A type-9 name skips the next
	 * token and reads integer literals separated by commas until ")", giving a VbsDefArray, so a
	 * type-9 name with (3, 4) has sizes [3, 4]. Each entry must be followed by a comma or end of
	 * line, and the end-of-line token stays current.
	 */
	private ExecuteItem ParseVarDef() throws XoneScriptException{
		VbsVar pVar;
		VbsDefArray pDef;
		if(m_token.getType()!=40)
			ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_31","Expected 'Dim'"));

		VbsDim pDim = new VbsDim(m_code.getCurrentLine());
		pDim.setLine(m_code.GetLine(pDim.getCodeLine()));

		do
		{
			GetNextToken();
			if(m_token.getType() != 2 && m_token.getType() != 9)
				ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_10","Variable expected."));
			String sName = m_token.getValue();
			if(m_token.getType() == 9) {
				Vector<Integer> aDim = new Vector<Integer>();
				GetNextToken();
				GetNextToken();
				while(m_token.getType() == 4){
					aDim.addElement(NumberUtils.SafeToIntObj(m_token.getValue()));
					GetNextToken();
					if(m_token.getType() == 71 && m_token.equals(")"))
						break;
					else if(m_token.getType() == 71 && m_token.equals(","))
						GetNextToken();
					else
						ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_01","',' or ')' expected"));
				}
				if(!(m_token.getType() == 71 && m_token.equals(")")))
					ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_32","Integer value expected."));
				pDef = new VbsDefArray(sName, aDim, m_code.getCurrentLine());
				pDef.setLine(m_code.GetLine(pDef.getCodeLine()));
				pDim.AddVar(pDef);
			}
			else{
				pVar = new VbsVar(sName, m_code.getCurrentLine());
				pDim.AddVar(pVar);
				pVar.setLine(m_code.GetLine(pVar.getCodeLine()));
			}
			GetNextToken();
			if( m_token.getType()!=7 && 
					(StringUtils.IsEmptyString(m_token.getValue()) || !m_token.equals(",")) )
				ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_33","Expected ','"));
		}while(m_token.getType()!=7);


		pDim.setOwner(m_host);
		return pDim;
	}

	private void GetNextToken() throws XoneScriptException{
		if(m_lex.IsPushBack())
			m_lex.NextToken();
		else
		{
			if(m_token.getType() == 7 && m_code.getCurrentLine() < m_nMaxLine )
			{
				do
				{
					m_code.setCurrentLine(m_code.getCurrentLine() + 1);
				} while (m_code.GetLine().trim().length() == 0 && m_code.getCurrentLine() < m_nMaxLine);
				CheckLine(m_code.GetLine());
				m_lex.SetString(m_code.GetLine());
				m_token = m_lex.NextToken();
			}
			else if(m_token.getType() == 7 && m_code.getCurrentLine() >= m_nMaxLine )
				m_token.setType(6);
			else
				m_token = m_lex.NextToken();
		}
		if(m_token.getType() == 69)
			ParseError("ERROR");
	}

	private void CheckLine(String sLine) throws XoneScriptException{
	}
	
	/**
	 * Puts pNewItem in as the innermost object of a parsed member chain: inside a VbsMethod's host
	 * object, or, for any other item (cast to VbsAssign), inside the assignment's left expression,
	 * marking the new methods as owned.
	 */
	private void InsertMethod(ExecuteItem pExecutable, ExpressionItem pNewItem, boolean bEval)
	{
		if(pExecutable instanceof VbsMethod) {
			VbsMethod pMethod=(VbsMethod)pExecutable;
			pMethod.SetObject(InsertMethod(pMethod.GetHostObject(), pNewItem, bEval, false));
		}
		else {
			VbsAssign pAssign=(VbsAssign)pExecutable;
			pAssign.SetLExp(InsertMethod(pAssign.getLeftExpression(),pNewItem,bEval, true));
		}
	}
	
	
	/**
	 * Walks down VbsMethodExp objects until it reaches the innermost item. An array method or a
	 * VbsVar there is replaced by a VbsMethodExp on pNewItem, the default-member variant when
	 * bEval is set. Example: for obj.a = 1, the left side VbsVar a becomes VbsMethodExp("a", 0,
	 * obj). A VbsExpression is updated in place, and pNewItem is also inserted at the bottom of
	 * its stack.
	 */
	private ExpressionItem InsertMethod(ExpressionItem pExecutable, ExpressionItem pNewItem, boolean bEval, boolean bOwnMethod)
	{
		if(pExecutable instanceof VbsMethodExp) {
			VbsMethodExp pMethod=(VbsMethodExp)pExecutable;
			pMethod.SetObject(InsertMethod(pMethod.GetObject(), pNewItem, bEval, bOwnMethod));
		}
		else if(pExecutable instanceof VbsArrayFunctionMethod) {
			VbsMethodExp pMethod;
			VbsArrayFunctionMethod pMethodAux=((VbsArrayFunctionMethod)pExecutable);
			if(bEval)
			{
				pMethod = new VbsMethodExpDefault(pMethodAux, pNewItem);
				pMethod.setLine(m_code.GetLine(pMethod.getCodeLine()));
			}
			else
			{
				pMethod = new VbsMethodExp(pMethodAux, pNewItem);
				pMethod.setLine(m_code.GetLine(pMethod.getCodeLine()));
			}
			pExecutable=pMethod;
			pMethod.SetOwnsMethod(bOwnMethod);
		}
		else if(pExecutable instanceof VbsVar) {
			VbsMethodExp pMethod;
			VbsVar pVar=(VbsVar)pExecutable;
			if(bEval) {
				pMethod = new VbsMethodExpDefault(pVar.GetName(), 0, pNewItem, m_code.getCurrentLine());
				pMethod.setLine(m_code.GetLine(pMethod.getCodeLine()));
			}
			else{
				pMethod = new VbsMethodExp(pVar.GetName(), 0, pNewItem, m_code.getCurrentLine());
				pMethod.setLine(m_code.GetLine(pMethod.getCodeLine()));
			}
			pExecutable=pMethod;
			pMethod.SetOwnsMethod(bOwnMethod);
		}
		else if(pExecutable instanceof VbsExpression) {
		 	VbsExpression pExpression=(VbsExpression)pExecutable;
		 	if(!UpdateComplexExpression(pExpression, pNewItem, bEval))
		 		UpdateSimpleExpression(pExpression, pNewItem, bEval);
		 	pExpression.GetStack().insertElementAt(pNewItem, 0);
		}
		return pExecutable;
	}
	/**
	 * Turns one VbsFunction or VbsVar into a VbsMethodExp on pNewItem with the same name and
	 * parameter count. The item used is the top of the stack, or the bottom one when the top is
	 * already a VbsMethodExp, and the new method goes back at that same end. Other items leave the
	 * stack unchanged.
	 */
	private void UpdateSimpleExpression(VbsExpression pExpression, ExpressionItem pNewItem, boolean bEval)
	{
		String sName=null;
		int nParams=0;
		boolean bPendingMethod=false;
		
		ExpressionItem pLast = pExpression.peek();
		
		if(pLast instanceof VbsMethodExp)
		{
			pLast=pExpression.GetStack().elementAt(0);
			bPendingMethod=true;
		}
		
		if(pLast instanceof VbsFunction)
		{
			VbsFunction pItem=(VbsFunction)pLast;
			
			if(bPendingMethod)
				pExpression.GetStack().removeElementAt(0);
			else
				pExpression.pop();
			
			sName = pItem.GetName();
			nParams = pItem.GetParamsCount();
		}else if(pLast instanceof VbsVar)
		{
			VbsVar pItem=(VbsVar)pLast;

			if(bPendingMethod)
				pExpression.GetStack().removeElementAt(0);
			else
				pExpression.pop();

			sName = pItem.GetName();
		}
		
		if(!StringUtils.IsEmptyString(sName))
		{
			VbsMethodExp pMethod;
			
			if(bEval) {
				pMethod = new VbsMethodExpDefault(sName, nParams, pNewItem, m_code.getCurrentLine());
				pMethod.setLine(m_code.GetLine(pMethod.getCodeLine()));
			}else{
				pMethod = new VbsMethodExp(sName, nParams, pNewItem, m_code.getCurrentLine());
				pMethod.setLine(m_code.GetLine(pMethod.getCodeLine()));
			}
			
			if(bPendingMethod)
				pExpression.GetStack().insertElementAt(pMethod, 0);
			else
				pExpression.push(pMethod);
		}
	}
	
	/**
	 * Scans down from the top for a VbsMethodExp whose object is a VbsFunction or VbsVar, then
	 * skips its parameter items. If the next lower item is a function or variable, it is replaced
	 * by a method on pNewItem and the found method's object is pointed at it. Example: stack [x,
	 * 5, m] with m taking one parameter: at index 2, i drops by 1 and the loop step brings it to
	 * 0, so x is replaced. Returns false when no such pair exists.
	 */
	private boolean UpdateComplexExpression(VbsExpression pExpression, ExpressionItem pNewItem, boolean bEval)
	{
		VbsMethodExp pMethodExp=null;
		ExpressionItem pLastItem=null;
		boolean bUpdated=true;
		VbsMethodExp pNewMethod=null;
		int i;
		
		for(i=pExpression.GetStack().size()-1; i>=0; i--)
		{
			ExpressionItem pItem=pExpression.GetStack().elementAt(i);
			
			if(pMethodExp!=null)
			{
				String sName;
				int nParams;
				if(pItem instanceof VbsFunction)
				{
					VbsFunction pFunc=(VbsFunction)pItem;
					pLastItem=pItem;

					sName = pFunc.GetName();
					nParams = pFunc.GetParamsCount();
					
					if(bEval) {
						pNewMethod = new VbsMethodExpDefault(sName, nParams, pNewItem, m_code.getCurrentLine());
						pNewMethod.setLine(m_code.GetLine(pNewMethod.getCodeLine()));
					}else{
						pNewMethod = new VbsMethodExp(sName, nParams, pNewItem, m_code.getCurrentLine());
						pNewMethod.setLine(m_code.GetLine(pNewMethod.getCodeLine()));
					}
					break;
				}
				else if(pItem instanceof VbsVar)
				{
					VbsVar pVar=(VbsVar)pItem;
					pLastItem=pItem;

					sName = pVar.GetName();
					nParams = 0;

					if(bEval) {
						pNewMethod = new VbsMethodExpDefault(sName, nParams, pNewItem, m_code.getCurrentLine());
						pNewMethod.setLine(m_code.GetLine(pNewMethod.getCodeLine()));
					}else{
						pNewMethod = new VbsMethodExp(sName, nParams, pNewItem, m_code.getCurrentLine());
						pNewMethod.setLine(m_code.GetLine(pNewMethod.getCodeLine()));
					}
					break;
				}
				pMethodExp=null;
			}
			else if(pItem instanceof VbsMethodExp)
			{
				VbsMethodExp pMethod=(VbsMethodExp)pItem;
				ExpressionItem pOwner=pMethod.GetObject();
				
				if(pOwner instanceof VbsFunction || pOwner instanceof VbsVar)
				{
					// Skip method parameters
					i-=pMethod.GetParamsCount();
					
					pMethodExp=pMethod;
				}
			}
		}
		
		if(pMethodExp!=null && pLastItem!=null)
		{
			pMethodExp.SetObject(pNewMethod);
			pExpression.GetStack().removeElementAt(i);
			pExpression.GetStack().insertElementAt(pNewMethod, i);
		}else
			bUpdated=false;
		
		return bUpdated;
	}
}
