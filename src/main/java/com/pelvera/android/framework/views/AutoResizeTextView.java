/*
 * Resizes its text to the largest size that fits the view's padded area when auto size is on.
 * Setters that change size, line limits or typeface record the new bound; with auto size on, they
 * clear the cache and rerun adjustTextSize. adjustTextSize measures the space and applies the
 * pixel size found by a binary search between the minimum and maximum sizes. The inner tester lays
 * the text out with a shared TextPaint to judge each candidate, and found sizes may be cached by
 * text length. With auto size off, most calls fall through to normal TextView behaviour.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoResizeTextView extends AppCompatTextView {  
	  
    private static final int NO_LINE_LIMIT = -1;  
    private final RectF rectAvailableSpace = new RectF(); //available space to show text
    private final AutoResizeTextViewSizeTester sizeTester;  
    private final SparseIntArray nTextCachedSizes = new SparseIntArray(); //cache of calculated sizes
    float nSpacingMult = 1.0f; //relative spacing multiplier. 
    float nSpacingAdd = 0.0f; // in pixels
    private int nMaxLines;
    private float nMaxTextSize;
    private float nMinTextSize;
    private boolean bEnableSizeCache = true;
    private boolean bAutoSize;
    int nWidthLimit;
    /**
     * Shared by the tester and setTypeface, and created lazily as a copy of the view's own paint,
     * so setting candidate sizes on it does not alter the paint used for drawing.
     */
    TextPaint paint;
    /**
     * False while the superclass constructor runs, so adjustTextSize does nothing if overridden
     * setters are reached before this class's fields are set up.
     */
    private final boolean bInitialized; 
  
    public AutoResizeTextView(Context context) {  
        this(context, null, 0);  
    }  
  
    public AutoResizeTextView(Context context, AttributeSet attrs) {  
        this(context, attrs, 0);  
    }  
  
    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
        // The size that comes from XML or the theme becomes the upper bound of the search.
        nMaxTextSize = getTextSize(); //Keep the init size as max size
        nSpacingMult = getLineSpacingMultiplier();
        nSpacingAdd = getLineSpacingExtra();
        // The lower bound defaults to 6sp in pixels, for example 15 px at density 2.5.
        nMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics());
        // nMaxLines has no initializer, so it keeps any value an overridden setter stored during
        // the superclass constructor. If it is still 0, no setter ran, and it becomes no limit.
        if(nMaxLines == 0) nMaxLines = NO_LINE_LIMIT;
        bAutoSize = false;  
        sizeTester = new AutoResizeTextViewSizeTester();  
        bInitialized = true;
    }
    
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        nSpacingMult = mult;
        nSpacingAdd = add;
    }
    
    @Override
    public void setTypeface(Typeface tf) { 
    	
    	if(bAutoSize) {
            if (paint == null) {
                paint = new TextPaint(getPaint()); 
            }
            paint.setTypeface(tf);
    	}
    	
    	super.setTypeface(tf);
    }
    
    @Override
    public void setTextSize(float size) { 
    	
    	// With auto size off, this call is passed to the super class. With it on, the value is taken
    	// in scaled pixels and stored as the maximum in pixels.
    	if(! bAutoSize) { 
    		super.setTextSize(size); 
    		return; 
    	}
    	
    	// With auto size on, this value is read as scaled pixels: 20 at density 2.0 and font scale
    	// 1.0 gives a 40 px maximum.
    	nMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()); 
        nTextCachedSizes.clear(); 
        adjustTextSize(); 
    }
    
    @Override
    public void setMaxLines(int maxlines) {
    	
        super.setMaxLines(maxlines);
        nMaxLines = maxlines; 
        if(! bAutoSize) return;
        nTextCachedSizes.clear();
        reAdjust();
    }
    
    @Override
    public int getMaxLines() {
        // Returns the locally tracked limit, -1 for none, which is what the tester compares line
        // counts against.
        return(nMaxLines);
    }
    
    @Override
    public void setSingleLine() {
        super.setSingleLine();
        nMaxLines = 1;
        if(! bAutoSize) return;
        nTextCachedSizes.clear();
        reAdjust();
    }
    
    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine)
            nMaxLines = 1; 
        else 
        	nMaxLines = NO_LINE_LIMIT; 
        if(! bAutoSize) return;         
        nTextCachedSizes.clear();
        reAdjust(); 
    }
    
    @Override 
    public void setLines(int lines) {
        super.setLines(lines);
        nMaxLines = lines;
        if(! bAutoSize) return;
        nTextCachedSizes.clear();
        reAdjust();
    }
    
    @Override
    public void setTextSize(int unit, float size) { 
    	
    	if(! bAutoSize) { 
    		super.setTextSize(unit, size); 
    		return; 
    	} 
    	
    	Context c = getContext(); 
        Resources r; 
        if (c == null) {
        	r = Resources.getSystem(); 
        }else { r = c.getResources(); }
        nMaxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics()  );
        nTextCachedSizes.clear(); 
        adjustTextSize(); 
    }  
  
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {  
        super.onTextChanged(text, start, before, after);  
        if(bAutoSize) reAdjust();
    }  
  
    @Override  
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {  
        super.onSizeChanged(w, h, oldw, oldh);  
        if(! bAutoSize) return;
        nTextCachedSizes.clear();  
        // The cache is cleared on every size callback, but the search reruns only when a dimension
        // actually changed.
        if (w != oldw || h != oldh) {
            reAdjust();  
        }
    }  
  
    /**
     * If true, Autoresize text feature enabled
     * 
     * @param autoSize
     *            boolean to enable Autoresize text
     */  
    public void setAutoSize(boolean autoSize) {  
        // Only sets the flag; the text is resized on the next text, size or line-limit change.
        bAutoSize = autoSize;  
    }     
    
    /**
     * Takes pixels directly, unlike setTextSize, which converts from scaled pixels.
     */
    public void setMinTextSize(float minTextSize) {
    	nMinTextSize = minTextSize;
    	nTextCachedSizes.clear();
    	if(bAutoSize) reAdjust();    	
    }
    
    //-----------------------------------------------------------------------------------------------
    //PRIVATE METHODS
    //-----------------------------------------------------------------------------------------------
    private void reAdjust() {
         adjustTextSize();
    }
         
	private void adjustTextSize() { 
    	
    	if (! bInitialized) return;
        
    	int startSize = (int)nMinTextSize;  
        // Available space is the measured size minus compound padding, so it is zero before the
        // view has been measured. A width of zero or less leaves the current text size untouched.
        int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();  
        int widthLimit = getMeasuredWidth() - 
	                     getCompoundPaddingLeft() - 
	                     getCompoundPaddingRight();
	        
        // Stored for the tester, which wraps multi-line text at this width.
        nWidthLimit = widthLimit;
        if (widthLimit <= 0) {  
            return;  
        }  
        
        rectAvailableSpace.right = widthLimit;  
        rectAvailableSpace.bottom = heightLimit;  
        // The chosen size is applied through super in pixel units. This bypasses this class's
        // override, so the result does not become the new maximum.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, efficientTextSizeSearch(startSize, (int) nMaxTextSize, sizeTester, rectAvailableSpace));  
    }  
    
	/**
     * Enables or disables size caching, enabling it will improve performance 
     * where you are animating a value inside TextView. This stores the font 
     * size against getText().length() Be careful though while enabling it as 0 
     * takes more space than 1 on some fonts and so on.
     *
     * @param enable  enable font size caching
     */
    public void setEnableSizeCache(boolean enable) {
        bEnableSizeCache = enable;
        nTextCachedSizes.clear();
        adjustTextSize();
    }
    
	private int efficientTextSizeSearch(final int start, final int end, final AutoResizeTextViewSizeTester sizeTester, final RectF availableSpace) {
        if (!bEnableSizeCache) {
            return binarySearch(start, end, sizeTester, availableSpace);
        }
        
        String text = getText().toString();
        // Sizes are keyed by text length alone, so "WWW" and "iii" share one entry, and a stored 0
        // reads as no entry.
        int key = (text == null) ? 0 : text.length();
        int size = nTextCachedSizes.get(key);
        if (size != 0) {
            return size;
        }
        
        size = binarySearch(start, end, sizeTester, availableSpace);
        nTextCachedSizes.put(key, size);
        return size;
    }    
    
	  //Binary search (note: this assumes an "Increasing order")
	  private int binarySearch(final int start, final int end,final AutoResizeTextViewSizeTester sizeTester, final RectF availableSpace) {
	
	    // lastBest starts at the minimum, so the minimum is returned when nothing fits.
	    int lastBest = start;
	    int lo = start;
	    // The search covers start to end - 1.
	    int hi = end - 1;
	    int mid;
	
	    while (lo <= hi) {
	        mid = (lo + hi) >>> 1;
	        int midValCmp = sizeTester.onTestSize(mid, availableSpace);
	        // Trace with lo 10, hi 19 and sizes up to 15 fitting: mid 14 fits, so lo becomes 15;
	        // mid 17 does not, so hi and lastBest become 16; mid 15 fits, so lastBest becomes 15
	        // and lo 16; mid 16 does not, so hi and lastBest become 15; the loop ends and 15 is
	        // returned.
	        if (midValCmp < 0) {
	            lastBest = lo;
	            lo = mid + 1;
	        } else if (midValCmp > 0) {
	            hi = mid - 1;
	            lastBest = hi;
	        } else {
	            return mid;
	        }
	    }
	    
	    return lastBest;
	}

	//------------------------------------------------------------------------------------------------------------
	//TESTER
	//------------------------------------------------------------------------------------------------------------
	//This is a tester of sizes. Returns -1 if the text fits the available space given the size and 1 if it does not fit.
	class AutoResizeTextViewSizeTester {
	    final RectF textRect = new RectF(); 
	    public int onTestSize(int suggestedSize, RectF availableSPace) {
	    	
	        if (paint == null) {
	            paint = new TextPaint(getPaint());
	        }
	        paint.setTextSize(suggestedSize); 
	        String text = getText().toString(); 
	        // A single line is measured unwrapped: the height is the font spacing and the width is
	        // the full text width.
	        boolean singleLine = (getMaxLines() == 1); 
	        if (singleLine) {  
	            textRect.bottom = paint.getFontSpacing(); 
	            textRect.right = paint.measureText(text); 
	        } else {  
	            @SuppressWarnings("deprecation") 
	            final StaticLayout layout = new StaticLayout(text, paint, nWidthLimit, Layout.Alignment.ALIGN_NORMAL, nSpacingMult, nSpacingAdd, true); 
	            // Wrapping onto more lines than the limit fails at once, whatever the height.
	            if (getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > getMaxLines()) { 
	                return 1; 
	            }  
	            textRect.bottom = layout.getHeight(); 
	            int maxWidth = -1; 
	            // The width is taken from the widest wrapped line, not from the wrap width.
	            for (int i = 0; i < layout.getLineCount(); i++) { 
	                if (maxWidth < layout.getLineWidth(i)) { 
	                    maxWidth = (int) layout.getLineWidth(i);
	                }
	            }            
	            textRect.right = maxWidth; 
	        }            
	        // Both rectangles start at the origin, so contains compares only width and height.
	        textRect.offsetTo(0, 0);  
	        if (availableSPace.contains(textRect)) { 
	            return -1;  
	        }
	        return 1;
	    }
	}
}
