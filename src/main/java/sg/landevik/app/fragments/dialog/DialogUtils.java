package sg.landevik.app.fragments.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import java.util.Calendar;

/**
 * Factories for the app's dialogs. The dialogs are returned unshown.
 */
public class DialogUtils {

    /**
     * A month and year picker opening on the given date. The spinner theme lets the day column be
     * hidden; the listener still receives a day.
     */
    public static DatePickerDialog makeDatePicker(Context context, DatePickerDialog.OnDateSetListener listener, Calendar initialDate) {
        DatePickerDialog dialog = new DatePickerDialog(context, android.R.style.Theme_Holo_Light_Dialog, listener,
                initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH));
        View day = dialog.getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        if (day != null) {
            day.setVisibility(View.GONE);
        }
        return dialog;
    }
}
