/*
 * Draws a map marker: a bitmap icon with a rounded text bubble stacked above it. The constructor
 * sets up the text paint and measures the font's line height once. The draw method uses that
 * height to place the bubble above the drawable's bounds, so the bubble and text fall outside the
 * intrinsic size, which comes from the icon alone.
 */
package com.pelvera.android.openstreetmap.other;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class CustomMarkerDrawable extends Drawable
{
	private final String sText;
	private final Bitmap icon;
	private final int nIntrinsicTextHeight;
	private final TextPaint textPaint;
	private final Paint backgroundPaint;
	private final Paint borderPaint;
			
		
	public CustomMarkerDrawable(Bitmap bitmap, CharSequence text, Typeface textFont, int textColor, float textSizePx, int bubbleColor, int bubbleBorderColor)
	{
		super();
			
		icon = bitmap;
			
		sText=text.toString();
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);		
		textPaint.setTypeface(textFont);
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSizePx);
		// Line spacing of the font in pixels, used as the bubble's height.
		nIntrinsicTextHeight = textPaint.getFontMetricsInt(null);
				
		backgroundPaint = new Paint();	
		backgroundPaint.setColor(bubbleColor);
		
		borderPaint = new Paint();
		borderPaint.setColor(bubbleBorderColor);	
	}

    @Override
    public void draw(Canvas canvas) 
    {
    	Rect b = getBounds();
    	canvas.drawBitmap(icon, b.left, b.top, null);
    	    	
		// The border is painted first and the fill over it, leaving a 10px rim on the sides and
		// top; e.g. text height 20 and top 100 give a fill over 80..100 and a border over 70..110,
		// so the border also covers the icon's top 10px.
		canvas.drawRoundRect(getBubbleBorderBounds(b), 90, 90, borderPaint);
    	canvas.drawRoundRect(getBubbleBounds(b), 90, 90, backgroundPaint);
    	
    	// The baseline sits 12px above the icon, inside the bubble, and CENTER alignment centres
    	// the text on x.
    	canvas.drawText(sText, b.centerX(), b.top - 12, textPaint);    	
    }
	
    @Override
    public int  getOpacity() 
    {
        return textPaint.getAlpha();
    }

    @Override
    public int getIntrinsicWidth() 
    {
    	return icon.getWidth();
    }
    
    @Override
    public int getIntrinsicHeight() 
    {
    	return icon.getHeight();
    }
    
    /**
     * Only the text fades; the icon and bubble keep full opacity.
     */
    @Override
    public void setAlpha(int alpha) 
    {
    	textPaint.setAlpha(alpha);
    }
    
    @Override
    public void setColorFilter(ColorFilter cf) 
    {
    	textPaint.setColorFilter(cf);
    }   

	private RectF getBubbleBounds(Rect icon)
	{
		return new RectF(icon.left, icon.top - nIntrinsicTextHeight, icon.right, icon.top);
	}
	
	private RectF getBubbleBorderBounds(Rect icon)
	{
	    int border = 10, 
	        padding = 10;

		return new RectF(icon.left - border, icon.top - nIntrinsicTextHeight - border, icon.right + border, icon.top + padding);
	}
}
