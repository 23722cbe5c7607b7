/*
 * Fills a ListView with one row per month and lets the user pick a single day in them. init turns
 * both bounds to midnight, makes the upper bound exclusive and builds mMonths, the first day of
 * each month from the first to the last pickable day. MonthAdapter builds each row once with
 * createMonthView (a title, a weekday header and 6 × 7 day cells) and refills it for each month
 * with bindMonth. Each day cell carries its midnight time as its tag, which the shared click
 * listener reads before storing mSelectedCal and refreshing the rows. mMinCal, mMaxCal,
 * mSelectedCal and mMonths are read by the adapter, the click listener and the FluentInitializer.
 * Until init runs, mMonths is empty and no rows are shown.
 */
package ralrano.core.component.datepicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ralrano.core.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A vertical list of month grids in which the user picks one day. Set it up with
 * {@code init(minDate, maxDate).withSelectedDate(date)}: days from minDate (inclusive) to maxDate
 * (exclusive) can be picked, the others are shown greyed out. After a tap the picked day is
 * returned by {@link #getSelectedDate()}.
 */
public class CalendarPickerView extends ListView {

    /**
     * Default colours for when the XML sets no value; the selected and pressed backgrounds are
     * used only when no dayBackground resource is given.
     */
    private static final int DEFAULT_BACKGROUND = Color.WHITE;
    private static final int DEFAULT_DIVIDER_COLOR = 0xFFDDDDDD;
    private static final int DEFAULT_TITLE_TEXT_COLOR = 0xFF333333;
    private static final int DEFAULT_HEADER_TEXT_COLOR = 0xFF888888;
    private static final int DEFAULT_DAY_TEXT_COLOR = 0xFF333333;
    private static final int DEFAULT_DAY_DISABLED_TEXT_COLOR = 0xFFBBBBBB;
    private static final int DEFAULT_DAY_SELECTED_BG = 0xFF3D9DE2;
    private static final int DEFAULT_DAY_PRESSED_BG = 0xFFD9ECFA;

    /**
     * Six rows of seven cells cover any month: a 31-day month whose 1st is in the last column
     * needs 6 + 31 = 37 cells, more than five rows hold.
     */
    private static final int DAYS_PER_WEEK = 7;
    private static final int MAX_WEEKS = 6;

    /** First day (00:00) of every month shown, in order. */
    private final List<Calendar> mMonths = new ArrayList<Calendar>();
    private final MonthAdapter mAdapter = new MonthAdapter();
    /**
     * Fixed at construction and used for every Calendar and both date formats, so the first day of
     * the week and the month and weekday names follow it.
     */
    private final Locale mLocale;
    private final DateFormat mMonthNameFormat;
    private final DateFormat mWeekdayNameFormat;

    /** First selectable day, 00:00. */
    private final Calendar mMinCal;
    /** First day that can no longer be selected, 00:00. */
    private final Calendar mMaxCal;
    /**
     * Set to midnight once in the constructor; bindMonth only uses it to show that day in bold.
     */
    private final Calendar mToday;
    /**
     * Null until a day is picked; each call to init sets it back to null.
     */
    private Calendar mSelectedCal;

    private int mDividerColor;
    private int mDayBackgroundResId;
    private ColorStateList mDayTextColor;
    private int mTitleTextColor;
    private int mHeaderTextColor;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLocale = Locale.getDefault();
        mMonthNameFormat = new SimpleDateFormat("MMMM yyyy", mLocale);
        mWeekdayNameFormat = new SimpleDateFormat("EEE", mLocale);
        mMinCal = Calendar.getInstance(mLocale);
        mMaxCal = Calendar.getInstance(mLocale);
        mToday = Calendar.getInstance(mLocale);
        setMidnight(mToday);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarPickerView);
        // android:background itself is applied by View; only the default is set here.
        boolean hasBackground = a.hasValue(R.styleable.CalendarPickerView_android_background);
        mDividerColor = a.getColor(R.styleable.CalendarPickerView_dividerColor, DEFAULT_DIVIDER_COLOR);
        // 0 means the attribute is missing; createMonthView then gives each cell its own drawable
        // from createDefaultDayBackground.
        mDayBackgroundResId = a.getResourceId(R.styleable.CalendarPickerView_dayBackground, 0);
        mDayTextColor = a.getColorStateList(R.styleable.CalendarPickerView_dayTextColor);
        mTitleTextColor = a.getColor(R.styleable.CalendarPickerView_titleTextColor, DEFAULT_TITLE_TEXT_COLOR);
        mHeaderTextColor = a.getColor(R.styleable.CalendarPickerView_headerTextColor, DEFAULT_HEADER_TEXT_COLOR);
        a.recycle();

        if (!hasBackground) {
            setBackgroundColor(DEFAULT_BACKGROUND);
        }
        // A ColorStateList uses the first entry that matches, so a selected cell is white, a
        // disabled one light grey, and any other cell the default text colour.
        if (mDayTextColor == null) {
            mDayTextColor = new ColorStateList(
                    new int[][] {
                            new int[] {android.R.attr.state_selected},
                            new int[] {-android.R.attr.state_enabled},
                            new int[] {}
                    },
                    new int[] {Color.WHITE, DEFAULT_DAY_DISABLED_TEXT_COLOR, DEFAULT_DAY_TEXT_COLOR});
        }
        setDivider(new ColorDrawable(mDividerColor));
        setDividerHeight(1);
        setVerticalScrollBarEnabled(false);
        setAdapter(mAdapter);
    }

    /**
     * Shows the months from minDate to maxDate. Days from minDate (inclusive) to maxDate
     * (exclusive) can be picked; any earlier selection is cleared.
     *
     * @return an initializer to select the first date with
     */
    public FluentInitializer init(Date minDate, Date maxDate) {
        if (minDate == null || maxDate == null) {
            throw new IllegalArgumentException("minDate and maxDate must be non-null.");
        }
        // Equal instants are rejected here, but two times on the same day pass; for example 09:00
        // and 17:00 both become 00:00 below.
        if (!minDate.before(maxDate)) {
            throw new IllegalArgumentException("minDate must be before maxDate. minDate: " + minDate
                    + ", maxDate: " + maxDate);
        }
        mMinCal.setTime(minDate);
        setMidnight(mMinCal);
        mMaxCal.setTime(maxDate);
        setMidnight(mMaxCal);
        if (!mMaxCal.after(mMinCal)) {
            // Both dates fall on the same day: that day stays selectable.
            mMaxCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // An earlier selection may be outside the new range, so it is dropped.
        mSelectedCal = null;

        // One month per row, from the month of the first to the month of the last selectable day.
        mMonths.clear();
        // The last pickable day is the day before the exclusive bound; with minDate 15 Jan and
        // maxDate 1 Mar it is the last day of February, so only January and February rows are
        // made.
        Calendar lastDay = (Calendar) mMaxCal.clone();
        lastDay.add(Calendar.DAY_OF_MONTH, -1);
        Calendar month = (Calendar) mMinCal.clone();
        // The clone keeps mMinCal's midnight time, so every stored month starts at 00:00 on its
        // 1st.
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Compares by year first, then by month, so ranges that cross a year end work: December is
        // followed by January of the next year.
        while (month.get(Calendar.YEAR) < lastDay.get(Calendar.YEAR)
                || (month.get(Calendar.YEAR) == lastDay.get(Calendar.YEAR)
                && month.get(Calendar.MONTH) <= lastDay.get(Calendar.MONTH))) {
            mMonths.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        Logr.d("init: %d months from %s to %s", mMonths.size(), minDate, maxDate);
        // The ListView asks the adapter again for its count and rows, so the new months show up.
        mAdapter.notifyDataSetChanged();
        return new FluentInitializer();
    }

    /** Returned by {@link #init(Date, Date)}. */
    public class FluentInitializer {

        /**
         * Selects the given day and scrolls to its month.
         *
         * @throws IllegalArgumentException if the day cannot be picked
         */
        public FluentInitializer withSelectedDate(Date selectedDate) {
            if (selectedDate == null) {
                throw new IllegalArgumentException("selectedDate must be non-null.");
            }
            Calendar cal = Calendar.getInstance(mLocale);
            cal.setTime(selectedDate);
            setMidnight(cal);
            // Only the date counts after setMidnight, so any time on minDate's day is accepted and
            // any time on the exclusive bound's day is rejected.
            if (!isSelectable(cal)) {
                throw new IllegalArgumentException("selectedDate must be between minDate and maxDate. "
                        + "selectedDate: " + selectedDate);
            }
            mSelectedCal = cal;
            mAdapter.notifyDataSetChanged();
            // The day passed isSelectable, so its month is one of mMonths and this search finds a
            // row.
            scrollToSelectedMonth();
            return this;
        }
    }

    /** The picked day at 00:00, or null if none is picked. */
    public Date getSelectedDate() {
        // Calendar.getTime returns a new Date each time, so callers cannot change the stored
        // selection through it.
        return mSelectedCal == null ? null : mSelectedCal.getTime();
    }

    /**
     * Call when the view is shown in a dialog: fixes the view's size to the measured one, so the
     * dialog does not change size while months scroll by, and then scrolls to the picked day.
     */
    public void fixDialogDimens() {
        Logr.d("Fixing dimensions to h = %d / w = %d", getMeasuredHeight(), getMeasuredWidth());
        ViewGroup.LayoutParams params = getLayoutParams();
        // With no layout params (the view is not yet in a layout) the size is left unchanged, but
        // the scroll below is still posted.
        if (params != null) {
            params.height = getMeasuredHeight();
            params.width = getMeasuredWidth();
            setLayoutParams(params);
        }
        // Runs after the new size has been applied.
        post(new Runnable() {
            @Override
            public void run() {
                Logr.d("Dimens are fixed: now scroll to the selected date");
                scrollToSelectedMonth();
            }
        });
    }

    /**
     * Searches mMonths for the row with the selected day's year and month and jumps to it; if
     * there is no selection or no such row, the position stays the same.
     */
    private void scrollToSelectedMonth() {
        if (mSelectedCal == null) {
            return;
        }
        for (int i = 0; i < mMonths.size(); i++) {
            Calendar month = mMonths.get(i);
            if (month.get(Calendar.YEAR) == mSelectedCal.get(Calendar.YEAR)
                    && month.get(Calendar.MONTH) == mSelectedCal.get(Calendar.MONTH)) {
                setSelection(i);
                return;
            }
        }
    }

    private boolean isSelectable(Calendar day) {
        // A half-open range: with mMinCal 15 Jan and mMaxCal 1 Mar, 15 Jan and 28 Feb are pickable
        // but 1 Mar is not.
        return !day.before(mMinCal) && day.before(mMaxCal);
    }

    /**
     * Year plus day of year identify the date. The null checks let bindMonth pass mSelectedCal
     * before any day is picked; the result is then false.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a != null && b != null
                && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Only the time-of-day fields are cleared, so before/after comparisons of two such calendars
     * compare whole days.
     */
    private static void setMidnight(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The cast drops the fraction of the pixel value.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** A tapped day cell carries its day (millis at 00:00) as tag. */
    private final OnClickListener mDayClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Empty cells have a null tag, so a click on one is ignored here.
            Object tag = v.getTag();
            if (!(tag instanceof Long)) {
                return;
            }
            Calendar cal = Calendar.getInstance(mLocale);
            cal.setTimeInMillis((Long) tag);
            // Days outside the range are not clickable after bindMonth, and this check keeps the
            // range rule inside the listener as well.
            if (isSelectable(cal)) {
                Logr.d("Day clicked: %s", cal.getTime());
                mSelectedCal = cal;
                // Refilling the visible rows clears the selected state on the old cell and sets it
                // on the new one.
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /** One row per month; the row is a title, the weekday names and up to six weeks of days. */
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
        public boolean isEnabled(int position) {
            // Only the day cells react to taps, not the whole month row.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MonthHolder holder;
            // A new row stores its holder as its tag (see createMonthView), so a reused row gets
            // its holder back and only needs bindMonth.
            if (convertView == null) {
                holder = new MonthHolder();
                convertView = createMonthView(holder);
            } else {
                holder = (MonthHolder) convertView.getTag();
            }
            bindMonth(holder, mMonths.get(position));
            return convertView;
        }
    }

    private static class MonthHolder {
        TextView title;
        LinearLayout[] weeks = new LinearLayout[MAX_WEEKS];
        /**
         * Cells are in row order: row w, column d is at index w * 7 + d, the index bindMonth turns
         * into a day number.
         */
        TextView[] days = new TextView[MAX_WEEKS * DAYS_PER_WEEK];
    }

    private View createMonthView(MonthHolder holder) {
        Context context = getContext();
        // Depends on the locale, e.g. Sunday (1) or Monday (2); bindMonth reads the same value, so
        // the header and the day columns match.
        int firstDayOfWeek = Calendar.getInstance(mLocale).getFirstDayOfWeek();

        LinearLayout monthView = new LinearLayout(context);
        monthView.setOrientation(LinearLayout.VERTICAL);
        monthView.setPadding(dp(8), dp(8), dp(8), dp(8));

        holder.title = new TextView(context);
        holder.title.setGravity(Gravity.CENTER);
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        holder.title.setTextColor(mTitleTextColor);
        holder.title.setPadding(0, 0, 0, dp(8));
        monthView.addView(holder.title, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setPadding(0, 0, 0, dp(4));
        Calendar weekday = Calendar.getInstance(mLocale);
        for (int i = 0; i < DAYS_PER_WEEK; i++) {
            // Turns column i into a DAY_OF_WEEK value from 1 to 7: with Monday (2) first, i = 0
            // gives (1 + 0) % 7 + 1 = 2 and i = 6 gives (1 + 6) % 7 + 1 = 1, Sunday.
            weekday.set(Calendar.DAY_OF_WEEK, (firstDayOfWeek - 1 + i) % DAYS_PER_WEEK + 1);
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            name.setTextColor(mHeaderTextColor);
            name.setText(mWeekdayNameFormat.format(weekday.getTime()));
            header.addView(name, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        monthView.addView(header, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int w = 0; w < MAX_WEEKS; w++) {
            LinearLayout week = new LinearLayout(context);
            week.setOrientation(LinearLayout.HORIZONTAL);
            for (int d = 0; d < DAYS_PER_WEEK; d++) {
                TextView day = new TextView(context);
                day.setGravity(Gravity.CENTER);
                day.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                day.setTextColor(mDayTextColor);
                // The default background is built again for every cell, so each cell has its own
                // StateListDrawable.
                if (mDayBackgroundResId != 0) {
                    day.setBackgroundResource(mDayBackgroundResId);
                } else {
                    day.setBackgroundDrawable(createDefaultDayBackground());
                }
                day.setOnClickListener(mDayClickListener);
                // Width 0 with weight 1 splits the row's width equally over the seven cells; the
                // height is a fixed 40 dp.
                week.addView(day, new LinearLayout.LayoutParams(0, dp(40), 1));
                holder.days[w * DAYS_PER_WEEK + d] = day;
            }
            holder.weeks[w] = week;
            monthView.addView(week, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        monthView.setTag(holder);
        return monthView;
    }

    private Drawable createDefaultDayBackground() {
        StateListDrawable background = new StateListDrawable();
        // The first matching state wins: selected comes before pressed, pressed counts only on
        // enabled cells, and the empty state set is the transparent fallback.
        background.addState(new int[] {android.R.attr.state_selected},
                new ColorDrawable(DEFAULT_DAY_SELECTED_BG));
        background.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled},
                new ColorDrawable(DEFAULT_DAY_PRESSED_BG));
        background.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        return background;
    }

    private void bindMonth(MonthHolder holder, Calendar month) {
        holder.title.setText(mMonthNameFormat.format(month.getTime()));

        int firstDayOfWeek = Calendar.getInstance(mLocale).getFirstDayOfWeek();
        // The number of empty cells before the 1st. If the 1st is a Wednesday (4) and Sunday (1)
        // starts the week, (4 − 1 + 7) % 7 = 3. If the 1st is a Sunday (1) and Monday (2) starts
        // the week, adding 7 keeps the result positive: (1 − 2 + 7) % 7 = 6.
        int offset = (month.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + DAYS_PER_WEEK) % DAYS_PER_WEEK;
        // 28 to 31 days, taking leap years into account.
        int daysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A clone, so the calendar in mMonths keeps its 1st while the day is changed below.
        Calendar day = (Calendar) month.clone();

        for (int i = 0; i < holder.days.length; i++) {
            TextView cell = holder.days[i];
            // With offset 3, cell 3 shows the 1st and cells 0 to 2 are empty.
            int dayOfMonth = i - offset + 1;
            if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                // Cells before the 1st and after the last day stay empty.
                cell.setText("");
                cell.setTag(null);
                cell.setSelected(false);
                cell.setEnabled(false);
                cell.setClickable(false);
                // INVISIBLE keeps the cell's space, so the other days stay in their weekday
                // columns.
                cell.setVisibility(View.INVISIBLE);
                continue;
            }
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            boolean selectable = isSelectable(day);
            cell.setVisibility(View.VISIBLE);
            cell.setText(String.valueOf(dayOfMonth));
            // The day's midnight time, which the click listener turns back into a Calendar.
            cell.setTag(day.getTimeInMillis());
            cell.setEnabled(selectable);
            cell.setClickable(selectable);
            // The selected state sets both the text colour and the background through their state
            // lists.
            cell.setSelected(sameDay(day, mSelectedCal));
            cell.setTypeface(null, sameDay(day, mToday) ? Typeface.BOLD : Typeface.NORMAL);
        }
        // A week row with no day of this month (the sixth, mostly) is left out.
        for (int w = 0; w < MAX_WEEKS; w++) {
            // Row w starts at day number w * 7 − offset + 1. For a 28-day month with offset 0, row
            // 4 would start at day 29, so rows 4 and 5 are hidden.
            boolean used = w * DAYS_PER_WEEK - offset + 1 <= daysInMonth;
            holder.weeks[w].setVisibility(used ? View.VISIBLE : View.GONE);
        }
    }
}
