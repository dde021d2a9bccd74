package com.pelvera.layout;

import com.pelvera.interfaces.IFormulaParser;

/**
 * A formula of a data object together with its last evaluated value. The value stays valid until
 * invalidate() is called, e.g. after a field the formula reads has changed.
 */
public class XoneEvalData {
    private final IFormulaParser m_formula;
    private Object m_value;
    private boolean m_bEvaluated;

    public XoneEvalData(IFormulaParser formula) {
        m_formula = formula;
    }

    public IFormulaParser getFormula() {
        return m_formula;
    }

    public Object getValue() {
        return m_value;
    }

    public void setValue(Object value) {
        m_value = value;
        m_bEvaluated = true;
    }

    public boolean isEvaluated() {
        return m_bEvaluated;
    }

    public void invalidate() {
        m_bEvaluated = false;
        m_value = null;
    }
}
