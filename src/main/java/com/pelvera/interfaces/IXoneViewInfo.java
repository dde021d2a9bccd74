package com.pelvera.interfaces;

public interface IXoneViewInfo {
    XoneViewInfo getXoneViewInfo();
}
