package teldenia.taxista;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Month picker for the ride history. month is 1-12 and year a full year; 0/0 (nothing chosen yet)
 * opens on today. The listener gets the 0-based month, as DatePickerDialog gives it. Recreated by
 * the system through the no-arg constructor, it opens on today with no listener.
 */
public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;
    private int month;
    private int year;

    /**
     * The system uses this no-arg constructor to recreate the dialog.
     */
    public DatePickerFragment() {
    }

    public DatePickerFragment(DatePickerDialog.OnDateSetListener listener, int month, int year) {
        this.listener = listener;
        this.month = month;
        this.year = year;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // Both values must be positive; if either is 0, the dialog opens on today.
        if (month > 0 && year > 0) {
            // Calendar months start at 0: month 3 becomes Calendar.MARCH (2). The day is set to
            // the 1st.
            c.set(year, month - 1, 1);
        }
        return new DatePickerDialog(getActivity(), listener, c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
