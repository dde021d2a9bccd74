package xone.runtime.events;

import com.pelvera.annotations.ScriptAllowed;

/**
 * Handed to registerPush callbacks once the device has its push token.
 */
@ScriptAllowed
public class EventOnPushRegistered {
    @ScriptAllowed
    public String pushToken;
}
