package com.pelvera.android.framework.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pelvera.android.framework.views.XOneContentSlider;

/**
 * Clase para el tratamiento del toque simple en el control ContentSlider.
 * En modo rejilla cambia la vista manteniendo el elemento actual; en otro
 * caso lanza el click sobre el elemento actual.
 */

 public class ContentSliderTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    /**
     * Variable que se usará para calcualar cuando empieza un toque sobre la pantalla de la aplicación
     */
    private final GestureDetector tapGestureDetector;
    /**
     * Referencia del objeto XOneContentSlider que ha registrado este escuchador
     */
    private final XOneContentSlider vContentSlider;

    /**
     * The detector reports back to this same object, so the gesture callbacks below receive its
     * events.
     */
    public ContentSliderTouchListener(XOneContentSlider vContentSlider) {
        this.vContentSlider = vContentSlider;
        this.tapGestureDetector = new GestureDetector(vContentSlider.getContext(), this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The detector only watches the touch stream. Returning false leaves the touch unconsumed,
        // so the slider still handles scrolls and swipes.
        tapGestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    /**
     * This runs only after the double-tap timeout has passed without a second tap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // The item is read before changeView so the same position can be restored after the layout
        // switch.
        int currentItem = vContentSlider.getCurrentItem();
        try{
            if(vContentSlider.isGridMode()) {
                vContentSlider.changeView();
                vContentSlider.setCurrentItem(currentItem, true);
            } else {
                vContentSlider.doItemClick(currentItem);
            }
        } catch(Exception exc) {
            // Errors from the view change or the item click go to the slider's own error handling
            // and do not escape the gesture detector.
            vContentSlider.handleError(exc);
        }
        return true;
    }
}
