package com.pelvera.interfaces;

import android.text.TextUtils;

import java.util.Locale;

import xone.utils.FormulaUtils;

/**
 * Classifies a token once, at construction: exactly one of operator, string literal, number or
 * field is true, and the flags are final.
 */
public class FormulaToken {
    /**
     * Raw representation of this token.
     */
    private Object  rawToken;

    /**
     * Is this token an operator?
     */
    private final boolean bIsOperator;
    /**
     * Is this token a field name?
     */
    private final boolean bIsField;
    /**
     * Is this token a string literal?
     */
    private final boolean bIsStringLiteral;
    /**
     * Is this token a numeric literal?
     */
    private final boolean bIsNumber;
    /**
     * Parsed field name.
     */
    private String sFieldName;

    /**
     * Checked in order: operator, quoted text, long, double, field. "12" becomes a Long, "1.5" a
     * Double, "'12'" the text 12, anything else a field.
     */
    public FormulaToken(CharSequence rawToken) {
        if (rawToken == null)
            throw new IllegalArgumentException("Token cannot be null");

        if (FormulaUtils.IsOperator(rawToken.toString())) {
            // Locale.US keeps lower-casing stable on devices whose locale has special rules, such
            // as Turkish dotted I.
            this.rawToken = rawToken.toString().toLowerCase(Locale.US);
            bIsOperator = true;
            bIsField = false;
            bIsStringLiteral = false;
            bIsNumber = false;
        } else if (isEnclosedInSimpleQuotes(rawToken)) {
            this.rawToken = removeSimpleQuotes(rawToken);
            bIsStringLiteral = true;
            bIsOperator = false;
            bIsField = false;
            bIsNumber = false;
        } else if (isLongLiteral(rawToken)) {
            this.rawToken = Long.parseLong(rawToken.toString());
            bIsNumber = true;
            bIsOperator = bIsField = bIsStringLiteral = false;
        } else if (isDoubleLiteral(rawToken)) {
            // Double.parseDouble also accepts "1e3", "NaN" and "Infinity", so these become
            // numbers, not fields.
            this.rawToken = Double.parseDouble(rawToken.toString());
            bIsNumber = true;
            bIsOperator = bIsField = bIsStringLiteral = false;
        } else {
            this.rawToken = rawToken;
            bIsField = true;
            bIsNumber = bIsStringLiteral = bIsOperator = false;

            // Only bracketed tokens get a field name: "[NAME]" gives NAME; otherwise getFieldName
            // returns null.
            if (isUnparsedFieldToken())
                sFieldName = parseFieldName();
        }
    }

    /**
     * Assumes the bracketed form and drops the first and last characters.
     */
    private String parseFieldName() {
        String sRawToken = rawToken.toString();
        return sRawToken.substring(1, sRawToken.length() - 1);
    }

    /**
     * Keeps the number as given; no field name is set.
     */
    public FormulaToken(Number rawToken) {
        this.rawToken = rawToken;
        bIsNumber = true;
        bIsOperator = bIsField = bIsStringLiteral = false;
    }

    /**
     * Copy constructor.
     *
     * @param rawToken Other instance token.
     */
    public FormulaToken(FormulaToken rawToken) {
        // Shares the other token's raw value object instead of copying it.
        this.rawToken = rawToken.rawToken;
        sFieldName = rawToken.sFieldName;
        bIsOperator = rawToken.bIsOperator;
        bIsField = rawToken.bIsField;
        bIsStringLiteral = rawToken.bIsStringLiteral;
        bIsNumber = rawToken.bIsNumber;
    }

    /**
     * @param rawToken Raw representation of this token. Operators, numbers and quoted strings are
     *                 detected; anything else is considered a field.
     */
    public FormulaToken(Object rawToken) {
        // A String whose static type is Object comes here, not to the CharSequence constructor;
        // strings are never parsed as numbers here, so "12" becomes a field.
        if (rawToken == null)
            throw new IllegalArgumentException("Token cannot be null");

        if (rawToken instanceof FormulaToken) {
            FormulaToken otherToken = (FormulaToken) rawToken;
            this.rawToken = otherToken.rawToken;
            sFieldName = otherToken.sFieldName;
            bIsOperator = otherToken.bIsOperator;
            bIsField = otherToken.bIsField;
            bIsStringLiteral = otherToken.bIsStringLiteral;
            bIsNumber = otherToken.bIsNumber;
        } else if (FormulaUtils.IsOperator(rawToken.toString())) {
            this.rawToken = rawToken.toString().toLowerCase(Locale.US);
            bIsOperator = true;
            bIsField = false;
            bIsStringLiteral = false;
            bIsNumber = false;
        } else if (rawToken instanceof Number) {
            this.rawToken = rawToken;
            bIsNumber = true;
            bIsOperator = bIsField = bIsStringLiteral = false;
        } else if (isEnclosedInSimpleQuotes(rawToken)) {
            this.rawToken = removeSimpleQuotes(rawToken.toString());
            bIsStringLiteral = true;
            bIsOperator = false;
            bIsField = false;
            bIsNumber = false;
        } else {
            this.rawToken = rawToken;
            bIsField = true;
            bIsNumber = bIsStringLiteral = bIsOperator = false;

            if (isUnparsedFieldToken()) {
                sFieldName = parseFieldName();
            }
        }
    }

    private static boolean isLongLiteral(CharSequence rawToken) {
        if (rawToken == null) {
            return false;
        } else {
            try {
                //noinspection ResultOfMethodCallIgnored
                Long.parseLong(rawToken.toString());

                return true;
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
    }

    private static boolean isDoubleLiteral(CharSequence rawToken) {
        if (rawToken == null) {
            return false;
        } else {
            try {
                //noinspection ResultOfMethodCallIgnored
                Double.parseDouble(rawToken.toString());

                return true;
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
    }

    /**
     * @param rawToken Raw token of which to test quotes.
     *
     * @return true only if given token is enclosed in simple (') quotes. Otherwise returns false.
     */
    private static boolean isEnclosedInSimpleQuotes(Object rawToken) {
        if (rawToken == null)
            return false;
        else {
            String sValue = rawToken.toString();

            if (TextUtils.isEmpty(sValue))
                return false;

            sValue = sValue.trim();

            return sValue.length() > 1 && sValue.startsWith("'") && sValue.endsWith("'");
        }
    }

    /**
     * @param rawToken String token. Should begin and end in a single (') quote.
     *
     * @return Token without its first and last characters.
     */
    private static String removeSimpleQuotes(CharSequence rawToken) {
        String sRawToken = rawToken.toString();
        return sRawToken.substring(1, sRawToken.length() - 1);
    }

    /**
     * Test if a token represents a field in unparsed form.
     *
     * @return true if this token represents a field in unparsed form.
     */
    public boolean isUnparsedFieldToken() {
        // True only for text starting with [ and ending with ], e.g. [NAME]; a null raw value
        // gives false.
        String sRawToken = getRawStringTokenValue();

        if (sRawToken == null)
            return false;
        else
            return (sRawToken.startsWith("[") && sRawToken.endsWith("]"));
    }

    /**
     * @return Raw string representation of this token.
     */
    public String getRawStringTokenValue() {
        if (rawToken == null) {
            return null;
        } else {
            return rawToken.toString();
        }
    }

    /**
     * @return Raw value of this token.
     */
    @SuppressWarnings("unchecked")
    public <T> T getRawTokenValue() {
        // Unchecked cast: a wrong T fails with ClassCastException where the caller uses the
        // result.
        return (T) rawToken;
    }

    /**
     * Replaces only the value; the final flags and sFieldName keep the original classification.
     */
    public void setRawToken(Object oToken) {
        rawToken = oToken;
    }

    public boolean isOperator() {
        return bIsOperator;
    }

    public boolean isField() {
        return bIsField;
    }

    public boolean isStringLiteral() { return bIsStringLiteral; }

    /**
     * @return true if this token is a numeric literal.
     */
    public boolean isNumber() { return bIsNumber; }

    /**
     * @return parsed field name (removes enclosing brackets '[' and ']');
     *
     * @see #isField()
     */
    public String getFieldName() { return sFieldName; }
}
