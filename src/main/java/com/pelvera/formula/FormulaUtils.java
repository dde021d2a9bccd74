/*
 * Evaluates condition strings such as A = 'x' and B>3 against a data object.
 * evaluateConditionFormula walks the text left to right. checkMarkPosition finds each operator,
 * and the left side is swapped for the object's field value when such a field exists. The right
 * side runs to the next unquoted space, and evaluateCondition compares the pair. The words and/or
 * fold the results strictly in order, with no precedence.
 */
package com.pelvera.formula;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneObject;

import xone.utils.StringUtils;

public class FormulaUtils {
    /**
     * A consecutive run of these characters, such as >= or <>, is read as one operator.
     */
    private static final String OPERATORS = "=<>!";

    private FormulaUtils() {}

    public static boolean evalFormula(IXoneObject xo, String s) throws Exception {
        return evaluateConditionFormula(s, xo);
    }

    /**
     * Returns the index of the first operator character and, if asked, the full run of operator
     * characters starting there. When none is found the position is 0, which is the same as for an
     * operator at index 0.
     */
    private static OperatorData checkMarkPosition(String s, boolean bReturnOperator) {
        OperatorData operatorData = new OperatorData();

        operatorData.sOperator = null;
        operatorData.nPosition = 0;

        int length = s.length();
        for (int i = 0; i < length; ++i) {
            for (int j = 0; j < 4; ++j) {
                if (s.charAt(i) == OPERATORS.charAt(j)) {
                    StringBuilder sOperator = new StringBuilder(String.valueOf(OPERATORS.charAt(j)));

                    for (int k = 1; (i + k < length) && OPERATORS.indexOf(s.substring(i + k, i + k + 1)) >= 0; ++k)
                        sOperator.append(OPERATORS.charAt(OPERATORS.indexOf(s.substring(i + k, i + k + 1))));

                    if (!bReturnOperator)
                        operatorData.sOperator = null;
                    else
                        operatorData.sOperator = sOperator.toString();

                    operatorData.nPosition = i;

                    return operatorData;
                }
            }
        }

        operatorData.nPosition = 0;
        operatorData.sOperator = null;

        return operatorData;
    }

    /**
     * Compares as int only when both sides parse, and otherwise uses String.equals and compareTo.
     * So 10 > 9 is true, while 10 > 9a compares text and is false. An operator not listed here,
     * such as == or =>, leaves the result true.
     */
    private static boolean evaluateCondition(String sOperator, String sLeft, String sRight) {
        boolean bResult = true;
        int nValue1 = 0;
        int nValue2 = 0;
        boolean bNumericCompare = true;

        try {
            nValue1 = Integer.parseInt(sLeft);
            nValue2 = Integer.parseInt(sRight);
        } catch (NumberFormatException nfe) {
            bNumericCompare = false;
        }

        if ("=".equals(sOperator)) {
            if (bNumericCompare)
                bResult = nValue1 == nValue2;
            else
                bResult = sLeft.equals(sRight);
        } else if (">".equals(sOperator)) {
            if (bNumericCompare)
                bResult = nValue1 > nValue2;
            else
                bResult = (sLeft.compareTo(sRight) > 0);
        } else if ("<".equals(sOperator)) {
            if (bNumericCompare)
                bResult = nValue1 < nValue2;
            else
                bResult = (sLeft.compareTo(sRight) < 0);
        } else if (">=".equals(sOperator)) {
            if (bNumericCompare)
                bResult = nValue1 >= nValue2;
            else
                bResult = ((sLeft.compareTo(sRight) > 0) || sLeft.equals(sRight));
        } else if ("<=".equals(sOperator)) {
            if (bNumericCompare)
                bResult = nValue1 <= nValue2;
            else
                bResult = ((sLeft.compareTo(sRight) < 0) || sLeft.equals(sRight));
        } else if ("<>".equals(sOperator) || "!=".equals(sOperator)) {
            if (bNumericCompare)
                bResult = nValue1 != nValue2;
            else
                bResult = !sLeft.equals(sRight);
        }

        return (bResult);
    }

    /**
     * Example: for STATUS = 'open' and COUNT>3, with COUNT holding 5, the first chunk is STATUS =
     * 'open'. The next word, and, becomes the logic word, and COUNT>3 is then compared numerically
     * as 5 > 3. The result is true when STATUS is open.
     */
    private static boolean evaluateConditionFormula(String sFormula, IXoneObject xo) throws Exception {
        if (TextUtils.isEmpty(sFormula))
            return false;

        OperatorData od = checkMarkPosition(sFormula, false);

        // A formula with no operator, or one that starts with an operator, evaluates to false;
        // this check runs on the untrimmed text.
        if (od.nPosition == 0)
            return false;

        String sWorkingFormula = sFormula.trim();

        String sLogic = null;

        boolean bEvalResult = false;

        while ((sWorkingFormula != null) && (sWorkingFormula.length() > 0)) {
            od = checkMarkPosition(sWorkingFormula, true);

            if (od.sOperator == null)
                break;

            // The condition ends at the first space after its right side starts, so spaces
            // around its operator (N > 3) are part of it.
            int nRight = od.nPosition + od.sOperator.length();
            while ((nRight < sWorkingFormula.length()) && (sWorkingFormula.charAt(nRight) == ' '))
                nRight++;
            int chunkEnd = sWorkingFormula.indexOf(" ", nRight);

            // Skip spaces that are inside single-quoted literals
            do {
                if (chunkEnd <= 0)
                    break;

                int c = 0;

                for (int i = 0; i < chunkEnd; ++i)
                    if (sWorkingFormula.charAt(i) == '\'')
                        ++c;

                // An odd quote count means the space lies inside a literal. In CITY='New York' the
                // first space follows one quote, so the search moves on; no later space exists, so
                // the chunk runs to the end.
                if ((c % 2) != 0) {
                    chunkEnd++;

                    int nNextSpace = sWorkingFormula.substring(chunkEnd).indexOf(" ");

                    chunkEnd = nNextSpace < 0 ? -1 : chunkEnd + nNextSpace;
                } else
                    break;
            } while (true);

            if (chunkEnd < 0) chunkEnd = sWorkingFormula.length();

            String sLeft = sWorkingFormula.substring(0, od.nPosition).trim();
            String sRight = sWorkingFormula.substring(od.nPosition + od.sOperator.length(), chunkEnd);

            // Quotes become spaces before trimming, so 'New York' yields New York; quotes inside a
            // literal also turn into spaces.
            sRight = sRight.replace("'", " ").trim();

            // Only the left side is looked up as a field. An unknown name is compared as literal
            // text, and a null value compares as an empty string.
            if (xo.FieldExists(sLeft)) {
                Object oValue = xo.get(sLeft);

                if (oValue == null)
                    sLeft = "";
                else
                    sLeft = StringUtils.SafeToString(oValue);
            }

            // The first condition sets the result. After that, and/or in any case combine with it,
            // while any other word makes the newest condition replace the result.
            if (TextUtils.isEmpty(sLogic)) {
                bEvalResult = evaluateCondition(od.sOperator, sLeft, sRight);
            } else {
                String sL = sLogic.toLowerCase();

                if ("or".equals(sL)) {
                    bEvalResult = (bEvalResult || evaluateCondition(od.sOperator, sLeft, sRight));
                } else if ("and".equals(sL)) {
                    bEvalResult = (bEvalResult && evaluateCondition(od.sOperator, sLeft, sRight));
                } else {
                    bEvalResult = evaluateCondition(od.sOperator, sLeft, sRight);
                }
            }

            // The word after the chunk becomes the logic word and the rest becomes the next
            // condition. With no space left, the text stays as it is for the next pass.
            if (chunkEnd < sWorkingFormula.length()) {
                sWorkingFormula = sWorkingFormula.substring(chunkEnd).trim();

                int nextSpace = sWorkingFormula.indexOf(" ");

                if (nextSpace >= 0) {
                    sLogic = sWorkingFormula.substring(0, nextSpace).trim();
                    sWorkingFormula = sWorkingFormula.substring(nextSpace + 1).trim();
                }
            } else {
                sWorkingFormula = null;
            }
        }

        return (bEvalResult);
    }
}
