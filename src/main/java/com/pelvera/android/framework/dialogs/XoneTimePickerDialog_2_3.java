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
 * Same stepped minute picker, built with the default dialog theme. Here the reported minute is
 * rebuilt from the step index, or is the plain minute when the column could not be stepped.
 */
public class XoneTimePickerDialog_2_3 extends TimePickerDialog {
    private TimePicker timePicker;
    private final OnTimeSetListener callback;
    private final int nIncrement;
    // Step of the minute column actually shown: 1 for plain minutes until onCreate steps it.
    private int nShownIncrement = 1;
    private boolean bIsTimeChanging;

    public XoneTimePickerDialog_2_3(Context context,
                                    OnTimeSetListener callBack,
                                    int nHour,
                                    int nMinute,
                                    boolean is24HourView,
                                    int nIncrements) {
        // Step index, e.g. minute 45 with an increment of 15 gives 3. An increment of zero throws.
        super(context, callBack , nHour, nMinute / nIncrements, is24HourView);
        this.callback = callBack;
        nIncrement = nIncrements;
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int nHour, int nMinutes) {
        super.onTimeChanged(timePicker, nHour, nMinutes);

        int hour = nHour;
        int minute = nMinutes;

        // setCurrentHour and setCurrentMinute below fire onTimeChanged again. This flag stops that
        // nested call from recursing.
        if (bIsTimeChanging)
            return;

        try {
            bIsTimeChanging = true;

            // A stepped minute column reports a step index, so it is scaled to minutes here.
            minute = nShownIncrement * minute;

            // Anything of 60 or more wraps to 0.
            if (minute >= 60)
                minute = 0;

            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute / nShownIncrement);

            setTitle(String.format(Locale.US, "%02d:%02d", hour, minute));
            }catch (Exception ex){
                ex.printStackTrace();
            }finally{
                bIsTimeChanging = false;
            }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && callback != null && timePicker != null) {
            // Commits a value still being typed before it is read.
            timePicker.clearFocus();

            // A stepped picker returns a step index, so it is scaled back to minutes: index 3 with
            // an increment of 15 reports 45.
            callback.onTimeSet(timePicker,
                               timePicker.getCurrentHour(),
                               timePicker.getCurrentMinute() * nShownIncrement);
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
            // The minute column's internal id is looked up by reflection. Any failure is caught and
            // the picker's own column of plain minutes is left.
            Class<?> idClass = Class.forName("com.android.internal.R$id");
            Field field = idClass.getField("minute");

            NumberPicker minutePicker = (NumberPicker)timePicker.findViewById(field.getInt(null));
            if (minutePicker == null) {
                Utils.DebugLog("XOneAndroidFramework", "minuteSpinner == null");
                return;
            }
        
            // setMinValue, setMaxValue and setDisplayedValues exist only from API level 11.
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
