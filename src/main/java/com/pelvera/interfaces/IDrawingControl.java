/*
 * Clears or saves a drawing; saving takes open-ended extra parameters.
 */
package com.pelvera.interfaces;

public interface IDrawingControl {
    void clearDrawing() throws Exception;
    boolean saveDrawing(Object... extraParams) throws Exception;
}
