/*
 * Splits the picker into a builder-configured front object and a DialogFragment that does the
 * work. show passes the initial time and clock style through fragment arguments, which survive
 * re-creation, but the listener through a plain field, which does not, so onCreate closes a
 * fragment that comes back without one. Inside the dialog one Calendar holds the choice: both
 * pickers write into it, every change relabels the two tabs, and OK reads it, dismisses and calls
 * the listener. The chosen instant and the shown tab are saved in the instance state and restored
 * before the views are built.
 */
package ralrano.core.datetimepicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A dialog for choosing a date and a time. Two tabs at the top show the chosen date and time and
 * switch between the date picker and the time picker; OK hands the result to the listener,
 * Cancel closes the dialog without a result. Built with {@link Builder}:
 * <pre>
 * new SlideDateTimePicker.Builder(fragmentManager)
 *         .setListener(listener)
 *         .setInitialDate(date)
 *         .setIs24HourTime(true)
 *         .build()
 *         .show();
 * </pre>
 */
public class SlideDateTimePicker {

    private static final String FRAGMENT_TAG = "SlideDateTimePicker";

    private final FragmentManager mFragmentManager;
    private final SlideDateTimeListener mListener;
    private final Date mInitialDate;
    private final boolean mIs24HourTime;

    private SlideDateTimePicker(Builder builder) {
        // The builder's fields are read once here; setting them again later has no effect on this
        // picker.
        mFragmentManager = builder.fragmentManager;
        mListener = builder.listener;
        mInitialDate = builder.initialDate;
        mIs24HourTime = builder.is24HourTime;
    }

    /** Shows the dialog. The listener must have been set. */
    public void show() {
        // Fails before anything is shown, as the result would have nowhere to go.
        if (mListener == null) {
            throw new IllegalStateException("SlideDateTimePicker needs a listener before show()");
        }
        // Only milliseconds go into the arguments; with no initial date the dialog starts at the
        // moment show is called.
        PickerDialogFragment fragment = PickerDialogFragment.newInstance(
                mInitialDate != null ? mInitialDate.getTime() : System.currentTimeMillis(),
                mIs24HourTime);
        // The listener goes through the field, not the arguments, so a fragment re-created by the
        // system starts with it null.
        fragment.mListener = mListener;
        fragment.show(mFragmentManager, FRAGMENT_TAG);
    }

    /** Collects the picker's settings. */
    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate;
        /**
         * False, a 12-hour clock, unless set.
         */
        private boolean is24HourTime;

        public Builder(FragmentManager fm) {
            this.fragmentManager = fm;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        /** The date and time the pickers start at; now if none is set. */
        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        /** Whether the time is picked on a 24-hour clock. */
        public Builder setIs24HourTime(boolean is24HourTime) {
            this.is24HourTime = is24HourTime;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }

    /** The dialog itself. Public with an empty constructor, as the fragment manager requires. */
    public static class PickerDialogFragment extends DialogFragment {

        /**
         * Argument keys written by newInstance and read in onCreate.
         */
        private static final String ARG_DATE = "date_millis";
        private static final String ARG_24_HOUR = "is_24_hour";
        /**
         * State keys that carry the current choice and the shown tab across re-creation.
         */
        private static final String STATE_DATE = "state_date_millis";
        private static final String STATE_TIME_TAB = "state_time_tab";

        /**
         * Package-private so show can set it; it is kept in no Bundle.
         */
        SlideDateTimeListener mListener;
        /**
         * Holds the choice: both pickers write into it, the tabs are labelled from it and OK reads
         * it.
         */
        private final Calendar mCalendar = Calendar.getInstance();
        private boolean mIs24Hour;
        /**
         * True while the time picker is shown; saved so re-creation reopens the same tab.
         */
        private boolean mTimeTabShown;

        private Button mDateTab;
        private Button mTimeTab;
        private DatePicker mDatePicker;
        private TimePicker mTimePicker;

        /**
         * Because the fragment can be built through this constructor alone, every input is read
         * from the arguments and saved state.
         */
        public PickerDialogFragment() {
        }

        static PickerDialogFragment newInstance(long dateMillis, boolean is24Hour) {
            PickerDialogFragment fragment = new PickerDialogFragment();
            Bundle args = new Bundle();
            args.putLong(ARG_DATE, dateMillis);
            args.putBoolean(ARG_24_HOUR, is24Hour);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            // Without arguments or without the date key, the dialog starts at the current time.
            long millis = args != null ? args.getLong(ARG_DATE, System.currentTimeMillis())
                    : System.currentTimeMillis();
            mIs24Hour = args != null && args.getBoolean(ARG_24_HOUR, false);
            // Saved state wins over the arguments, so an unconfirmed choice survives re-creation.
            if (savedInstanceState != null) {
                millis = savedInstanceState.getLong(STATE_DATE, millis);
                mTimeTabShown = savedInstanceState.getBoolean(STATE_TIME_TAB, false);
            }
            mCalendar.setTimeInMillis(millis);
            // The pickers set only hours and minutes, so seconds and milliseconds are cleared here
            // or the result would carry those of the initial date.
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            // The state-loss variant skips the check a normal commit makes against state that has
            // already been saved.
            if (mListener == null) {
                // Re-created by the system without its caller: nobody would receive the result.
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the choice as it stands, confirmed or not.
            outState.putLong(STATE_DATE, mCalendar.getTimeInMillis());
            outState.putBoolean(STATE_TIME_TAB, mTimeTabShown);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Runs after onCreate, so mCalendar and mTimeTabShown already hold restored values
            // when buildContent reads them.
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(buildContent(getActivity()));
            return dialog;
        }

        private View buildContent(Context context) {
            // 8 dp in pixels: at a density of 2.0 this is 16 px on each side.
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(padding, padding, padding, padding);

            LinearLayout tabs = new LinearLayout(context);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            mDateTab = new Button(context);
            mTimeTab = new Button(context);
            // Width 0 with weight 1 splits the row into equal halves.
            tabs.addView(mDateTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            tabs.addView(mTimeTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Both pickers share this frame; showPage keeps exactly one of them visible.
            FrameLayout pages = new FrameLayout(context);
            mDatePicker = new DatePicker(context);
            // DatePicker months are zero-based like Calendar.MONTH, so the values pass through
            // unchanged.
            mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int month, int day) {
                            // Hour and minute stay as they were, so changing the date keeps the
                            // chosen time.
                            mCalendar.set(year, month, day);
                            updateTabs();
                        }
                    });
            mTimePicker = new TimePicker(context);
            mTimePicker.setIs24HourView(mIs24Hour);
            // The hour is given on the 0 to 23 scale whatever the view mode, hence HOUR_OF_DAY.
            mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
            mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    mCalendar.set(Calendar.MINUTE, minute);
                    updateTabs();
                }
            });
            FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER_HORIZONTAL);
            pages.addView(mDatePicker, pageParams);
            // A copy of the params, so the two children do not share one LayoutParams object.
            pages.addView(mTimePicker, new FrameLayout.LayoutParams(pageParams));
            root.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            Button cancel = new Button(context);
            cancel.setText(android.R.string.cancel);
            Button ok = new Button(context);
            ok.setText(android.R.string.ok);
            buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            mDateTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(false);
                }
            });
            mTimeTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(true);
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The date is taken before dismissing, and the listener is called only after
                    // the dialog is closed.
                    SlideDateTimeListener listener = mListener;
                    Date date = mCalendar.getTime();
                    dismiss();
                    if (listener != null) {
                        listener.onDateTimeSet(date);
                    }
                }
            });

            // Runs once all views exist, since both calls touch the tab buttons and pickers.
            updateTabs();
            showPage(mTimeTabShown);
            return root;
        }

        private void showPage(boolean time) {
            mTimeTabShown = time;
            // GONE rather than INVISIBLE, so the hidden picker takes no space and the dialog fits
            // the shown one.
            mDatePicker.setVisibility(time ? View.GONE : View.VISIBLE);
            mTimePicker.setVisibility(time ? View.VISIBLE : View.GONE);
            mDateTab.setSelected(!time);
            mTimeTab.setSelected(time);
        }

        private void updateTabs() {
            Locale locale = Locale.getDefault();
            // The skeleton becomes a pattern with the locale's own field order and separators for
            // year, short month, day and weekday.
            String datePattern = DateFormat.getBestDateTimePattern(locale, "yyyyMMMdEEE");
            // The 24-hour mode uses a fixed HH:mm; the 12-hour mode asks the locale for hour,
            // minute and AM/PM.
            String timePattern = mIs24Hour ? "HH:mm" : DateFormat.getBestDateTimePattern(locale, "hmma");
            Date date = mCalendar.getTime();
            // A new formatter on each update, in the default time zone, the same one the Calendar
            // from getInstance starts with.
            mDateTab.setText(new SimpleDateFormat(datePattern, locale).format(date));
            mTimeTab.setText(new SimpleDateFormat(timePattern, locale).format(date));
        }
    }
}
