/*
 * Turns a day range into a list of first-of-month calendars (mMonths) and shows one MonthView per
 * entry through MonthAdapter, which rebinds recycled views. The range bounds and the selection are
 * kept as midnight Calendars. Every bind and every tap checks days against them through
 * isSelectable, and every change to the selection calls notifyDataSetChanged so the visible months
 * redraw. Each day cell carries its own midnight time in milliseconds as a tag, which is how a tap
 * finds its day. init must be called first; before it no day is selectable.
 */
package ralrano.core.component.datepicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ralrano.core.R;

/**
 * A scrolling list of month calendars for picking one day between a first day (included) and a
 * last one (excluded). Set it up with {@link #init(Date, Date)}, optionally followed by
 * {@link FluentInitializer#withSelectedDate(Date)}; a tap on an enabled day selects it.
 */
public class CalendarPickerView extends ListView {

    /**
     * Six rows fit any month. A 31-day month whose 1st falls on the last weekday needs 6 leading
     * slots plus 31 days, 37 cells, which is six weeks.
     */
    private static final int WEEKS_SHOWN = 6;
    private static final int DAYS_IN_WEEK = 7;

    private final List<Calendar> mMonths = new ArrayList<Calendar>();
    private final MonthAdapter mAdapter = new MonthAdapter();
    /**
     * Captured once when the view is built, so the bold "today" mark stays on that day while the
     * view exists.
     */
    private final Calendar mToday = Calendar.getInstance();
    private Calendar mMinCal;
    private Calendar mMaxCal;
    private Calendar mSelectedCal;

    private final int mDayHeight;
    private final int mSelectedBgColor;
    private final int mSelectedTextColor;
    private final int mDayTextColor;
    private final int mDisabledTextColor;

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        mDayHeight = res.getDimensionPixelSize(R.dimen.calendar_day_height);
        mSelectedBgColor = res.getColor(R.color.calendar_selected_day_bg);
        mSelectedTextColor = res.getColor(R.color.calendar_selected_day_text);
        mDayTextColor = res.getColor(R.color.calendar_day_text);
        mDisabledTextColor = res.getColor(R.color.calendar_disabled_day_text);
        // No dividers, so the months follow each other as one continuous strip.
        setDivider(null);
        setDividerHeight(0);
        setVerticalScrollBarEnabled(false);
        setAdapter(mAdapter);
        clearTime(mToday);
    }

    /**
     * Sets the range of days that can be picked: from minDate's day up to, not including,
     * maxDate's day. Clears the selection.
     */
    public FluentInitializer init(Date minDate, Date maxDate) {
        if (minDate == null || maxDate == null) {
            throw new IllegalArgumentException("minDate and maxDate must not be null");
        }
        // Both bounds are cut to midnight, so only the day counts: whatever the time on maxDate,
        // that day stays excluded.
        Calendar min = dayOf(minDate);
        Calendar max = dayOf(maxDate);
        // Equal days are rejected too, since the range would hold no day.
        if (!min.before(max)) {
            throw new IllegalArgumentException("minDate must be before maxDate");
        }
        mMinCal = min;
        mMaxCal = max;
        mSelectedCal = null;

        mMonths.clear();
        // The last listed month is the one holding the day before max, because max is excluded.
        // With min on day 15 of one month and max on day 1 two months later, lastDay is the final
        // day of the month in between, so two months are listed, not three.
        Calendar lastDay = (Calendar) max.clone();
        lastDay.add(Calendar.DAY_OF_MONTH, -1);
        Calendar month = (Calendar) min.clone();
        // Each month entry is the 1st of the month at midnight; MonthView.bind lays out the weeks
        // from that day.
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Comparing the year first, then the month, lets the loop cross year ends.
        while (month.get(Calendar.YEAR) < lastDay.get(Calendar.YEAR)
                || (month.get(Calendar.YEAR) == lastDay.get(Calendar.YEAR)
                && month.get(Calendar.MONTH) <= lastDay.get(Calendar.MONTH))) {
            mMonths.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        mAdapter.notifyDataSetChanged();
        // A new range always starts scrolled to its first month.
        setSelection(0);
        return new FluentInitializer();
    }

    /** Continues the setup begun by {@link #init(Date, Date)}. */
    public class FluentInitializer {

        /** Selects the day of the given date, which must lie in the range, and scrolls to it. */
        public FluentInitializer withSelectedDate(Date selectedDate) {
            // A null date leaves the range with nothing selected.
            if (selectedDate == null) {
                return this;
            }
            Calendar day = dayOf(selectedDate);
            // Uses the same test as a tap: the min day is included and the max day excluded.
            if (!isSelectable(day)) {
                throw new IllegalArgumentException("selectedDate must be between minDate and maxDate");
            }
            mSelectedCal = day;
            mAdapter.notifyDataSetChanged();
            // fixDialogDimens repeats this scroll after the next layout, for when the list is not
            // laid out yet.
            scrollToSelectedMonth();
            return this;
        }
    }

    /** The selected day (at midnight), or null when none is selected. */
    public Date getSelectedDate() {
        return mSelectedCal == null ? null : mSelectedCal.getTime();
    }

    /**
     * Keeps the size the view has now that its dialog is shown, so the dialog does not resize
     * while months of different heights scroll by, and scrolls to the selected month.
     */
    public void fixDialogDimens() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Sizes are pinned only once the view has been measured, since zero sizes would collapse
        // it; the scroll below runs either way.
        if (params != null && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            params.width = getMeasuredWidth();
            params.height = getMeasuredHeight();
            setLayoutParams(params);
        }
        // Posting delays the scroll until after the layout change just requested.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToSelectedMonth();
            }
        });
    }

    private void scrollToSelectedMonth() {
        if (mSelectedCal == null) {
            return;
        }
        // The row index equals the month's index in mMonths, so a linear search finds the row of
        // the selected day's month.
        for (int i = 0; i < mMonths.size(); i++) {
            Calendar m = mMonths.get(i);
            if (m.get(Calendar.YEAR) == mSelectedCal.get(Calendar.YEAR)
                    && m.get(Calendar.MONTH) == mSelectedCal.get(Calendar.MONTH)) {
                setSelection(i);
                return;
            }
        }
    }

    private boolean isSelectable(Calendar day) {
        // Before init, mMinCal is null and nothing is selectable. before() compares instants, so
        // callers pass midnight calendars: the min day passes and the max day fails.
        return mMinCal != null && !day.before(mMinCal) && day.before(mMaxCal);
    }

    private static Calendar dayOf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        clearTime(cal);
        return cal;
    }

    /**
     * Keeps the date and time zone and zeroes the time of day, so before() comparisons work on
     * whole days.
     */
    private static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Year plus day of year identifies a day whatever its time, and a null side (no selection)
        // never matches.
        return a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private final OnClickListener mDayClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only in-month cells carry a Long tag (their midnight millis); blank padding cells
            // have a null tag and are ignored.
            Object tag = v.getTag();
            if (!(tag instanceof Long)) {
                return;
            }
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis((Long) tag);
            // Taps on days outside the range change nothing.
            if (isSelectable(day)) {
                mSelectedCal = day;
                // Rebinds the visible months so the old day loses its highlight and the new one
                // gains it.
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private class MonthAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMonths.size();
        }

        @Override
        public Object getItem(int position) {
            return mMonths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled month view is bound again from scratch, since bind rewrites every cell
            // for the month shown.
            MonthView view = convertView instanceof MonthView
                    ? (MonthView) convertView : new MonthView(getContext());
            view.bind(mMonths.get(position));
            return view;
        }
    }

    /** One month: its title, the weekday names and up to six weeks of days. */
    private class MonthView extends LinearLayout {
        private final TextView mTitle;
        private final LinearLayout[] mWeeks = new LinearLayout[WEEKS_SHOWN];
        private final TextView[][] mDays = new TextView[WEEKS_SHOWN][DAYS_IN_WEEK];

        MonthView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            LayoutParams fullWidth = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            mTitle = new TextView(context);
            mTitle.setGravity(Gravity.CENTER);
            mTitle.setTypeface(Typeface.DEFAULT_BOLD);
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mTitle.setTextColor(mDayTextColor);
            mTitle.setMinHeight(mDayHeight);
            addView(mTitle, fullWidth);

            LinearLayout header = new LinearLayout(context);
            // getShortWeekdays is indexed 1 (Sunday) to 7, and the formula walks round the week
            // from the locale's first day. With Monday first (2), i = 0 gives index 2 and i = 6
            // wraps to index 1, Sunday.
            String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
            int firstDay = Calendar.getInstance().getFirstDayOfWeek();
            for (int i = 0; i < DAYS_IN_WEEK; i++) {
                TextView name = new TextView(context);
                name.setGravity(Gravity.CENTER);
                name.setTextColor(mDisabledTextColor);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                name.setText(names[(firstDay - 1 + i) % DAYS_IN_WEEK + 1]);
                header.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(header, new LayoutParams(fullWidth));

            for (int w = 0; w < WEEKS_SHOWN; w++) {
                LinearLayout week = new LinearLayout(context);
                for (int d = 0; d < DAYS_IN_WEEK; d++) {
                    TextView day = new TextView(context);
                    day.setGravity(Gravity.CENTER);
                    day.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    day.setOnClickListener(mDayClickListener);
                    // Equal weights split the row into seven same-width columns, each mDayHeight
                    // tall.
                    week.addView(day, new LayoutParams(0, mDayHeight, 1));
                    mDays[w][d] = day;
                }
                mWeeks[w] = week;
                addView(week, new LayoutParams(fullWidth));
            }
        }

        void bind(Calendar month) {
            Locale locale = Locale.getDefault();
            // Lets the locale choose the order of the year and the full month name in the title.
            String pattern = DateFormat.getBestDateTimePattern(locale, "yyyyMMMM");
            mTitle.setText(new SimpleDateFormat(pattern, locale).format(month.getTime()));

            Calendar cell = (Calendar) month.clone();
            // Counts the slots before the 1st in the first row. If the 1st is a Wednesday (4) and
            // weeks start on Sunday (1), (4 - 1 + 7) % 7 = 3, so the cells start three days
            // earlier. Adding 7 keeps the value non-negative.
            int lead = (cell.get(Calendar.DAY_OF_WEEK) - cell.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK;
            cell.add(Calendar.DAY_OF_MONTH, -lead);
            int monthIndex = month.get(Calendar.MONTH);
            // The cell calendar walks 42 consecutive days, one per slot, crossing into the next
            // month as needed.
            for (int w = 0; w < WEEKS_SHOWN; w++) {
                boolean weekInMonth = false;
                for (int d = 0; d < DAYS_IN_WEEK; d++) {
                    TextView day = mDays[w][d];
                    boolean inMonth = cell.get(Calendar.MONTH) == monthIndex;
                    weekInMonth |= inMonth;
                    // Days of the neighbouring months show as blank, untagged, unclickable slots.
                    if (!inMonth) {
                        day.setText("");
                        day.setTag(null);
                        day.setClickable(false);
                        day.setBackgroundColor(0);
                    } else {
                        boolean selectable = isSelectable(cell);
                        boolean selected = sameDay(cell, mSelectedCal);
                        day.setText(String.valueOf(cell.get(Calendar.DAY_OF_MONTH)));
                        // This midnight millis value is what the click listener reads back.
                        day.setTag(cell.getTimeInMillis());
                        day.setClickable(selectable);
                        day.setEnabled(selectable);
                        day.setSelected(selected);
                        // Bold marks today. The selected day gets the selected background and text
                        // colour, and days outside the range the disabled colour.
                        day.setTypeface(sameDay(cell, mToday) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                        day.setBackgroundColor(selected ? mSelectedBgColor : 0);
                        day.setTextColor(selected ? mSelectedTextColor
                                : selectable ? mDayTextColor : mDisabledTextColor);
                    }
                    cell.add(Calendar.DAY_OF_MONTH, 1);
                }
                // A row holding no day of this month is removed, so a month takes four to six
                // rows. A 28-day month starting on the week's first day fills exactly four.
                mWeeks[w].setVisibility(weekInMonth ? View.VISIBLE : View.GONE);
            }
        }
    }
}
