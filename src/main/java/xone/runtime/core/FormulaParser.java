/*
 * Turns an infix formula string into a postfix token list and then computes its value.
 * GetNextToken cuts the text at single-character separators found outside single quotes and merges
 * the two-character comparisons. ParseFormula orders operands and operators by priority into the
 * shared m_stack, and it recurses once per parenthesised group. EvaluateFormula folds that list
 * with an operand stack and sends each operator through ExecuteOperator. The helpers pick integer,
 * double, text or calendar behaviour from the operand types. The no-argument EvaluateFormula
 * reuses the last parsed list, so ParseFormula must run before it.
 */
package xone.runtime.core;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.FormulaToken;
import com.pelvera.interfaces.IFormulaParseStack;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IMessageHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import xone.utils.FormulaUtils;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class FormulaParser implements IFormulaParser
{

    /**
     * Output of ParseFormula and input of the no-argument EvaluateFormula, also handed out by
     * getStack. It is cleared only when a parse starts at position 0, so every top-level parse
     * replaces the previous list.
     */
    private final FormulaParseStack m_stack = new FormulaParseStack();
    private String m_strText;
    private String m_strType = "N6";
    /**
     * Priority of the operator last handled at the current level. It is reset to 0 only by a
     * top-level parse and is shared by the nested calls for parentheses.
     */
    private int m_priority;

    private List<String> m_triggers;
    /**
     * Characters that end a token when met outside single quotes. The space is one of them, so
     * words such as and, or and the & sign become separate tokens only when spaces or other
     * separators surround them.
     */
    private static final String TOKENS = "()+-*/=<> !";
    private final IMessageHolder m_messages;
    /**
     * Set to -3 by AddTokens when two dates are added. No method in this class sets it back.
     */
    private int m_nError;

    public FormulaParser(IMessageHolder messages){
        this.m_messages = messages;
    }

    @Override
    public String getSourceText() {
        return m_strText;
    }

    @Override
    public IFormulaParseStack getStack() {
        return m_stack;
    }

    public String getType() {
        return m_strType;
    }

    public void setType(String strValue) {
        m_strType = strValue;
    }

    public int getError() {
        return m_nError;
    }

    /**
     * Keeps the trimmed text for getSourceText, then parses from index 0, which clears m_stack
     * first. Returns -1 on a parse error; otherwise returns the index where parsing stopped.
     */
    public int ParseFormula(String strFormula)
    {
        m_strText = strFormula.trim();
        return ParseFormula(strFormula, 0);
    }

    /**
     * Parses one nesting level from nPos and appends its postfix tokens to m_stack. It stops at
     * ")" or at the end of the string and returns the index reached. Example: "a * b + c" gives a
     * b * c +, but "a + b * c" gives a b c * +, because "*" (priority 10) stays pending above "+"
     * (priority 9).
     */
    public int ParseFormula(String strTerm, int nPos)
    {
        if(nPos == 0){
            m_stack.Clear();
            m_priority = 0;
        }

        int iLen = strTerm.length();
        boolean bExit = false;
        // Operators read at this level that wait until a following operator binds no tighter,
        // or until this level ends.
        Stack<String> pendingOperators = new Stack<>();

        while (nPos < iLen)
        {
            //Leer el siguiente token
            String szRawToken = GetNextToken(strTerm, nPos);
            // Advance by the raw length, spaces included, before trimming. A space-only token
            // trims to empty and passes through the loop without pushing anything.
            nPos += szRawToken.length();
            String szToken = szRawToken.trim();
            int iSzToken = szToken.length();
            String szOperator = "";
            String szArg = "";

            // An operator takes the operand that follows it in the same pass. After the first
            // operand, each pass therefore handles one operator and its right-hand operand.
            if (iSzToken > 0 && FormulaUtils.IsOperator(szToken))
            {
                //Ejecutar el operador
                int iPointerOperatorPriority = OperatorPriority(szToken);
                // Waiting operators that bind at least as tight go out first; m_priority then
                // holds the priority of the operator still waiting, or 0.
                while (!pendingOperators.isEmpty() && OperatorPriority(pendingOperators.peek()) >= iPointerOperatorPriority)
                    m_stack.PushToken(new FormulaToken(pendingOperators.pop()));
                m_priority = pendingOperators.isEmpty() ? 0 : OperatorPriority(pendingOperators.peek());
                if (iPointerOperatorPriority <= m_priority && m_priority != 0){
                    m_priority = 0;
                    int iRes = ParseFormula(strTerm, nPos);
                    if (-1 == iRes){
                        return -1;
                    }

                    String szNextToken;
                    if (iRes > 0){
                        nPos = iRes;
                        //Salto el token
                        szNextToken = "";
                    }
                    else{
                        //Se asume que es un token, esto es, un operator con signo
                        szNextToken = szToken;
                    }

                    m_priority = OperatorPriority(szToken);
                    szOperator = szToken;

                    szToken = szNextToken;
                    bExit = true;

                }
                else
                {
                    //Leer el siguiente token
                    String szTmpToken = GetNextToken(strTerm, nPos);
                    nPos += szTmpToken.length();
                    // Spaces between the operator and its operand ("a > b", "a and b") are skipped.
                    while (szTmpToken.trim().length() == 0 && nPos < iLen) {
                        szTmpToken = GetNextToken(strTerm, nPos);
                        nPos += szTmpToken.length();
                    }
                    szTmpToken = szTmpToken.trim();

                    // Two operators in a row, such as "a * -b", are a parse error. The -1 is
                    // passed up through every nested call unchanged.
                    if (FormulaUtils.IsOperator(szTmpToken))
                        return -1;

                    //Copio el operator
                    szOperator = szToken;

                    m_priority = iPointerOperatorPriority;

                    //Copio el token
                    szToken = szTmpToken;
                    szArg = "";
                }
            }

            // A "(" opens a nested level that emits the inner postfix tokens and returns the index
            // just past ")". Nothing is pushed for the bracket itself, and an operator read just
            // before it is queued only after the group, so "2 * (3 + 4)" gives 2 3 4 + *.
            if (szToken.compareTo("(") == 0){
                int iRes = ParseFormula(strTerm, nPos);
                if (-1 == iRes)
                    return -1;
                nPos = iRes;
                szArg = "";
            }
            else
		    	szArg = szToken;

            // A ")" ends this level. Before control returns to the call that opened the group, the
            // operators still pending here are flushed below.
            if (szArg.compareTo(")") == 0)
                break;
            
            // Operand before operator; the operator waits in pendingOperators, which keeps the
            // list postfix for EvaluateFormula.
            if (szArg.length() > 0)
                m_stack.PushToken(new FormulaToken(szArg));
            if (!StringUtils.IsEmptyString(szOperator))
                pendingOperators.push(szOperator);
            if(bExit)
                break;
        }

        // Leftover operators are emitted from the top of the pending stack down. For "a + b * c"
        // that means "*" before "+".
        while (!pendingOperators.isEmpty())
            m_stack.PushToken(new FormulaToken(pendingOperators.pop()));

        return nPos;
    }

    @Override
    public Object EvaluateFormula(String strFormula)
    {
        // An empty formula skips parsing and evaluates the tokens left by the last ParseFormula. A
        // failed parse gives null instead of a value.
        if(StringUtils.IsEmptyString(strFormula) || ParseFormula(strFormula) != -1){
            return EvaluateFormula(m_stack);
        }else
            return null;
    }

	@Override
    public Object EvaluateFormula(IFormulaParseStack stack)
	{
        final Vector<FormulaToken> parseStack = stack.getTokenList();

		Stack operands = new Stack();

		while(parseStack.size() > 0) {
            // Tokens are taken from the front of the list, which is the postfix order ParseFormula
            // produced.
            final FormulaToken pToken = parseStack.firstElement();

			parseStack.removeElement(pToken);

            if(pToken.isOperator()){
                // The top of the operand stack is the right operand, so the two pops are passed on
                // swapped. For a b -, pArg1 holds b and the call computes a - b.
                final FormulaToken pArg1 = new FormulaToken(operands.pop());
                final FormulaToken pArg2 = new FormulaToken(operands.pop());
				Object pRes2 = ExecuteOperator(pToken.getRawStringTokenValue(),pArg2, pArg1);
				operands.push(pRes2);
            }else{
				operands.push(pToken);
            }
        }

		// The single remaining entry is the result. A formula made of one operand returns its
		// FormulaToken, while a computed result is the raw object the operator returned.
		return operands.pop();
	}

    /**
     * Maps the operator text to its helper, left operand first. Comparisons give a Boolean,
     * arithmetic gives a Long, Double, String or Calendar, and an operator matched by no case
     * gives null.
     */
    private Object ExecuteOperator(String strOperator, FormulaToken pArg1, FormulaToken pArg2)
    {
        Object vRes = null;
        Object vArg1 = pArg1.getRawTokenValue();
        Object vArg2 = pArg2.getRawTokenValue();

        switch(strOperator) {
            case "+":{
                vRes = AddTokens(vArg1, vArg2);
            }break;
            case "-":{
                vRes = SubtractTokens(vArg1, vArg2);
            }break;
            case "*":{
                vRes = MultiplyTokens(vArg1, vArg2);
            }break;
            case "/":{
                vRes = DivideTokens(vArg1, vArg2);
            }break;
            case "=":{
                vRes = LogicEquals(vArg1, vArg2);
            }break;
            case "!=":
            case "<>":{
                vRes = LogicNotEquals(vArg1, vArg2);
            }break;
            case "<":
            case ">":
            case "<=":
            case ">=":{
            vRes = CompareItems(strOperator, vArg1, vArg2);
            }break;
            case "&":{
                // The & operator joins values as text. The left value is first converted to the
                // right value's class, then both are turned into strings before they go to
                // AddTokens.
                Object vArg1Text = ObjUtils.ChangeType(vArg1, vArg2.getClass());
               
                if (!(vArg1Text instanceof String))
                    vArg1Text = vArg1Text == null ? "" :  vArg1Text.toString();

                final Object vArg2Text = vArg2 instanceof String ? vArg2 : vArg2.toString();

                vRes = AddTokens(vArg1Text, vArg2Text);
            }break;
            case "and":{
            vRes = LogicAnd(vArg1, vArg2);
            }break;
            case "or":{
            vRes = LogicOr(vArg1, vArg2);
            }break;
        }

        return vRes;
    }

    /**
     * Picks the comparison from the kind of the left operand. Numbers compare as long when both
     * are whole and as double otherwise; two dates compare as calendars; text compares with
     * String.compareTo. Any other mix gives false.
     */
    private boolean CompareItems(String strOperator, Object vArg1, Object vArg2)
    {
        long lArg1;
        long lArg2;

        boolean bRes = false;

        if (ObjUtils.IsNumeric(vArg1)) {
            if(ObjUtils.IsLong(vArg1) && ObjUtils.IsLong(vArg2)){
                lArg1 = NumberUtils.SafeToLong(vArg1);
                lArg2 = NumberUtils.SafeToLong(vArg2);

                switch (strOperator) {
                case "<":{
                    bRes = lArg1 < lArg2;
                }break;
                case ">":{
                    bRes = lArg1 > lArg2;
                }break;
                case "<=":{
                    bRes = lArg1 <= lArg2;
                }break;
                case ">=":{
                    bRes = lArg1 >= lArg2;
                }break;
            }
        }else{
                // A fractional operand sends both sides through double, so 2 compared with 2.5
                // becomes 2.0 < 2.5.
                double dblArg1 = NumberUtils.SafeToDouble(vArg1);
                double dblArg2 = NumberUtils.SafeToDouble(vArg2);

                switch (strOperator) {
                case "<":{
                    bRes = dblArg1 < dblArg2;
                }break;
                case ">":{
                    bRes = dblArg1 > dblArg2;
                }break;
                case "<=":{
                    bRes = dblArg1 <= dblArg2;
                }break;
                case ">=":{
                    bRes = dblArg1 >= dblArg2;
                }break;
                }
            }
        }
        else if (ObjUtils.IsDate(vArg1) && ObjUtils.IsDate(vArg2))
        {
            // A value that fails to convert to a date is compared as the current time.
            Calendar c1 = ObjUtils.SafeToDate(vArg1);
            if (c1 == null) c1 = Calendar.getInstance();

            Calendar c2 = ObjUtils.SafeToDate(vArg2);
            if (c2 == null) c2 = Calendar.getInstance();

            switch (strOperator) {

                case "<":{
                    bRes = c1.before(c2);
                }break;
                case ">":{
                    bRes = c1.after(c2);
                }break;
                case "<=":{
                    // Calendar offers only strict before and after, so the inclusive forms add a
                    // compareTo equality test.
                    bRes = c1.before(c2) || c1.compareTo(c2) == 0;
                }break;
                case ">=":{
                    bRes = c1.after(c2) || c1.compareTo(c2) == 0;
                }break;
            }
        }
        else if (vArg1 instanceof String)
        {
            // Comparison is lexicographic by UTF-16 code units and case-sensitive, so "10" < "9"
            // and "Z" < "a" are both true.
            final String strArg1 = StringUtils.SafeToString(vArg1);
            final String strArg2 = StringUtils.SafeToString(vArg2);

            switch (strOperator) {

                case "<":{
                    bRes = strArg1.compareTo(strArg2) < 0;
                }break;
                case ">":{
                    bRes = strArg1.compareTo(strArg2) > 0;
                }break;
                case "<=":{
                    bRes = strArg1.compareTo(strArg2) <= 0;
                }break;
                case ">=":{
                    bRes = strArg1.compareTo(strArg2) >= 0;
                }break;

            }
        }

        return bRes;


    }

    @Override
    public Object EvaluateFormula()
    {
        // Evaluates the token list left by the last ParseFormula without parsing again.
        return EvaluateFormula("");
    }

    /**
     * Creates the list on first use. A name already present is not added again, and matching is
     * exact and case-sensitive.
     */
    public void AddTrigger(String szName){
        if(m_triggers == null)
            m_triggers = new ArrayList<>();

        if(!m_triggers.contains(szName))
            m_triggers.add(szName);
    }

    /**
     * Returns false until AddTrigger has been called at least once.
     */
    @Override
    public boolean IsTrigger(String szName){
        if(m_triggers == null)
            return false;

        return m_triggers.contains(szName);
    }


    private boolean LogicNotEquals(Object vArg1, Object vArg2)
    {
        return !ObjUtils.EqualObj(vArg1,vArg2);
    }

    private boolean LogicEquals(Object vArg1, Object vArg2)
    {
       return ObjUtils.EqualObj(vArg1,vArg2);
    }

    private boolean LogicOr(Object vArg1, Object vArg2)
    {
        // Both operands were already computed in postfix order, so nothing is skipped. Each value
        // is only mapped to a boolean by SafeToBool.
        boolean bOp1 = NumberUtils.SafeToBool(vArg1);
        boolean bOp2 = NumberUtils.SafeToBool(vArg2);

        return bOp1 || bOp2;
    }

    private boolean LogicAnd(Object vArg1, Object vArg2)
    {
        boolean bOp1 = NumberUtils.SafeToBool(vArg1);
        boolean bOp2 = NumberUtils.SafeToBool(vArg2);

        return bOp1 && bOp2;
    }

    /**
     * A higher number binds tighter: * and / are 10, + and - are 9, < > <= >= are 8, = != <> are
     * 7, and is 6, or is 5. Matching ignores case. An unknown operator is logged and gets 0, which
     * makes ParseFormula flush every pending operator ahead of it.
     */
    private int OperatorPriority(String strOperator)
    {
    	int nPrioridad = 0;
        strOperator = strOperator.toLowerCase();

        switch(strOperator) {
            case "=":
            case "!=":
            case "<>":{
                nPrioridad |= 7;
            }break;
            case "<":
            case ">":
            case "<=":
            case ">=":{
                nPrioridad |= 8;
            }break;
            case "+":
            case "-":{
                nPrioridad |= 9;
            }break;
            case "/":
            case "*": {
                nPrioridad |= 10;
            }break;
            case "and":{
                nPrioridad |= 6;
            }break;
            case "or":{
                nPrioridad |= 5;
            }break;
            default: {
                Utils.DebugLog("XOneAndroidFramework", "Unknown priority for operator " + strOperator);
            }
        }

        return nPrioridad;
    }

    /**
     * Returns the token that starts at nPos without consuming anything past it. The token is
     * either one separator (two characters for <=, <>, >= and !=) or the run of characters up to
     * the next separator outside quotes, with the quote marks kept. Example: "'a b'+1" yields 'a
     * b', then +, then 1.
     */
    private String GetNextToken(String strFormula, int nPos)
    {
       final int iLen = strFormula.length();
       int i = nPos;
       StringBuilder strToken = new StringBuilder();
       boolean bStringToken = false;

       while(i < iLen) {
            final String strChar = strFormula.substring(i, i + 1);
            // The flag flips at each quote mark and holds its value between quotes, so separators
            // inside '...' stay part of the text.
            boolean bIsStringToken = strChar.equals("'");

            if(bIsStringToken != bStringToken)
                bStringToken = true;
            else
                bStringToken = false;

            if(TOKENS.contains(strChar) && !bStringToken){
                //Un separador fuera de comillas cierra el token; si no se ha leido nada, el token es el separador
                if(strToken.length() == 0)
                    strToken = new StringBuilder(strChar);

                // Two-character operators are merged only when the separator starts the token.
                // Within a longer token the separator just ends it.
                if(strToken.toString().equals("<") && i < iLen - 1){
                    switch(strFormula.charAt(i + 1)){

                        case '=':
                        case '>':{
                            strToken.append(strFormula.charAt(i + 1));
                        }break;
                    }
                }

                if(strToken.toString().equals("!") && i < iLen - 1){
                    switch(strFormula.charAt(i + 1)){

                        case '=':{
                            strToken.append(strFormula.charAt(i + 1));
                        }break;
                    }
                }else if (strToken.toString().equals(">") && i < iLen - 1){
                    switch(strFormula.charAt(i + 1)){
                        case '=':{
                            strToken.append(strFormula.charAt(i + 1));
                        }break;
                    }
                }

                // A separator that ended a longer token is left out of it. The caller's next call
                // starts on that separator.
                return strToken.toString();
            }

            strToken.append(strChar);
            i++;
       }

       return strToken.toString();
    }

    /**
     * Two whole numbers use truncating long division, so 7 / 2 = 3 and -7 / 2 = -3. Otherwise the
     * division is done in double, so 7.5 / 2 = 3.75. A zero divisor, or a double divisor within
     * 0.000001 of zero, gives 0 instead of an error.
     */
    private Number DivideTokens(Object vLeft, Object vRight)
    {
        Number vRes;

        if(NumberUtils.IsInteger(vLeft) && NumberUtils.IsInteger(vRight)){
            long lLeft = NumberUtils.SafeToLong(vLeft);
            long lRight = NumberUtils.SafeToLong(vRight);
            if (lRight != 0)
                vRes = lLeft / lRight;
            else
                vRes = 0;
        }
        else{
            final double dblLeft = NumberUtils.SafeToDouble(vLeft);
            final double dblRight = NumberUtils.SafeToDouble(vRight);
            vRes = Math.abs(dblRight) > 0.000001 ? dblLeft / dblRight : 0d;
        }

        return vRes;
    }

    /**
     * Two whole numbers multiply as long, which wraps around silently on overflow. Any other pair
     * multiplies as double.
     */
    private Number MultiplyTokens(Object vLeft, Object vRight) {

        if (NumberUtils.IsInteger(vLeft) && NumberUtils.IsInteger(vRight)) {
            return NumberUtils.SafeToLong(vLeft) * NumberUtils.SafeToLong(vRight);
        } else {
            final double dblLeft = NumberUtils.SafeToDouble(vLeft);
            final double dblRight = NumberUtils.SafeToDouble(vRight);
            return dblLeft * dblRight;
        }
    }

    /**
     * Whole numbers subtract as long. Text on the left has every occurrence of the right-hand text
     * removed, so "banana" - "an" gives "ba". Values of other kinds subtract as double.
     */
    private Object SubtractTokens(Object vLeft, Object vRight)
    {
        Object vRes;

        if(NumberUtils.IsInteger(vLeft) && NumberUtils.IsInteger(vRight)){
            vRes = NumberUtils.SafeToLong(vLeft) - NumberUtils.SafeToLong(vRight);
        }
        else if(vLeft instanceof String){
            String strLeft = StringUtils.SafeToString(vLeft);
            String strSustr = StringUtils.SafeToString(vRight);
            vRes = strLeft.replace(strSustr,"");
        }
        else if(vLeft instanceof Calendar){
            Calendar pCalendar = ObjUtils.SafeToDate(vLeft);
            long lRes;

            //102: tipo fecha
            if (ObjUtils.GetTypeTag(vRight) == 102){
                // With a date on the right, the left calendar's time is set to the difference in
                // milliseconds. The result is therefore a Calendar that holds an interval rather
                // than a calendar date.
                Calendar pCalBase = ObjUtils.SafeToDate(vRight);
                if (pCalendar != null && pCalBase != null){
                  lRes = pCalendar.getTime().getTime() - pCalBase.getTime().getTime();
                  pCalendar.setTime(new Date(lRes));
                }
                else{
                  throw new IllegalArgumentException("Empty calendar object");
                }
            }
            else{
                if (pCalendar != null){
                    int nDias = NumberUtils.SafeToLongObj(vRight).intValue();
                    pCalendar.add(Calendar.DATE, nDias);
                }
                else{
                  throw new IllegalArgumentException("Empty calendar object");
                }
            }

            vRes = pCalendar;

        }else{
            double vLeftVal = NumberUtils.SafeToDouble(vLeft);
            double vRightVal = NumberUtils.SafeToDouble(vRight);
            vRes = vLeftVal - vRightVal;
        }

        return vRes;

    }


    /**
     * Whole numbers add as long. Otherwise a calendar is moved to the front, so number + date and
     * date + number take the same path; text in front concatenates with the other value's text. A
     * calendar plus a number adds that many days, and any other pair adds as double.
     */
    private Object AddTokens(final Object vLeft,Object vRight)
    {
       Object vRes;


       if(NumberUtils.IsInteger(vLeft) && NumberUtils.IsInteger(vRight)){
            vRes = NumberUtils.SafeToLong(vLeft) + NumberUtils.SafeToLong(vRight);
       }else{
            Object vFirst = vLeft;
            Object vSecond = vRight;

            if(!(vFirst instanceof Calendar) && (vSecond instanceof Calendar)){
                vFirst = vRight;
                vSecond = vLeft;
            }

            if(vFirst instanceof String) {
                final String szFirst = StringUtils.SafeToString(vFirst);
                final String szSec = StringUtils.SafeToString(vSecond);
                vRes = szFirst + szSec;
            }
            else if(vFirst instanceof Calendar){
                final Calendar vFirst2 = ObjUtils.SafeToDate(vFirst);
                Calendar vResD;
                int lDias;

                // Adding two dates is refused: m_nError becomes -3 and the result is null.
                if ((vSecond instanceof Calendar) || (vSecond instanceof Date))
                {
                    m_nError = -3;
                    vRes = null;
                }
                else{
                    if (vFirst2 != null){
                        // The number is turned into whole days. Calendar.add carries over into
                        // month and year as needed.
                        lDias = NumberUtils.SafeToLongObj(vSecond).intValue();
                        vFirst2.add(Calendar.DATE, lDias);
                        vResD = vFirst2;
                    }
                    else{
                        throw new IllegalArgumentException("Empty calendar object");
                    }

                    vRes = vResD;
                }
            }
            else{
                final Double vFirstAsDouble = NumberUtils.SafeToDouble(vFirst);
                final Double vSecondAsDouble = NumberUtils.SafeToDouble(vSecond);
                vRes = vFirstAsDouble + vSecondAsDouble;
            }
       }


        return vRes;
    }

}
