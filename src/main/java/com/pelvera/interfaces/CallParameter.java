package com.pelvera.interfaces;

/**
 * Parameter object for script calls.
 */
public class CallParameter {
    private final IXoneObject dataObject;

    /**
     * dataObject is not checked and may be null; getParameter hands it back typed as Object.
     */
    public CallParameter(IXoneObject dataObject) {
        this.dataObject = dataObject;
    }

    /**
     * @return Parameter passed to the current scope.
     */
    public Object getParameter() {
        return dataObject;
    }
}
