// A small replacement for com.ikovac.timepickerwithseconds.TimePicker, which no registry here
// serves: hour, minute and second pickers side by side, for MyTimePickerDialog.
package com.ikovac.timepickerwithseconds;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class TimePicker extends LinearLayout {

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;

    public TimePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        hourPicker = addPicker(context, 23);
        minutePicker = addPicker(context, 59);
        secondPicker = addPicker(context, 59);
    }

    private NumberPicker addPicker(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(value -> String.format("%02d", value));
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    public Integer getCurrentHour() {
        return hourPicker.getValue();
    }

    public void setCurrentHour(Integer currentHour) {
        hourPicker.setValue(currentHour);
    }

    public Integer getCurrentMinute() {
        return minutePicker.getValue();
    }

    public void setCurrentMinute(Integer currentMinute) {
        minutePicker.setValue(currentMinute);
    }

    public Integer getCurrentSeconds() {
        return secondPicker.getValue();
    }

    public void setCurrentSecond(Integer currentSecond) {
        secondPicker.setValue(currentSecond);
    }
}
