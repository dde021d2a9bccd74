package xone.runtime.core;

import com.pelvera.exceptions.XoneGenericException;

/**
 * A value entered by the user does not pass a field's validation; the message is shown to them.
 */
public class XoneValidationException extends XoneGenericException {
    private static final long serialVersionUID = 1L;

    private final String m_strField;

    public XoneValidationException(int nCode, String strMessage, String strField) {
        super(nCode, strMessage);
        m_strField = strField;
    }

    public XoneValidationException(String strMessage) {
        this(-1, strMessage, null);
    }

    public String getField() {
        return m_strField;
    }
}
