package com.pelvera.android.framework.dialogs;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.pelvera.android.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Time picker whose minute column steps by nIncrement. The stepped minute picker holds an index
 * into those steps rather than a minute, and nIncrement must be above zero. When onCreate cannot
 * step the column, the picker shows and reports plain minutes.
 */
public class XoneTimePickerDialog extends TimePickerDialog {
    private TimePicker timePicker;
    private final OnTimeSetListener callback;
    private final int nIncrement;
    // Step of the minute column actually shown: 1 for plain minutes until onCreate steps it.
    private int nShownIncrement = 1;
    private boolean bIsTimeChanging;

    public XoneTimePickerDialog(Context context, int nTheme, OnTimeSetListener callBack, int nHour, int nMinute, boolean bIs24HourView, int nIncrements) {
        // The starting minute becomes a step index, e.g. 30 with an increment of 15 gives 2. An
        // increment of zero throws ArithmeticException.
        super(context, nTheme, callBack, nHour , nMinute / nIncrements, bIs24HourView);
        this.callback = callBack;
        nIncrement = nIncrements;
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hour, int minute){
        super.onTimeChanged(timePicker, hour, minute);
        // Stops a nested call while this one is still running.
        if (bIsTimeChanging)
            return;

        try {
            bIsTimeChanging = true;
        
            minute = nShownIncrement * minute;

            // A result of 60 or more is shown as 00.
            int minuteValue = minute < 60 ? minute : 0;

            setTitle(String.format(Locale.US, "%02d:%02d", hour, minuteValue));
            }catch (Exception ex){
                ex.printStackTrace();
            }finally{
                bIsTimeChanging = false;
            }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && callback != null && timePicker != null) {
            // Clearing focus lets a value still being typed into the picker be committed before it
            // is read.
            timePicker.clearFocus();

            int minuteValue = timePicker.getCurrentMinute();
            minuteValue = minuteValue * nShownIncrement;
            minuteValue = minuteValue < 60 ? minuteValue : 0;

            callback.onTimeSet(timePicker,
                               timePicker.getCurrentHour(),
                               minuteValue);
        }
    }

    /**
     * Takes a real minute, as the caller's current time, and shows it as its step on a stepped
     * column.
     */
    @Override
    public void updateTime(int hourOfDay, int minuteOfHour) {
        super.updateTime(hourOfDay, minuteOfHour / nShownIncrement);
    }

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        // The picker is the dialog's custom view, so it is found without internal ids.
        timePicker = (TimePicker) ((ViewGroup) findViewById(android.R.id.custom)).getChildAt(0);

        try {
            // The minute column is found through an internal platform id. If the lookup fails, the
            // exception is caught and the picker's own column of plain minutes stays.
            Class<?> idClass = Class.forName("com.android.internal.R$id");
            Field field = idClass.getField("minute");

            NumberPicker minutePicker = (NumberPicker)timePicker.findViewById(field.getInt(null));
            if (minutePicker == null) {
                Utils.DebugLog("XOneAndroidFramework", "minuteSpinner == null");
                return;
            }
        
            // An increment of 15 gives the range 0..3, labelled 00, 15, 30 and 45. The label count
            // matches the range only when nIncrement divides 60.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                minutePicker.setMinValue(0);
                minutePicker.setMaxValue(60/nIncrement - 1); //indices start at 0
            }

            List<String> displayedValues1 = new ArrayList<String>();
            for (int i=0; i < 60; i+=nIncrement){
                displayedValues1.add(String.format(Locale.US, "%02d", i));
            }
      
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                minutePicker.setDisplayedValues(displayedValues1.toArray(new String[0]));
            nShownIncrement = nIncrement;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Without the stepped column, the step index the constructor passed is turned back
            // into its minute.
            if (nShownIncrement == 1)
                timePicker.setCurrentMinute(timePicker.getCurrentMinute() * nIncrement);
        }
    }

    @Override
    protected void onStop() {
       // Intentionally empty: skips the superclass behaviour.
    }
}
