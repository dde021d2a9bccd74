package com.pelvera.interfaces;

/**
 * A parsed formula that can be evaluated again and tells whether a name triggers it.
 */
public interface IFormulaParser {
    String getSourceText();

    IFormulaParseStack getStack();

    Object EvaluateFormula();

    Object EvaluateFormula(String strFormula);

    Object EvaluateFormula(IFormulaParseStack stack);

    boolean IsTrigger(String sName);
}
