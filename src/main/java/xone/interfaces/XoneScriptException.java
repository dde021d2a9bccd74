package xone.interfaces;

/**
 * An error raised while a script runs: the message, an error code and the script line where it
 * happened.
 */
public class XoneScriptException extends Exception {
	private static final long serialVersionUID = 1L;

	protected int m_nCode;
	protected int m_nLine;

	public XoneScriptException(String sMessage, int nCode, int nLine) {
		super(sMessage);
		m_nCode = nCode;
		m_nLine = nLine;
	}

	public XoneScriptException(Throwable cause, String sMessage, int nCode, int nLine) {
		super(sMessage, cause);
		m_nCode = nCode;
		m_nLine = nLine;
	}

	public int getCode() {
		return m_nCode;
	}

	public int getLine() {
		return m_nLine;
	}
}
