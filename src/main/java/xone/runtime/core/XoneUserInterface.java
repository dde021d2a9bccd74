package xone.runtime.core;

import xone.utils.StringUtils;

/**
 * The "UI" object scripts see when no screen layer has set its own: messages go to the
 * application console, questions get their default answer.
 */
public class XoneUserInterface extends XoneAppRuntimeObject {
    public XoneUserInterface(XoneApplication app) {
        super(app);
    }

    @Override
    public String getName() {
        return "UI";
    }

    /**
     * Every call writes its first argument to the console. MsgBox answers 1 (OK).
     */
    @Override
    public Object Invoke(String sName, int nInvokeType, Object[] oParams) throws Exception {
        String strText = oParams != null && oParams.length > 0 ? StringUtils.SafeToString(oParams[0]) : "";
        m_app.WriteConsoleString("UI." + sName + ": " + strText + "\n");
        if ("msgbox".equalsIgnoreCase(sName))
            return 1;
        return null;
    }
}
