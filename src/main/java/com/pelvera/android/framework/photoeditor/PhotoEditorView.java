package com.pelvera.android.framework.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Surface of the photo editor: the source image with a brush layer over it, and the views
 * (texts, stickers) added by the editor on top.
 */
public class PhotoEditorView extends RelativeLayout {

    private final ImageView vSource;
    private final BrushView vBrush;

    public PhotoEditorView(Context context) {
        this(context, null);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        vSource = new ImageView(context);
        vSource.setAdjustViewBounds(true);
        addView(vSource, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vBrush = new BrushView(context);
        vBrush.setVisibility(View.GONE);
        addView(vBrush, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ImageView getSource() {
        return vSource;
    }

    public void setBrushDrawingMode(boolean bEnabled) {
        vBrush.setVisibility(bEnabled ? View.VISIBLE : View.GONE);
    }

    public void setBrushColor(int nColor) {
        vBrush.paint.setColor(nColor);
    }

    void clearBrush() {
        vBrush.clear();
    }

    /**
     * Freehand drawing layer.
     */
    private static class BrushView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ArrayList<Path> lstPaths = new ArrayList<>();
        private final ArrayList<Integer> lstColors = new ArrayList<>();
        private Path currentPath;

        BrushView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
            paint.setColor(Color.BLACK);
        }

        void clear() {
            lstPaths.clear();
            lstColors.clear();
            currentPath = null;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int nColor = paint.getColor();
            for (int i = 0; i < lstPaths.size(); i++) {
                paint.setColor(lstColors.get(i));
                canvas.drawPath(lstPaths.get(i), paint);
            }
            paint.setColor(nColor);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    currentPath = new Path();
                    currentPath.moveTo(event.getX(), event.getY());
                    lstPaths.add(currentPath);
                    lstColors.add(paint.getColor());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (currentPath != null)
                        currentPath.lineTo(event.getX(), event.getY());
                    break;
                default:
                    currentPath = null;
                    break;
            }
            invalidate();
            return true;
        }
    }
}
