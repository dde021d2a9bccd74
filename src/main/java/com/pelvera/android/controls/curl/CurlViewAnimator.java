/*
 * Turns a drag inside a FrameLayout into a page curl over a set of pages. It inflates a layout
 * holding a CurlView and a ViewAnimator, and routes every view added later through the addView
 * overloads into the ViewAnimator, so the paging methods simply delegate to it. When a curl
 * starts, the CurlActions observer snapshots one animator page into the shared _curlBitmap, and
 * BitmapProvider hands that bitmap to the CurlView as its only image. When the curl ends,
 * onEndCurl recycles the bitmap and may step the animator back. Separately, touch handling
 * measures drag distance from the down point and, past 100 pixels, calls startCurlAnimation.
 */
package com.pelvera.android.controls.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import java.util.concurrent.CopyOnWriteArrayList;

public class CurlViewAnimator  extends FrameLayout{
	
	/**
	 * Holds at most one snapshot at a time: each writer recycles the old bitmap before replacing
	 * it, and BitmapProvider reads it on demand, so it may be null between curls.
	 */
	private Bitmap _curlBitmap;


	/**
	 * True only while the layout is being inflated, so the inflated views attach to this
	 * FrameLayout instead of being routed into the animator.
	 */
	private boolean _isInflating;

	private ViewAnimator _viewAnimator;

	private CopyOnWriteArrayList<View> _viewList;
	private CurlView _curlView;
    
    /**
     * Reused on every touch event instead of being allocated per event.
     */
    private PointerPosition _PointerPos;    //  Pointer position
    private PointF  _DragStartPos;
    private PointF  _CurrentPos;	
	
	/**
	 * When false, the stored pressure is forced to 0.
	 */
	private boolean _EnableTouchPressure; //  Enable touch pressure 
	/**
	 * Set once a drag passes the threshold and cleared on up or cancel, which stops a second curl
	 * starting during the same gesture.
	 */
	private boolean _animate;
	/**
	 * Indexes this FrameLayout's own children, not the animator's pages, and only ever increases.
	 */
	private int _currentIndex;
	
	
	public CurlViewAnimator(Context context) {
		super(context);
		initCurlAnimator();
	}
	
	public CurlViewAnimator (Context context, AttributeSet attrs) {
		super (context, attrs);
		initCurlAnimator();
	}
	
	public CurlViewAnimator (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs);
		initCurlAnimator();
	}
	
	/**
	 * Runs from every constructor. Inflation must finish before the findViewById lookups, and the
	 * flag is cleared straight after so later addView calls reach the animator.
	 */
	private void initCurlAnimator()
	{
		_isInflating = true;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.curlviewanimatorlayout,this,true);		
		_isInflating = false;
		
		// Measures GONE children too, so hiding the curl view does not change this layout's
		// measured size.
		super.setMeasureAllChildren(true);
		
		_PointerPos = new PointerPosition();
	    _DragStartPos = new PointF();
	    _CurrentPos = new PointF();	
	    _EnableTouchPressure = false;
	    _animate = false;
	    _currentIndex = 0;
		
		_curlView = (CurlView)findViewById(R.id.curlview);
		if (_curlView != null)
		{
			// Both inner classes read the outer fields directly, so the curl view always sees the
			// current _curlBitmap.
			_curlView.setBitmapProvider(new BitmapProvider());
			_curlView.setCurlActionsObserver(new CurlActions());
			_curlView.setCurrentIndex(0);	
			_curlView.setBackgroundColor(0x00000000);
			_curlView.setMargins(0,0,0,0);
			_curlView.setVisibility(View.VISIBLE);
			_curlView.setZOrderOnTop(true);
		}
		
		_viewAnimator = (ViewAnimator)findViewById(R.id.animatorview);		
		if (_viewAnimator != null)
			_viewAnimator.setVisibility(View.VISIBLE);			
	}
	
	/**
	 * Recycles the snapshot bitmap when this view is collected, rather than waiting for its pixels
	 * to be reclaimed.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (_curlBitmap!=null)		
			_curlBitmap.recycle();
		
		_curlBitmap = null;
				
		if (_viewList != null)
			_viewList.clear();
		
		_viewList = null;		
	}
	
	public void setEnabledCurl (boolean enable)
	{
		if (enable)
			_curlView.setVisibility(View.VISIBLE);
		else
			_curlView.setVisibility(View.GONE);
	}
	
	/**
	 * Returns true only for VISIBLE; INVISIBLE and GONE both count as disabled.
	 */
	public boolean getEnabledCurL()
	{
		return (_curlView.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Every addView overload funnels into the index/params version, where -1 means append at the
	 * end.
	 */
	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {		
		this.addView(child, -1, params);
	}
	
	@Override
	public void addView(View child, int width, int height) {				
		this.addView(child, -1, new FrameLayout.LayoutParams(width, height));
	}
	
	@Override
	public void addView (View child)
	{    		
		this.addView(child, -1, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * After inflation, children go into the animator, so they become pages and not direct children
	 * of this layout.
	 */
	@Override
	public void addView (View child, int index, ViewGroup.LayoutParams params)
	{
		if (! _isInflating)        
			_viewAnimator.addView(child, index, params);        		    
		else
			super.addView(child, index, params);		
	}
	
	public void setDisplayedChild (int whichChild)
	{
		_viewAnimator.setDisplayedChild(whichChild);
	}
	
	public void showNext()
	{		
		_viewAnimator.showNext();
	}

	public void showPrevious()
	{
		_viewAnimator.showPrevious();
	}
	
	public View getCurrentView()
	{
		return _viewAnimator.getCurrentView();
	}
	
	/**
	 * A negative index snapshots the displayed page, an in-range index snapshots that page, and an
	 * out-of-range index leaves the bitmap null. For example, with page 0 displayed, direction 1
	 * passes -1, so the current page is captured.
	 */
	private void setBitmapFromViewAnimator (int iWhichChild)
	{
		if (_viewAnimator == null)
			return;
		
		if (_curlBitmap != null)	// Free memory		
		{
			_curlBitmap.recycle();
			_curlBitmap = null;
		}
		
		View v = null;
		
		if (iWhichChild < 0)
			v = _viewAnimator.getCurrentView();
		else if (iWhichChild >= 0 && iWhichChild < _viewAnimator.getChildCount())
			v = _viewAnimator.getChildAt(iWhichChild);
		
		if (v == null)
			_curlBitmap = null;
		else
			_curlBitmap = getBitmapFromView(v, this.getMeasuredWidth(), this.getMeasuredHeight());		
	}
	
	/**
	 * Builds v's drawing cache and copies it with createBitmap. If the cache cannot be produced,
	 * the exception is printed and null is returned.
	 */
	private Bitmap getBitmapFromView(View v, int width, int height) {
	    if (v == null)
	    	return null;
	    
	    try {	    	
	    	setDrawingCacheEnabled(false);
	    	destroyDrawingCache();
	    	v.setDrawingCacheEnabled(true);	
	    	// The copy is needed because the cache bitmap belongs to the view and is released when
	    	// its cache is disabled on the next line.
	    	Bitmap b = Bitmap.createBitmap(v.getDrawingCache());	    	
	    	v.setDrawingCacheEnabled(false);
	    	// Free cache
	        return b;
	    } catch (Exception ex){
	    	ex.printStackTrace();
	    }

	    return null;
	}
	
	/**
	 * Works on this layout's inflated children. For example, with _currentIndex 0 and two
	 * children, it snapshots child 0, hides it, shows child 1 and moves the index to 1; on the
	 * last child the index stays put.
	 */
	private void startCurlAnimation() 
	{    			
		_animate = true;
		// Capture the current child, hide it and show the next one
		if (_currentIndex >= 0)
		{			
			View child = this.getChildAt(_currentIndex);						
			if (_curlBitmap != null)
			{
				_curlBitmap.recycle();
				_curlBitmap = null;
			}
			_curlBitmap = getBitmapFromView(child, child.getWidth(), child.getHeight());
			child.setVisibility(View.GONE);							
						
			if (_currentIndex < this.getChildCount() - 1)											
				this.getChildAt(++_currentIndex).setVisibility(View.VISIBLE);
			
			_curlView.setVisibility(View.VISIBLE);
			_curlView.setZOrderOnTop(true);							
		}
	}
	
	private void cleanBitmap()
	{
		if (_curlBitmap != null)		
		{			
			_curlBitmap.recycle();			
			_curlBitmap = null;
		}					
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
			
		if (_viewAnimator.getChildCount() > 0)
			_viewAnimator.getCurrentView();
	}
	
	/**
	 * Ignores the requested size and index, and reports a single bitmap, so the curl view always
	 * draws whatever snapshot is current.
	 */
	private class BitmapProvider implements CurlView.BitmapProvider {
		public Bitmap getBitmap(int width, int height, int index) {			
			return _curlBitmap;
		}

		public int getBitmapCount() {
			return 1;
		}
	}
	
	/**
	 * Direction 1 captures the page before the displayed one (displayed 3 captures child 2).
	 * Direction 2 captures the displayed page, then advances the animator.
	 */
	private class CurlActions implements CurlView.CurlActionsObserver
	{
		/**
		 * Remembered between the start and end callbacks, and reset to -1 once a curl ends.
		 */
		private int _lastDirection;
		
		public void onStartCurl(int direction) {			
			_lastDirection = direction;
			
			switch (direction) 
			{
				case -1:
					break;
				case 0:
					break;
				case 1:
					setBitmapFromViewAnimator(_viewAnimator.getDisplayedChild() - 1);				
					_curlView.setCurrentIndex(1);							
					break;
				case 2:
					setBitmapFromViewAnimator(-1);				
					_curlView.setCurrentIndex(1);					
					_viewAnimator.showNext();
					break;		
			}
			
		}
		
		/**
		 * The bitmap is freed first on every call, even when the stored direction is negative and
		 * nothing else happens.
		 */
		public void onEndCurl(boolean IsAborted) {
			
			cleanBitmap();
			
			if (_lastDirection < 0)
				return;
			
			switch (_lastDirection) 
			{
				case 0:
					break;
				case 1:
					if (IsAborted)
						_viewAnimator.showPrevious();
											
					_curlView.setCurrentIndex(0);
					break;
				case 2:
					if (! IsAborted)						
						_viewAnimator.showPrevious();
					
					_curlView.setCurrentIndex(0);
					break;		
			}			
			_lastDirection = -1;
		}
	}
    
    /**
     * Latest pointer coordinates and pressure shared by both touch handlers.
     */
    private class PointerPosition
    {
        PointF mPos;
        float mPressure;        
        
        PointerPosition()
        {
            mPos = new PointF();
        }
    };
	
    /**
     * DOWN falls through to MOVE on purpose, so the down event also runs the distance check with a
     * length of 0. A drag from (10,10) to (70,90) gives 60, 80 and a length of exactly 100, which
     * does not start the curl; one more pixel in x does. Returning true then sends the rest of the
     * gesture to onTouchEvent.
     */
    @Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		
			   _PointerPos.mPos.set(event.getX(), event.getY());
		
		
	        if (_EnableTouchPressure)
	               _PointerPos.mPressure = event.getPressure();
	        else _PointerPos.mPressure = 0.0f;
		
	        switch (event.getAction())
	        {
	        case MotionEvent.ACTION_DOWN:
	        	 _DragStartPos.set(_PointerPos.mPos);
	        case MotionEvent.ACTION_MOVE:
	        	 if (!_animate)
	        	 {
	        		_CurrentPos.set(_PointerPos.mPos);				
	         		float delta_x = _CurrentPos.x - _DragStartPos.x;
	         		float delta_y = _CurrentPos.y - _DragStartPos.y;
	         		float len = (float) Math.sqrt(delta_x * delta_x + delta_y * delta_y);

	         		System.out.println("Coord: X:= " + delta_x + "  Y:= " + delta_y + " Dist:=" + len);
	         		if (len > 100) 
	         		{
	         			startCurlAnimation();
	         			return true;
	         		}	         		        		
	        	 }
	        	 break;
	        // The start point is reset to (0,0). An active curl consumes the event; otherwise
	        // control falls into default and the superclass decides.
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL: 
	        	_DragStartPos.x = 0.0f;
	        	_DragStartPos.y = 0.0f;
	        	if (_animate)
	        	{
	        		_animate = false;
	        		return true;
	        	}
	        default:	
	        	return super.onInterceptTouchEvent(event);	
	        }
	        
	        return super.onInterceptTouchEvent(event);    
	}
	
	/**
	 * Unlike the intercept path, moves update _CurrentPos even while animating, and up or cancel
	 * always clears _animate.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

			_PointerPos.mPos.set(event.getX(), event.getY());
		
		
	        if (_EnableTouchPressure)
	               _PointerPos.mPressure = event.getPressure();
	        else _PointerPos.mPressure = 0.0f;
		
	        switch (event.getAction())
	        {
	        case MotionEvent.ACTION_DOWN:
	        	 _DragStartPos.set(_PointerPos.mPos);
	        case MotionEvent.ACTION_MOVE:
	         		_CurrentPos.set(_PointerPos.mPos);
	         		
	         		float delta_x = _CurrentPos.x - _DragStartPos.x;
	         		float delta_y = _CurrentPos.y - _DragStartPos.y;
	         		float len = (float) Math.sqrt(delta_x * delta_x + delta_y * delta_y);

	         		System.out.println("Coord: X:= " + delta_x + "  Y:= " + delta_y + " Dist:=" + len);
	         		if (!_animate && len > 100) 
	         		{
	         			startCurlAnimation();
	         			return true;
	         		}
	         		
	        	 break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL: 
	        	_DragStartPos.x = 0.0f;
	        	_DragStartPos.y = 0.0f;
	        	_animate = false;
	        	break;
	        default:	
	        	return super.onTouchEvent(event);	
	        }
	        
	        return super.onTouchEvent(event);
	}

	/**
	 * Applies to page switches made by the animator, not to the curl.
	 */
	public void setInAnimation(Animation animation) {
		_viewAnimator.setInAnimation(animation);
	}

	public void setOutAnimation(Animation animation) {
		_viewAnimator.setOutAnimation(animation);		
	}
	
	public int getDisplayedChild ()
	{
		return _viewAnimator.getDisplayedChild();
	}

}
