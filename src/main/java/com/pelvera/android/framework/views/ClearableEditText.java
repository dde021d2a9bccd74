/*
 * An edit text that shows a clear icon at its right end while it has focus and holds text, and
 * empties the field when that icon is tapped. It installs itself as its own touch, focus and text
 * listener. The overridden setters therefore only store outside listeners, which its own handlers
 * then call.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

public class ClearableEditText extends TextInputEditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {

    /**
     * Computed once, when the class loads, from the context returned by xoneApp.get().
     */
    private static final float EIGHT_DIP = Utils.toPixels(xoneApp.get(), 8);

    // Имеющиеся Listeners
    private OnTouchListener onTouchListener;
    private OnFocusChangeListener onFocusChangeListener;

    // Компоненты, отрисованные в текстовом контроле
    private Drawable clearDrawable;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener){
        // Stored rather than installed, so the view keeps receiving touches itself. The stored
        // listener is called only for touches outside the icon.
        this.onTouchListener = onTouchListener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener){
        this.onFocusChangeListener = onFocusChangeListener;
    }

    /**
     * Ловим моменты нажатий. Если касание пришлось на Rect крестика, то предпринимаем требуемые действия, иначе -- отдаем обработку дальше
     * Отдает "не дочерний" setOnTouchListener(OnTouchListener onTouchListener)
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The right compound drawable is present only while the icon is visible, so taps in that
        // area fall through when the icon is hidden.
        if (getCompoundDrawables()[2] != null) {
            if (clearDrawable == null){
                return false;
            }

            // The hit zone is everything right of the icon's left edge: with width 600, right
            // padding 20 and an icon 48 wide, that is x above 532. Every event in the zone is
            // consumed, but only the release clears the text.
            if (motionEvent.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
                return true;
            }
        }

        if(onTouchListener != null) {
            return onTouchListener.onTouch(view, motionEvent);
        }

        return false;
    }

    /**
     * Обработка моментов фокуса включая событие -- передать в правильном порядки слушателей
     * Отдает "не дочерний" setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener)
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(!TextUtils.isEmpty(getText()));
        } else {
            setClearIconVisible(false);
        }

        if(onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (isFocused()) {
            setClearIconVisible(!TextUtils.isEmpty(s));
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {}

    /**
     * Загрузка ресурса для рисования крестика, размещение Rect-а для размещения "рамки" рисования крестика
     */
    private void init() {
        // An existing right drawable from XML or a style is reused; otherwise a system drawable is
        // used.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        }
        Rect bounds = new Rect();
        // The bounds are the icon's own size plus 8dp in each direction, which sets how large it
        // is drawn.
        bounds.set(0, 0, (int)(clearDrawable.getIntrinsicWidth()+EIGHT_DIP), (int)(clearDrawable.getIntrinsicHeight()+EIGHT_DIP));

        clearDrawable.setBounds(bounds);
        setClearIconVisible(false);
        // The superclass setters are needed here, since this class's overrides only store the
        // listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * Установка видимости крестика для закрытия (true) если есть текст и компонент находится в фокусе
     */
    private void setClearIconVisible(boolean visible) {

        Drawable x = (visible ? clearDrawable : null);
        // The other three compound drawables are read back and kept unchanged.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], x, getCompoundDrawables()[3]);
    }
}
