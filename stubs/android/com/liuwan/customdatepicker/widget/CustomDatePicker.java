package com.liuwan.customdatepicker.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Small stand-in for the custom date picker library, written for this project: a dialog with the
 * platform DatePicker (and a TimePicker when the time is chosen too), bounded by a start and an end
 * time, all times as "yyyy/MM/dd HH:mm".
 */
public class CustomDatePicker {

    /** Gets the chosen time as "yyyy/MM/dd HH:mm" and the type tag given to the constructor. */
    public interface ResultHandler {
        void handle(String time, String type);
    }

    private static final String FORMAT = "yyyy/MM/dd HH:mm";

    private final Context context;
    private final ResultHandler handler;
    private final Date startDate;
    private final Date endDate;
    private final String type;
    private boolean specificTime;
    private AlertDialog dialog;

    /** Start or end times that cannot be read leave that side open. */
    public CustomDatePicker(Context context, ResultHandler handler, String startDate,
                            String endDate, String type) {
        this.context = context;
        this.handler = handler;
        this.startDate = parse(startDate);
        this.endDate = parse(endDate);
        this.type = type;
    }

    /** True: hour and minute are chosen too; false: the date only. */
    public void showSpecificTime(boolean show) {
        specificTime = show;
    }

    /** Kept for the callers; the platform pickers scroll by themselves. */
    public void setIsLoop(boolean isLoop) {
    }

    /** Opens the dialog at the given time (now if it cannot be read), kept within start and end. */
    public void show(String time) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        Date shown = parse(time);
        if (shown == null) {
            shown = new Date();
        }
        if (startDate != null && shown.before(startDate)) {
            shown = startDate;
        }
        if (endDate != null && shown.after(endDate)) {
            shown = endDate;
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTime(shown);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(context);
        if (startDate != null) {
            datePicker.setMinDate(startDate.getTime());
        }
        if (endDate != null) {
            datePicker.setMaxDate(endDate.getTime());
        }
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        layout.addView(datePicker);

        final TimePicker timePicker;
        if (specificTime) {
            timePicker = new TimePicker(context);
            timePicker.setIs24HourView(true);
            timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(cal.get(Calendar.MINUTE));
            layout.addView(timePicker);
        } else {
            timePicker = null;
        }

        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Date only: the time part stays that of the shown time.
                        cal.set(datePicker.getYear(), datePicker.getMonth(),
                                datePicker.getDayOfMonth());
                        if (timePicker != null) {
                            cal.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                            cal.set(Calendar.MINUTE, timePicker.getMinute());
                        }
                        handler.handle(new SimpleDateFormat(FORMAT, Locale.US)
                                .format(cal.getTime()), type);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    private static Date parse(String time) {
        if (time == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }
}
