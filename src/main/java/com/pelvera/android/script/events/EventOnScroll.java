/*
 * Script-visible scroll event object holding the scroll delta, scroll position and size.
 * JavaScript reads the public fields directly. VBScript finds the same six names through type info
 * registered once in a static block and reads them through Invoke. The values are left at 0 by the
 * constructor and are filled in by the caller.
 */
package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Locale;

import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
public final class EventOnScroll extends EventParamObject {

    @ScriptAllowed
    public int dx;

    @ScriptAllowed
    public int dy;

    @ScriptAllowed
    public int scrollX;

    @ScriptAllowed
    public int scrollY;

    @ScriptAllowed
    public int width;

    @ScriptAllowed
    public int height;

    static {
        createTypeInfoData();
    }

    public EventOnScroll( @NonNull final IXoneApp xoneApp,
                          @NonNull final IXoneObject xoneObject,
                          @NonNull final String strTarget ) {
        super( xoneApp, xoneObject, strTarget );

    }

    /**
     * The name is lowercased with the US locale, so "ScrollX" and "scrollx" both return scrollX.
     * For these six names nType and paramsValue are ignored; any other name goes to the base
     * class.
     */
    @Override
    public Object Invoke(String name,int nType,Object[] paramsValue)throws Exception {
        switch(name.toLowerCase( Locale.US )) {
            case "dx": return dx;
            case "dy": return dy;
            case "scrollx": return scrollX;
            case "scrolly": return scrollY;
            case "width": return width;
            case "height": return height;
        }
        return super.Invoke(name,nType,paramsValue);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onScroll event object.\nDX: " + dx + "\nDY: " + dy + "\nScroll X: " + scrollX +
                "\nScroll Y: " + scrollY + "\nWidth: " + width + "\nHeight: " + height +
                super.toString();
    }

    /**
     * Keys are stored lowercased so they match the lowercased names Invoke switches on; "scrollX"
     * is registered under "scrollx".
     */
    private static void createTypeInfoData()
    {
        XoneVBSTypeInfoHolder temp = new XoneVBSTypeInfoHolder("dx",RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfoList.put(temp.getName().toLowerCase(Locale.US),temp);
        temp = new XoneVBSTypeInfoHolder("dy",RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfoList.put(temp.getName().toLowerCase(Locale.US),temp);
        temp = new XoneVBSTypeInfoHolder("scrollX",RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfoList.put(temp.getName().toLowerCase(Locale.US),temp);
        temp = new XoneVBSTypeInfoHolder("scrollY",RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfoList.put(temp.getName().toLowerCase(Locale.US),temp);
        temp = new XoneVBSTypeInfoHolder("width",RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfoList.put(temp.getName().toLowerCase(Locale.US),temp);
        temp = new XoneVBSTypeInfoHolder("height",RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfoList.put(temp.getName().toLowerCase(Locale.US),temp);
    }
}
