/*
 * Immutable carrier for one event binding: the event name, the control it belongs to, whether it
 * came from XML, and either a script text or a pair of untyped objects. The constructor used
 * decides which of these is filled, and the other stays null, so readers must check
 * getFunctionText or getFirst for null to tell the two kinds apart.
 */
package com.pelvera.android.events;

public class EventHolder
{
    private final CharSequence sFunctionText;
    private final CharSequence sEventName;
    private final CharSequence sControlName;
    /**
     * Untyped payloads that this class never reads or casts, so their meaning is set by whoever
     * builds and consumes the holder.
     */
    private final Object first;
    private final Object second;
    private final boolean bFromXml;

    public EventHolder(CharSequence sFunctionText,
                       CharSequence sEventName,
                       CharSequence sControlName,
                       boolean bFromXml)
    {
        this.sFunctionText = sFunctionText;
        this.sEventName = sEventName;
        this.sControlName = sControlName;
        
        this.first = null;
        this.second = null;
        this.bFromXml = bFromXml;
    }
    
    public EventHolder(Object first,
            Object second, 
            CharSequence sEventName, 
            CharSequence sControlName,
            boolean bFromXml)
    {
        this.sFunctionText = null;
        this.sEventName = sEventName;
        this.sControlName = sControlName;
        
        this.first = first;
        this.second = second;
        this.bFromXml = bFromXml;
    }
    
    public CharSequence getFunctionText()
    {
        return this.sFunctionText;
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }

    public CharSequence getEventName()
    {
        return this.sEventName;
    }
    
    public CharSequence getControlName()
    {
        return this.sControlName;
    }

    public boolean isFromXml() {
        return bFromXml;
    }
}
