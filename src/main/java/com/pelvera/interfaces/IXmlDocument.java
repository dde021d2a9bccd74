package com.pelvera.interfaces;

public interface IXmlDocument {
    IXmlNode getRootNode();
}
