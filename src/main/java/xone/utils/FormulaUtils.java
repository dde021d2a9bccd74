package xone.utils;

import java.util.Locale;

/**
 * Helpers for the formula parser.
 */
public class FormulaUtils {
    private static final String[] OPERATORS = {"+", "-", "*", "/", "=", "!=", "<>", "<", ">", "<=", ">=", "and", "or"};

    /**
     * true for the operators formulas know: + - * / = != <> < > <= >= and or (any letter case).
     */
    public static boolean IsOperator(String sToken) {
        if (sToken == null)
            return false;
        String sCompare = sToken.toLowerCase(Locale.US);
        for (String sOperator : OPERATORS) {
            if (sOperator.equals(sCompare))
                return true;
        }
        return false;
    }
}
