package xone.runtime.core;

import com.pelvera.android.events.EventHolder;
import com.pelvera.android.events.EventHolderList;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

/**
 * What data collections and data objects share as script objects: "get" as default method,
 * members assigned through a property manager, and the event bindings scripts make on them (by
 * event and target names in any case).
 */
public abstract class XoneDataRuntimeObject implements IRuntimeObject {
    private final ConcurrentHashMap<String, EventHolderList> m_lstEvents = new ConcurrentHashMap<String, EventHolderList>();
    private final Locale m_locale;

    /**
     * locale lower-cases event and target names; null takes the default locale of the moment.
     */
    protected XoneDataRuntimeObject(Locale locale) {
        m_locale = locale;
    }

    public abstract XoneApplication getOwnerApp();

    private String EventKey(String strEvent, String strTarget) {
        Locale locale = m_locale == null ? Locale.getDefault() : m_locale;
        return (strEvent == null ? "" : strEvent.toLowerCase(locale)) + "\u0001" + (strTarget == null ? "" : strTarget.toLowerCase(locale));
    }

    /**
     * params: target (field or control name), event name, script text or function, extra values.
     * bRemove false adds a binding; true replaces the bindings of that target and event.
     */
    public void bind(boolean bRemove, Object... params) {
        if (params == null || params.length < 3)
            return;
        String strTarget = StringUtils.SafeToString(params[0]);
        String strEvent = StringUtils.SafeToString(params[1]);
        Object oHandler = params[2];
        // Javascript handlers keep the function, or its source text, as the first value.
        EventHolder holder = new EventHolder(oHandler instanceof CharSequence ? oHandler.toString() : oHandler,
                params.length > 3 ? params[3] : null, strEvent, strTarget, bRemove);
        AddEventHolder(bRemove, strEvent, strTarget, holder);
    }

    public void bindVbscript(boolean bRemove, String strTarget, String strEvent, String strCode) {
        AddEventHolder(bRemove, strEvent, strTarget, new EventHolder("vbscript:" + strCode, strEvent, strTarget, bRemove));
    }

    private void AddEventHolder(boolean bReplace, String strEvent, String strTarget, EventHolder holder) {
        String strKey = EventKey(strEvent, strTarget);
        EventHolderList lst = m_lstEvents.get(strKey);
        if (lst == null || bReplace) {
            lst = new EventHolderList();
            m_lstEvents.put(strKey, lst);
        }
        lst.add(holder);
    }

    public EventHolderList getEventCallback(String strEvent, String strTarget) {
        return m_lstEvents.get(EventKey(strEvent, strTarget));
    }

    public EventHolderList getEventCallback(String strEvent) {
        return getEventCallback(strEvent, null);
    }

    @Override
    public String getDefaultMethod() {
        return "get";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sName) {
        return null;
    }

    /**
     * Lets scripts assign members: the manager hands the value to Invoke with type 1.
     */
    @Override
    public Object GetPropertyManager(String sName, Object[] oParams) {
        XoneVBSPropertyManager manager = new XoneVBSPropertyManager(sName, this, getOwnerApp(), GetTypeInfo(sName));
        manager.setParameters(oParams);
        return manager;
    }
}
