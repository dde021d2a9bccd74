package com.pelvera.interfaces;

public interface IXoneEvaluatorNotifier {
    void FieldEvaluated(Object oRowId, String sFieldName, Object oValue);
}
