package com.pelvera.formula;

// local to FormulaUtils class
class OperatorData {
    /**
     * 0 stands both for no operator and for an operator at index 0.
     */
    public int  nPosition;
    public String sOperator;
}
