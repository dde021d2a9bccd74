/*
 * Draws one calendar day as a custom View. setData stores the day, its items and the mode
 * settings, and builds the rounded gradient background. onDraw then paints the hour lines in day
 * and week modes, the event rectangles, and either the day number (month mode) or the hour labels.
 * Each event's rectangle is placed by turning its start minute and duration into pixels, shifted
 * right while it overlaps earlier rectangles, and kept in lstDrawRects. Touches are hit-tested
 * against those stored rectangles, so the selection reflects the last draw. setData must run
 * before the first draw, because onDraw reads cssItem and sOutText.
 */
package com.pelvera.android.calendarcontent;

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
import android.view.View;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;

public class XoneCalendarCellView extends View {

    /**
     * Static, so every cell shares it; onDraw overwrites it with the day number's bounds each
     * time.
     */
    private static final Rect textRect = new Rect();
    /**
     * Rectangles from the latest drawItemsInCell pass, one per item in list order, so index i here
     * is item i; used for overlap placement and touch hit testing.
     */
    private final List<Rect> lstDrawRects = new ArrayList<Rect>();
    /**
     * Eight values, an x and a y radius for each of the four corners, as
     * GradientDrawable.setCornerRadii expects.
     */
    private final float[] arrayOfFour = {4, 4, 4, 4, 4, 4, 4, 4};
    private final float[] arrayOfOne = {1, 1, 1, 1, 1, 1, 1, 1};
    private final Paint pt = new Paint();
    private final Paint paint = new Paint();
    private final Rect textBounds = new Rect();
    private Rect rect = new Rect();
    private XoneCSSCalendar cssItem;
    /**
     * Multiplier on the per-minute pixel height used to place events; setData sets it to 1.
     */
    private int nFactorY;
    private int nForecolor;
    private int nViewMode;
    /**
     * Pixel height of one hour row in day and week modes, read from the mode's "*-cell-height"
     * property; it spaces lines and labels and converts touch Y to a row.
     */
    private int nUnitHeight;
    private String sOutText;
    private ArrayList<ListCalendarItemsProperties> lstCellItems;
    private int nLeftPadingEvents;
    private int nMinWidthEvents;
    private Calendar date;
    private int nStartHour;
    private int nHours;
    /**
     * Index of the touched event in lstDrawRects (so also in lstCellItems), or -1 when none;
     * setData resets it.
     */
    private int nSelectedEvent;
    /**
     * Row index under the last touch, counted from the cell top and not offset by nStartHour.
     */
    private int nSelectedHour;
    private boolean bShowHours;
    private float nBorderWidth;
    private String nColorView;

    public XoneCalendarCellView(Context context) {
        super(context);
    }

    public XoneCalendarCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XoneCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XoneCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Resets all per-day state, so a recycled view shows the new day fully. It sets the
     * mode-specific hour range, row height and minimum height, picks the background colours from
     * selection and month, and keeps the day-of-month text for month mode.
     */
    public void setData(final XoneCSSCalendar cssItem,
                        final ArrayList<ListCalendarItemsProperties> lstCellItems,
                        final Calendar date,
                        final boolean bSelectedItem,
                        final int nViewMode,
                        final int nCurrentMonth,
                        final String sForecolor,
                        final String sBGcolor,
                        int nDefaultBorderColor,
                        final int nBorderWidth,
                        final int nTheOtherMonthsColor,
                        final int nCurrentRowsColumns,
                        final int nMaxHeight,
                        final boolean bShowHours, final HashMap<String, String> mapProperties) {
        this.cssItem = cssItem;
        this.nFactorY = 1;
        this.lstCellItems = lstCellItems;
        this.date = date;
        this.nBorderWidth = nBorderWidth;
        this.bShowHours = bShowHours;
        this.nViewMode = nViewMode;
        // Lets code that holds only the View find out which day it shows.
        this.setTag(date);

        ObjUtils.ZeroCalendarTime(this.date);

        // Month mode keeps these defaults, 24 hours from hour 0, so an event's minutes are spread
        // over the whole cell height.
        nSelectedEvent = -1;
        nHours = 24;
        nStartHour = 0;
        // The labels give the modes: 0 month, 1 day, 2 week; any other value leaves the row
        // height, padding and minimum height as they were.
        switch (this.nViewMode) {
            case 0: // month
                nUnitHeight = NumberUtils.SafeToInt(mapProperties.get("month-cell-height"));
                // Splits the available height equally among the rows, e.g. 840 px over 6 rows
                // gives a minimum of 140 px; the adapter never passes 0 rows.
                setMinimumHeight(nMaxHeight / nCurrentRowsColumns);
                nLeftPadingEvents = Utils.convertFromDIPtoPixel(getContext(), 5);
                nMinWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 2);
                break;
            case 2: // week
                nUnitHeight = NumberUtils.SafeToInt(mapProperties.get("week-cell-height"));
                nStartHour = NumberUtils.SafeToInt(mapProperties.get("week-start-hour"));
                // Visible span in hours, e.g. start 8 and end 20 give 12 hours; with a 60 px row
                // the cell is at least 720 px tall.
                nHours = NumberUtils.SafeToInt(
                        NumberUtils.SafeToInt(mapProperties.get("week-end-hour"))
                                - nStartHour);
                setMinimumHeight(nUnitHeight * nHours);
                nLeftPadingEvents = Utils.convertFromDIPtoPixel(getContext(), 5);
                nMinWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 4);
                break;
            case 1: // day
                nUnitHeight = NumberUtils.SafeToInt(mapProperties.get("day-cell-height"));
                nStartHour = NumberUtils.SafeToInt(mapProperties.get("day-start-hour"));
                nHours = NumberUtils.SafeToInt(
                        NumberUtils.SafeToInt(mapProperties.get("day-end-hour"))
                                - nStartHour);
                setMinimumHeight(nUnitHeight * nHours);
                // Day mode uses a 20 dp left inset for events, against 5 dp in month and week
                // modes.
                nLeftPadingEvents = Utils.convertFromDIPtoPixel(getContext(), 20);
                nMinWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 4);
                break;
        }

        // Falls back to black when the foreground colour string can't be turned into a colour.
        nForecolor = UtilsColors.getIntegerColor(sForecolor, Color.BLACK);

        GradientDrawable draw;
        // A selected cell outside day mode gets a diagonal gradient of the base colours, then the
        // same colours darkened by 0.3, then the base colours again, unless the style names its
        // own selected background; its border takes the selected foreground colour.
        if (bSelectedItem && this.nViewMode != 1) {

            nDefaultBorderColor = UtilsColors.getIntegerColor(cssItem.sForecolorSelected, "#0000FF");

            int nCellItem[] = UtilsColors.concatColors(UtilsColors.getIntegerColors(sBGcolor), UtilsColors.darkColors(UtilsColors.getIntegerColors(sBGcolor), 0.3f));
            nCellItem = UtilsColors.concatColors(nCellItem, UtilsColors.getIntegerColors(sBGcolor));

            final int nCellSelectedItem[] =
                    TextUtils.isEmpty(cssItem.sBGcolorSelected) ?
                            nCellItem :
                            UtilsColors.getIntegerColors(cssItem.sBGcolorSelected);

            draw = new GradientDrawable(GradientDrawable.Orientation.TL_BR, nCellSelectedItem);

        } else {
            // Otherwise a selected day-mode cell is darkened by 0.7, a day of the current month
            // keeps its colours, and any other day is darkened by 0.3.
            final int[] nCellItem =
                    bSelectedItem ?
                            UtilsColors.darkColors(UtilsColors.getIntegerColors(sBGcolor), 0.7f) :
                            nCurrentMonth == date.get(Calendar.MONTH) ?
                                    UtilsColors.getIntegerColors(sBGcolor) :
                                    UtilsColors.darkColors(UtilsColors.getIntegerColors(sBGcolor), 0.3f);

            draw = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nCellItem);
        }

        draw.setCornerRadii(arrayOfFour);
        draw.setCornerRadius(4f);
        draw.setShape(GradientDrawable.RECTANGLE);
        draw.setStroke(nBorderWidth, nDefaultBorderColor);

        // In month mode, setColor replaces the gradient with the solid other-month colour for days
        // outside the shown month.
        if (date.get(Calendar.MONTH) != nCurrentMonth && this.nViewMode == 0)
            draw.setColor(nTheOtherMonthsColor);

        setBackgroundDrawable(draw);

        sOutText = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Clears the stored rectangles first, so overlap checks and touch hit tests only see this
     * pass. Each item gets its index and the item count, which set its width share.
     */
    private void drawItemsInCell(final Canvas canvas) {
        final int nLstSize;

        lstDrawRects.clear();

        if (lstCellItems != null && (nLstSize = lstCellItems.size()) != 0) {

            for (int i = 0; i < nLstSize; i++) {

                if (TextUtils.isEmpty(nColorView))
                    nColorView = lstCellItems.get(i).getColorView();

                drawOneItemInCell(
                        canvas,
                        lstCellItems.get(i),
                        i,
                        nLstSize);
            }

        }
    }

    /**
     * Draws a horizontal line at the top of each whole hour row. With a 720 px height and 60 px
     * rows that is 12 lines at y = 0, 60, …, 660. A zero row height makes the integer division
     * throw.
     */
    private void drawLinesOnCell(final Canvas canvas, int nUnitHeight) {
        final int nTotalWidth = getWidth();
        final int nrLines = getHeight() / nUnitHeight;

        paint.setColor(nForecolor);
        paint.setStrokeWidth(nBorderWidth);
        paint.setTextSize(cssItem.nFontSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);

        paint.getTextBounds("MM", 0, 2, textBounds);

        for (int i = 0; i < nrLines; i++) {
            final float nPosY = i * nUnitHeight;
            canvas.drawLine(0, nPosY, nTotalWidth, nPosY, paint);
        }
    }

    /**
     * Writes the hour number, i + nStartHour, in each whole row. It is centred vertically by
     * nDifY: with 60 px rows and 20 px tall text, nDifY is 20 and the baseline sits at the row top
     * plus the text ascent plus 20.
     */
    private void drawHoursOnCell(final Canvas canvas, int nUnitHeight) {
        final int nrLines = getHeight() / nUnitHeight;
        final Paint textPaint = new Paint();
        final Rect textBounds = new Rect();

        textPaint.setColor(nForecolor);
        textPaint.setStrokeWidth(nBorderWidth);
        textPaint.setTextSize(Utils.convertFromDIPtoPixel(getContext(), 10));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);

        textPaint.getTextBounds("MM", 0, 2, textBounds);

        final Paint strokePaint = new Paint();
        // Todo: gestionar este color del separador?!
        strokePaint.setColor(UtilsColors.darkColors(new int[]{Color.DKGRAY}, 0.3f)[0]);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(1);
        strokePaint.setStyle(Paint.Style.FILL);

        final Rect rFill = new Rect(textBounds);

        final int nDifY = (nUnitHeight - textBounds.height()) / 2;

        for (int i = 0, nTop, nBottom; i < nrLines; i++) {
            // Insets each row by the border width at top and bottom, so the label area stays clear
            // of the row lines.
            nTop = (int) (i * nUnitHeight + nBorderWidth);
            nBottom = (int) ((i + 1) * nUnitHeight - nBorderWidth);

            rFill.set(
                    0,
                    nTop,
                    textBounds.right + textBounds.left,
                    nBottom);

            canvas.drawText(String.valueOf(i + nStartHour),
                    Math.abs(textBounds.left) + 4,
                    rFill.top + Math.abs(textBounds.top) + nDifY,
                    textPaint);

        }
    }

    /**
     * Draws the item's subject in bold at 16 px, then its place at 14 px directly below. Both wrap
     * to the rectangle width less 6 dp, start 4 dp inside, and are clipped to the rectangle.
     * save/restore undoes the clip and the translations for the next item.
     */
    private void drawOneItemText(final Canvas canvas, final ListCalendarItemsProperties item, final Rect rect) {
        final TextPaint textPaint = new TextPaint();
        textPaint.setColor(nForecolor);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(16);
        // Todo: gestionar la fuente bold etc?
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);

        canvas.save();

        final StaticLayout sl = new StaticLayout(
                item.getSubject(),
                textPaint, (rect.width() - Utils.convertFromDIPtoPixel(getContext(), 6)),
                Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);

        final int nHeight = sl.getHeight();
        canvas.clipRect(rect);
        canvas.translate(rect.left + Utils.convertFromDIPtoPixel(getContext(), 4), rect.top + Utils.convertFromDIPtoPixel(getContext(), 4));
        sl.draw(canvas);
        textPaint.setTextSize(14);
        textPaint.setFakeBoldText(false);
        final StaticLayout sl2 = new StaticLayout(
                item.getPlace(),
                textPaint, (rect.width() - Utils.convertFromDIPtoPixel(getContext(), 6)),
                Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);
        // Moves down by the subject layout's height so the place text starts on the line after the
        // subject.
        canvas.translate(0, nHeight);
        sl2.draw(canvas);

        canvas.restore();
    }

    /**
     * Width is the cell width less both insets, divided by the item count, with a lower bound.
     * Vertical placement is in minutes from nStartHour. Example: a 720 px cell over 12 hours is 1
     * px per minute, so with start hour 8 an item at minute 570 lasting 45 gets top 90 and bottom
     * 135. The bottom is capped at the cell height; all-day items fill the whole height.
     */
    private void drawOneItemInCell(final Canvas canvas, final ListCalendarItemsProperties item, final int i, final int nLstSize) {
        final int nCellWidth = getWidth();
        final int nCellHeight = getHeight();
        final String sColorView = item.getColorView();

        final int nItemWidth = Math.max((nCellWidth - (nLeftPadingEvents * 2)) / nLstSize, Utils.convertFromDIPtoPixel(getContext(), nMinWidthEvents));

        final int nHeightWithHours = nStartHour * 60;
        final int nTop; // calculate Y position (from first to last), bottom limited to the cell height.
        final int nBottom;
        final float nMinutesHeight = ((float) nCellHeight / (nHours * 60)) * nFactorY;

        if (!item.getAllDay()) { // Si es todo el día, quitamos la posición Y.
            nTop = (int) ((item.getMinuteStart() - nHeightWithHours) * nMinutesHeight);
            nBottom = Math.min((int) (nTop + (item.getDuration() * nMinutesHeight)), nCellHeight);
        } else {
            nTop = 0;
            nBottom = nCellHeight;
        }

        // Uses a fixed fallback colour when the item has no colour of its own.
        final int[] nCellItem = UtilsColors.getIntegerColors(TextUtils.isEmpty(sColorView) ? "#F2F5A9" : sColorView);

        final GradientDrawable draw = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nCellItem);
        draw.setCornerRadii(arrayOfOne);
        draw.setCornerRadius(1f);
        draw.setShape(GradientDrawable.RECTANGLE);
        // Both branches set a 2 px stroke, so selecting an event changes only its border colour,
        // to blue, and not its size.
        if (nSelectedEvent != i)
            draw.setStroke(2, Color.TRANSPARENT);
        else
            draw.setStroke(2, Color.BLUE);

        // A new Rect for each item, because the previous one stays stored in lstDrawRects and
        // reusing it would move earlier events.
        rect = new Rect();
        rect.left = nLeftPadingEvents;
        rect.top = nTop;
        rect.right = nLeftPadingEvents + (nItemWidth);
        rect.bottom = nBottom;

        // Moves the rectangle right while it overlaps events already placed in this pass.
        if (lstDrawRects.size() > 0)
            rect = getPosFromDrawRects(rect, 0);

        lstDrawRects.add(rect);
        draw.setBounds(rect);
        draw.draw(canvas);

        // Text is drawn only in day and week modes, and only when the rectangle is wider than 40
        // px.
        if (((nViewMode == 1)
                || (nViewMode == 2))
                && rect.width() > 40) {
            drawOneItemText(canvas, item, rect);
        }

    }

    /**
     * Obtenemos la posición correcta dentro de las celdas.
     *
     * @param rect     Rectangulo padre.
     * @param nPadding Posición desde donde empezamos a contar.
     * @return La posición correcta de los hijos de cada Parent.
     */
    private Rect getPosFromDrawRects(final Rect rect, int nPadding) {
        final int nSize = lstDrawRects.size();
        final int nOldWidth = rect.right - rect.left;

        // Starts at index nPadding. Each stored rectangle that intersects moves this one to column
        // nPadding + 1 with its width unchanged; e.g. width 100 and inset 5 turn an overlap with
        // rectangle 0 into left 105, right 205. A non-overlapping index is skipped by recursing to
        // the next one. The rectangle passed in is changed in place and returned.
        while (nPadding < nSize) {
            if (Rect.intersects(lstDrawRects.get(nPadding), rect)) {
                rect.left = nLeftPadingEvents + (nOldWidth * (nPadding + 1));
                rect.right = nLeftPadingEvents + ((nPadding + 2) * nOldWidth);
                nPadding++;
            } else
                return getPosFromDrawRects(rect, nPadding + 1);
        }

        return rect;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Order sets the stacking: row lines first, events over them, then the day number or hour
        // labels on top.
        super.onDraw(canvas);

        if (nViewMode == 1 || nViewMode == 2)
            drawLinesOnCell(canvas, nUnitHeight);

        drawItemsInCell(canvas);

        pt.setColor(nForecolor);
        pt.setTextSize(Utils.convertFromDIPtoPixel(getContext(), cssItem.nFontSize));
        pt.getTextBounds(sOutText, 0, sOutText.length(), textRect);

        // x1 centres the number horizontally; x2 works out to (height + textHeight) / 2 and is
        // used as the baseline. E.g. height 140 and text height 30 give y1 55 and baseline 85.
        final float x1 = (getWidth() - textRect.width()) / 2;
        final float y1 = (getHeight() - textRect.height()) / 2;
        final float x2 = getHeight() - y1;
// TODO: calcular tamaño de letra en función del ancho
        pt.setAntiAlias(true);

        pt.setStrokeWidth(1);

        // Hour labels appear only when bShowHours is set, which the adapter passes for position 0
        // alone.
        if (nViewMode == 0) {
            canvas.drawText(sOutText, x1, x2, pt);
        } else {
            if (bShowHours)
                drawHoursOnCell(canvas, nUnitHeight);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN updates the selection, using the rectangles from the last draw. The
        // event is still passed to super, so normal click handling goes on.
        try {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                nSelectedEvent = getEventRectIndex(ev.getX(), ev.getY());
                nSelectedHour = getTouchHour(ev);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Plain row index, e.g. y 150 with 60 px rows gives 2; add nStartHour to get the clock hour in
     * day or week mode.
     */
    private int getTouchHour(MotionEvent ev) {
        return (int) (ev.getY() / nUnitHeight);
    }

    /**
     * Returns the first stored rectangle holding the point, in drawing order, which is also the
     * item's index; -1 when no rectangle contains it.
     */
    private int getEventRectIndex(final float nX, final float nY) {
        if (lstDrawRects != null) {
            for (int i = 0; i < lstDrawRects.size(); i++) {
                if (lstDrawRects.get(i).contains((int) nX, (int) nY)) {
                        return i;
                }
            }
        }

        return -1;
    }

    public int getSelectedEvent() {
        return nSelectedEvent;
    }

    public Calendar getDate() {
        return date;
    }

    public int getSelectedHour() {
        return nSelectedHour;
    }
}
