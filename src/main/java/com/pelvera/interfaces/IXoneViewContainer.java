package com.pelvera.interfaces;

/**
 * A frame that holds controls, with a name and the id of the object it shows.
 */
public interface IXoneViewContainer {
    String getName();

    Object getObjectId();

    void setObjectId(Object objectId);
}
