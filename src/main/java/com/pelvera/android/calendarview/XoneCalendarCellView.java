/*
 * Draws one day cell of a calendar grid. setData fixes the day, the view mode (0 monthly, 1
 * weekly, 2 daily, by the code's own comments), the background gradient and the label. onDraw then
 * paints hour lines, the day's events from the shared map, and the day number. Each event's
 * vertical span maps minutes of a 1440-minute day onto the cell height. The drawn rectangles are
 * kept so onInterceptTouchEvent can turn a touch into an event index and an hour. setData must run
 * before the first draw, since onDraw reads the map, mode and colours it sets.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.utils.ObjUtils;

public class XoneCalendarCellView extends FrameLayout
{
	/**
	 * Day-to-events map shared with the loader, keyed by Calendars with time zeroed; it is read
	 * again on every draw.
	 */
	private HashMap<Calendar,List<ListCalendarItemsProperties>> mapItems;
	private Calendar date;
	private int nForecolor;
	private String sOutText;
	private int nViewMode;
	/**
	 * Index, in the day's event list, of the last touched event rectangle, or -1; that event gets
	 * a blue stroke when drawn.
	 */
	private int nSelectedEvent;
	private int nSelectedHour;
	private int nLeftPadingEvents;
	private int nMinWidthEvents;
	/**
	 * Multiplier on the minute-to-pixel scale; setData resets it to 1.
	 */
	private int nYFactor;
	private String sColorView;
	/**
	 * Rectangles from the last draw pass, in the same order as the day's event list, so an index
	 * here is also an index into that list.
	 */
	private List<Rect> lstDrawRects;
	private HashMap<Integer,Paint> mapPaint;  //Colores válidos en Canvas
	
	public XoneCalendarCellView(Context context)
	{
		super(context);
	}
	
	public XoneCalendarCellView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public XoneCalendarCellView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public XoneCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Must be called before the cell is drawn; it also resets the selection to -1, so a rebound
	 * cell shows no selected event.
	 */
	void setData(	HashMap<Calendar, List<ListCalendarItemsProperties>> mapItems, 
					Calendar date, 
					boolean pHighLight,
					int nViewMode,
					int nMonth,
					String sForecolor,
					String sColorBase,
					int nCellsRow,
					int nTotalHeight)
	{
		nYFactor = 1; //Multiplicador
		this.mapItems = mapItems;
		this.date = date;
		this.setTag(date);
		// The tag holds the same Calendar object, so it is zeroed as well; the zeroed time makes
		// the date equal to the loader's zeroed map keys in the lookup in drawItemsInCell.
		ObjUtils.ZeroCalendarTime(this.date);
		this.nSelectedEvent = -1;
		this.nViewMode = nViewMode;
		
		//Calculos en función del viewmode
		switch (nViewMode)
		{
			case 0:
			{
				//Mensualmente, queremos que la caja sea ocupe todo el alto posible, pero en Modo Condensado, aprovechar mejor las celdas con los eventos
				//No debe excederse del alto máximo calculado en el grid (nTotalHeight)
				this.setMinimumHeight(nTotalHeight / nCellsRow);
				
				//Posicionamos los eventos en la parte alta + un poco del lateral superior izquierdo
				nLeftPadingEvents = Utils.convertFromDIPtoPixel(getContext(), 5);
				nMinWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 2);
				break;
			}
			case 1:
			{
				// 1440 px is one pixel per minute, which is why hour lines fall every 60 px and
				// getTouchHour divides by 60.
				this.setMinimumHeight(1440);//Semanalmente hemos acordado representar cada celda a una hora
			    
				//Posicionamos los eventos en la parte alta + un poco del lateral superior izquierdo
				nLeftPadingEvents = Utils.convertFromDIPtoPixel(getContext(), 20);
				nMinWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 4);
			    break;
			}
			case 2:
			{
				this.setMinimumHeight(1440);//Diariamente hemos acordado representar cada celda a una hora

				//Posicionamos los eventos en la parte alta + un poco del lateral superior izquierdo
				nLeftPadingEvents = Utils.convertFromDIPtoPixel(getContext(), 5);
				nMinWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 4);
				break;
			}
		}

		//Color de texto
		nForecolor = Color.parseColor(sForecolor);

		//El highlight en modo semanal NO TIENE fondo, dibujamos directamente en el canvas...
		if (pHighLight && nViewMode != 1)
		{
			// Three-stop diagonal gradient: base colour, base darkened by 0.3, then base again.
			int[] cell_color = UtilsColors.concatColors(UtilsColors.concatColors(UtilsColors.getIntegerColors(sColorBase),
					UtilsColors.darkColors(UtilsColors.getIntegerColors(sColorBase),0.3f)),
					UtilsColors.getIntegerColors(sColorBase));
			GradientDrawable bgShape = new GradientDrawable(GradientDrawable.Orientation.TL_BR, cell_color);
			float[] corners = new float[]{4, 4, 4, 4, 4, 4, 4, 4};
			bgShape.setCornerRadii(corners);
			bgShape.setCornerRadius(4);
			bgShape.setShape(GradientDrawable.RECTANGLE);
			bgShape.setStroke(3, Color.BLUE);
			this.setBackgroundDrawable(bgShape);			
		}
		else
		{
			int[] cell_color;
			
			//Distintos colores en función del mes seleccionado
			if (pHighLight)
				cell_color = UtilsColors.darkColors(UtilsColors.getIntegerColors(sColorBase), 0.7f);
			else
			{
				// nMonth is compared with Calendar.MONTH, which is zero-based; days outside the
				// shown month get the darkened base.
				if (nMonth == date.get(Calendar.MONTH))
					cell_color = UtilsColors.getIntegerColors(sColorBase);
				else
					cell_color = UtilsColors.darkColors(UtilsColors.getIntegerColors(sColorBase), 0.3f);
			}
			
			GradientDrawable bgShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cell_color);
			float[] corners = new float[]{4, 4, 4, 4, 4, 4, 4, 4};
			bgShape.setCornerRadii(corners);
			bgShape.setCornerRadius(4);
			bgShape.setShape(GradientDrawable.RECTANGLE);
			bgShape.setStroke(1, nForecolor);
			this.setBackgroundDrawable(bgShape);
		}
		
		// The label drawn by onDraw is the day of month, for example "7".
		sOutText = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Rebuilds lstDrawRects on every draw, so hit testing always matches what is on screen.
	 */
	private void drawItemsInCell(Canvas canvas)
	{
		List<ListCalendarItemsProperties> lstItems;
		int nSize;

		//Dibujamos los distintos items en las celdas
		lstItems = mapItems.get(this.date);
		// Cleared before the early returns so a day that is now empty keeps no stale rectangles
		// that would still catch touches.
		if (this.lstDrawRects != null)
			this.lstDrawRects.clear();
				
		if (lstItems== null)
			return;
		
		nSize = lstItems.size();
		if (nSize == 0)
			return;
		
		if (this.lstDrawRects == null)
			this.lstDrawRects = new ArrayList<Rect>();
		else
            this.lstDrawRects.clear();
		
		for (int i = 0; i < nSize; i++)
		{
			if (TextUtils.isEmpty(sColorView))
				sColorView = lstItems.get(i).getColorView();
			
			// The index and count passed here set the event's column width and its selection
			// state.
			drawOneItemInCell(canvas, lstItems.get(i), i, nSize);
        }
	}	
	
	/**
	 * x_center holds the height and y_center the width; lines span the full width.
	 */
	private void drawLinesOnCell(Canvas canvas)
	{
		//Dibujamos sobre las celdas una línea por cada hora
		
		int x_center = getHeight();
		int y_center = getWidth();
		
		// A cell 1440 px high gets 24 lines, at y = 0, 60, …, 1380.
		int nRows = x_center / 60; //Una línea por hora
		
		Paint paint = new Paint();
		paint.setColor(nForecolor);
		paint.setStrokeWidth(2);
		paint.setTextSize(16);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		
		Rect numbounds = new Rect();
		paint.getTextBounds("MM", 0, 2, numbounds);

		for (int i = 0; i < nRows; i++)
			canvas.drawLine(0, i * 60, y_center, i * 60, paint);
		
	}	

    /**
     * Draws the bold 16-size subject, then the 14-size place below it, both wrapped to the
     * rectangle width minus 6 dp and inset by 4 dp.
     */
    private void drawOneItemText(Canvas canvas, ListCalendarItemsProperties item, Rect rect){

        //TODO: Mucho más trabajo aquí, poner más info dependiendo de las situaciones del item
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(16);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);

        // save and restore keep the clip and translations from leaking into drawing of later
        // events and the day label.
        canvas.save();
        String sText = item.getSubject();
        StaticLayout layout = new StaticLayout(sText, textPaint, rect.width() - Utils.convertFromDIPtoPixel(getContext(), 6),
                Layout.Alignment.ALIGN_NORMAL, (float) 1.1, (float) 0.0, false);
        int height = layout.getHeight();

        canvas.clipRect(rect);
        canvas.translate(rect.left + Utils.convertFromDIPtoPixel(getContext(), 4), rect.top + Utils.convertFromDIPtoPixel(getContext(), 4));
        layout.draw(canvas);

        textPaint.setTextSize(14);
        textPaint.setFakeBoldText(false);
        sText = item.getPlace();
        layout = new StaticLayout(sText, textPaint, rect.width() - Utils.convertFromDIPtoPixel(getContext(), 6),
                Layout.Alignment.ALIGN_NORMAL, (float) 1.1, (float) 0.0, false);
        // Shifting by the subject's layout height starts the place text just below the wrapped
        // subject.
        canvas.translate(0.0f, height);
        layout.draw(canvas);
        canvas.restore();
    }
	
	/**
	 * Places one event as a column in the cell and paints it as a gradient box.
	 */
	private void drawOneItemInCell(Canvas canvas, ListCalendarItemsProperties item, int nIndex, int nCount)
	{
		int nTopY;
		int nBottomY;
		int nMaxWidth;
		
		String sColorView = item.getColorView();

		// Events share the width left after padding on both sides; for example, a 300 px cell with
		// 10 px padding and 3 events gives (300 - 20) / 3 = 93 px each.
		nMaxWidth = (getWidth() - (nLeftPadingEvents * 2)) / nCount;
		nMaxWidth = Math.max(nMaxWidth, Utils.convertFromDIPtoPixel(getContext(), nMinWidthEvents));

		nBottomY = getHeight();
		// Scale from minutes to pixels: in a 1440 px cell it is 1.0, so an event starting at
		// minute 540 lasting 90 spans y 540 to 630.
		float fYFactor = ((float)nBottomY / 1440) * (float)nYFactor;
		if (!item.getAllDay())
		{
			nTopY = (int) ((float)item.getMinuteStart() * fYFactor);
			nBottomY = (int)((float)nTopY + ((float)item.getDuration() * fYFactor));
		}
		else //Si está todo el día, ocupa todo el alto de la celda
			nTopY = 0;
		
		if (TextUtils.isEmpty(sColorView))
			sColorView = "#F2F5A9";
		
		final int[] c = UtilsColors.getIntegerColors(sColorView);
		final GradientDrawable todGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, c);
		final float[] corners = new float[]{1, 1, 1, 1, 1, 1, 1, 1};
		todGradient.setCornerRadii(corners);
		todGradient.setCornerRadius(1);
		todGradient.setShape(GradientDrawable.RECTANGLE);
		
		if (nSelectedEvent != nIndex)
			todGradient.setStroke(2, Color.TRANSPARENT);
		else
			todGradient.setStroke(2, Color.BLUE);		
		
		Rect rectDraw = new Rect(nLeftPadingEvents, nTopY, nMaxWidth + nLeftPadingEvents, nBottomY);
		// When earlier rectangles exist, the candidate is moved right past any it overlaps.
		if (lstDrawRects.size() > 0)
			rectDraw = getPosFromDrawRects(rectDraw, 0);
		
		lstDrawRects.add(rectDraw);
		
		todGradient.setBounds(rectDraw);
		todGradient.draw(canvas);

        // Text is only drawn in weekly or daily mode, and only when the box is wider than 40 px.
        if ((this.nViewMode == 1 ||
                this.nViewMode == 2) && rectDraw.width() > 40){
            //Dibujar en modo Diario / Semanal para mayor detalle
            drawOneItemText(canvas, item, rectDraw);
        }

	}
	
	/**
	 * Hour lines go down first so events paint over them, and the day number is drawn last, in
	 * monthly mode only.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if ((nViewMode == 1) || (nViewMode == 2))
			drawLinesOnCell(canvas);  //Pintamos líneas de horas en el fondo
		
		drawItemsInCell(canvas); //Según el viewstyle, pintamos distintos items
		
		Paint paint;
		
		paint = getPaintForColor(nForecolor);
		
		if (nViewMode == 0)
			canvas.drawText(sOutText, 
						Utils.convertFromDIPtoPixel(getContext(), 4), 
						Utils.convertFromDIPtoPixel(getContext(), 16), paint);
	}

    /**
     * Records the touched event and hour on ACTION_DOWN but returns the default result, so the
     * gesture is not taken from children. Nothing is invalidated here, so the blue stroke appears
     * on the next redraw.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e)
    {
    	try
    	{
	        int action = e.getAction();
	        if (action == MotionEvent.ACTION_DOWN)
	        {
	    		nSelectedEvent = getEventRectIndex(e.getX(), e.getY());
	    		nSelectedHour = getTouchHour(e.getY());
	        }
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
        return super.onInterceptTouchEvent(e);
    }
    
    /**
     * Walks the drawn rectangles from nIndex. Each one the candidate overlaps moves it into column
     * i+1, left = padding + width * (i+1). With width 93 and padding 10, a second event
     * overlapping the first at [10,103] moves to [103,196].
     */
    private Rect getPosFromDrawRects(Rect rcPos, int nIndex)
    {
		Rect rcNewPos = rcPos;
		int nWidth = rcNewPos.right-rcNewPos.left;
		final int nRectsSize = lstDrawRects.size();
		Rect rcEvent;
		
		for (int i = nIndex; i < nRectsSize; i++)
		{
			rcEvent = lstDrawRects.get(i);
			if (Rect.intersects(rcEvent, rcNewPos) == false)
				return getPosFromDrawRects(rcNewPos, i+1);
			
			rcNewPos = new Rect(nLeftPadingEvents + (nWidth * (i+1)), 
									  rcNewPos.top, 
									  nLeftPadingEvents + ((i+2)*nWidth), 
									  rcNewPos.bottom);				
		}
		
		return rcNewPos;
    }
    
    /**
     * The parameters hold the touch x and y; the first rectangle containing the point wins, and -1
     * means none or nothing drawn yet.
     */
    private int getEventRectIndex(float nWidth, float nHeight)
    {
		Rect rcEvent;
		
		if (lstDrawRects == null)
			return -1;
		
		for (int i = 0; i < lstDrawRects.size(); i++)
		{
			rcEvent = lstDrawRects.get(i);
			if (rcEvent.contains((int)nWidth, (int)nHeight))
				return i;
		}
		
		return -1;
    }    
    
    public int getSelectedEvent()
    {
    	return nSelectedEvent;
    }
    
    /**
     * Unlike setData, this neither zeroes the time nor updates the tag.
     */
    public void setDate(Calendar date)
    {
    	this.date = date;
    }
    
    public Calendar getDate()
    {
    	return this.date;
    }
    
    public int getSelectedHour()
    {
    	return nSelectedHour;
    }
    
    /**
     * Caches one Paint per colour so onDraw does not allocate a new Paint on every frame.
     */
    private Paint getPaintForColor(int nColor)
    {
    	Paint paint = null;
		if (mapPaint == null)
			mapPaint = new HashMap<Integer,Paint>();
		
		paint = mapPaint.get(nColor);
		if (paint != null)
			return paint;
		
		paint = new Paint();
		paint.setColor(nColor);
		paint.setTextSize(16);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		mapPaint.put(nColor, paint);    	
		
    	return paint;
    }
    
    /**
     * With one pixel per minute, a touch at y = 615 gives hour 10.
     */
    private int getTouchHour(float nY)
    {
    	return (int)(nY / 60); //No consideramos aumentos en el multiplicador X,Y...
    }    
	
}
