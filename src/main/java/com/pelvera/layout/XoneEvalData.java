package com.pelvera.layout;

import com.pelvera.interfaces.IFormulaParser;

/**
 * A formula of a data object together with its last evaluated value. The value stays valid until
 * invalidate() is called, e.g. after a field the formula reads has changed.
 */
public class XoneEvalData {
    private final IFormulaParser formula;
    private Object value;
    private boolean bEvaluated;

    public XoneEvalData(IFormulaParser formula) {
        this.formula = formula;
    }

    public IFormulaParser getFormula() {
        return formula;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
        bEvaluated = true;
    }

    public boolean isEvaluated() {
        return bEvaluated;
    }

    public void invalidate() {
        bEvaluated = false;
        value = null;
    }
}
