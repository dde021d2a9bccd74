package com.pelvera.interfaces;

import java.util.ArrayList;

/**
 * An external reading device attached to an edit view.
 */
public interface IHardware {
    void connectToDevice();

    ArrayList<String> getBarcodeProp(IXoneObject dataObject);
}
