package com.pelvera.android.framework.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The minute column of the stepped time picker holds a step index: OK reports the step's minute
 * and Cancel reports nothing. A clock picker, whose minutes cannot be stepped, reports its minute.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XoneTimePickerDialogTest {

    @Test
    public void okReportsTheStepMinuteAndCancelReportsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> times = new ArrayList<>();
        XoneTimePickerDialog dialog = new XoneTimePickerDialog(activity, android.R.style.Theme_Holo_Dialog,
                (view, hour, minute) -> times.add(hour + ":" + minute), 10, 0, true, 15);
        dialog.show();
        TimePicker picker = dialog.findViewById(activity.getResources()
                .getIdentifier("timePicker", "id", "android"));
        picker.setCurrentHour(10);
        picker.setCurrentMinute(2); // third step: 00, 15, 30

        dialog.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.updateTime(11, 30); // a real minute, as the screen's current time
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[10:30, 11:30]", times.toString());
    }

    @Test
    public void clockPickerReportsTheMinuteItShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> times = new ArrayList<>();
        TimePickerDialog.OnTimeSetListener listener = (view, hour, minute) -> times.add(hour + ":" + minute);
        for (TimePickerDialog dialog : new TimePickerDialog[] {
                new XoneTimePickerDialog(activity, 0, listener, 10, 30, true, 15),
                new XoneTimePickerDialog_2_3(activity, listener, 10, 30, true, 15)}) {
            dialog.show();
            dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            TimePicker picker = dialog.findViewById(activity.getResources()
                    .getIdentifier("timePicker", "id", "android"));
            picker.setCurrentMinute(20); // a clock's minute, not a step
            dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("[10:30, 10:20, 10:30, 10:20]", times.toString());
    }
}
