package ralrano.core.datetimepicker;

import java.util.Date;

/**
 * Receives the date and time chosen in a {@link SlideDateTimePicker}.
 */
public interface SlideDateTimeListener {

    /** Called when the user confirms; seconds and milliseconds of the date are zero. */
    void onDateTimeSet(Date date);
}
