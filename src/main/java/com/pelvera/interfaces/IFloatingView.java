package com.pelvera.interfaces;

public interface IFloatingView {
    void setFloating(boolean bFloating);

    boolean isFloating();
}
