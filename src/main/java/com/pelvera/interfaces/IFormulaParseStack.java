package com.pelvera.interfaces;

import java.util.Vector;

/**
 * The tokens of a parsed formula in evaluation order.
 */
public interface IFormulaParseStack {
    Vector<FormulaToken> getTokenList();

    int getCount();

    void Clear();

    IFormulaParseStack Clone();
}
