package com.pelvera.android.events;

import com.pelvera.android.utils.Utils;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The handlers bound to one event of one target, in the order they were bound. Safe to walk while
 * another thread binds more.
 */
public class EventHolderList extends CopyOnWriteArrayList<EventHolder> {
    private static final long serialVersionUID = 1L;

    /**
     * The language the handlers are written in: VBScript when the first handler's text starts with
     * "vbscript:", JavaScript otherwise (text or script functions).
     */
    public Utils.ScriptLanguage getLanguage() {
        if (isEmpty())
            return Utils.ScriptLanguage.JAVASCRIPT;
        final CharSequence sText = get(0).getFunctionText();
        if (sText != null && sText.toString().trim().toLowerCase(Locale.US).startsWith(EventsList.VBSCRIPT_START_TAG))
            return Utils.ScriptLanguage.VBSCRIPT;
        return Utils.ScriptLanguage.JAVASCRIPT;
    }
}
