/*
 * Stateless helpers, apart from the one click time shared by every debounced control that calls
 * isFastDoubleClick. getFormatDate relies on parseServerTime to read the server's time strings in
 * their several forms. updateAppTheme reaches screens through the static listener holders of six
 * screen classes, so only screens whose listener is registered at that moment change skin.
 */
package com.ralrano.utils;

import android.content.Context;
import android.util.TypedValue;

import com.gikoomlp.phone.midh.R;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.model.history.MPSHistoryPager;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.main.MPSSlideMenuFragment;
import com.ralrano.model.zhiliao.MPSZhiLiaoAdminSearchPager;
import com.ralrano.model.zhiliao.MPSZhiLiaoSearchPager;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Small helpers of the current screens: click debouncing, the friendly form of server times,
 * text checks (URL, emoji, display length), dp conversion and the skin switch.
 */
public class GKUtils {

    /** Two clicks closer together than this count as one. */
    private static final long DOUBLE_CLICK_INTERVAL_MS = 500;

    /**
     * One timestamp for the whole app: a click on any debounced control starts the interval for
     * all the others, e.g. a list tap 300 ms after a button tap is dropped.
     */
    private static long sLastClickTime;

    /** http(s) URL with a host, an optional port and anything after it, no blanks. */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^(?i)https?://[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*(:\\d{1,5})?([/?#]\\S*)?$");

    /** The forms the server writes times in; the first that parses the whole text wins. */
    private static final String[] SERVER_TIME_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
    };

    private GKUtils() {
    }

    /**
     * True when this click follows the previous one within the debounce interval; the caller then
     * ignores it. Every call counts as a click.
     */
    public static synchronized boolean isFastDoubleClick() {
        // A clock set back gives a negative delta, which counts as a new click rather than a
        // repeat.
        long now = System.currentTimeMillis();
        long delta = now - sLastClickTime;
        // The time is stored even for a dropped click, so taps 400 ms apart keep being dropped
        // after the first one.
        sLastClickTime = now;
        return delta >= 0 && delta < DOUBLE_CLICK_INTERVAL_MS;
    }

    /**
     * The server time as the lists show it: "just now", minutes or hours ago the same day,
     * "yesterday HH:mm", the date for older times. Text that is no time is returned unchanged.
     */
    public static String getFormatDate(Context context, String time) {
        Date date = parseServerTime(time);
        if (date == null) {
            // Text that cannot be parsed is shown as it is, except null or the text "null", which
            // give an empty string.
            return time == null || "null".equals(time) ? "" : time;
        }
        long diff = System.currentTimeMillis() - date.getTime();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar today = Calendar.getInstance();
        // A future time (negative diff) skips the relative forms and falls through to the
        // yesterday or date form.
        if (diff >= 0 && isSameDay(then, today)) {
            // Whole minutes, rounded down: 59 s gives the just-now form, and 61 minutes gives the
            // hours form with 61 / 60 = 1.
            long minutes = diff / (60 * 1000);
            if (minutes < 1) {
                return context.getString(R.string.utils_time_just_now);
            }
            if (minutes < 60) {
                return context.getString(R.string.utils_time_minutes_ago, (int) minutes);
            }
            return context.getString(R.string.utils_time_hours_ago, (int) (minutes / 60));
        }
        // Yesterday is judged by calendar day, so a time at 23:50 seen at 00:10 gets the yesterday
        // form although only 20 minutes have passed.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(then, yesterday)) {
            return context.getString(R.string.utils_time_yesterday,
                    new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date));
        }
        // Older and future times show the date alone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    /** True when the whole text is an http or https URL. */
    public static boolean isInvalidURL(String url) {
        // Leading and trailing blanks are ignored; null gives false.
        return url != null && URL_PATTERN.matcher(url.trim()).matches();
    }

    /** True when the text holds an emoji or another symbol outside the basic text planes. */
    public static boolean containsEmoji(String text) {
        if (text == null) {
            return false;
        }
        // Steps by code point, so a surrogate pair is tested as one symbol and not as two halves.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (isEmojiCodePoint(cp)) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /** The display length: a CJK or other non-ASCII character counts 2, an ASCII one 1. */
    public static int getStringLength(String text) {
        if (text == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            // Counts UTF-16 units, so "ab中" gives 4, and a character outside the basic plane,
            // stored as two units, also gives 4.
            length += text.charAt(i) < 0x80 ? 1 : 2;
        }
        return length;
    }

    public static float convertDpToPixel(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Applies the skin to the open screens that follow the skin: each holder's theme listener, if
     * one is registered, gets the new skin id. The id itself is stored by the caller.
     */
    public static void updateAppTheme(int skinId) {
        // Each holder's listener is cast to OnThemeChangeListener; a null listener is skipped by
        // notifyTheme.
        notifyTheme((OnThemeChangeListener) MPSMainPager.listeners.getListener(), skinId);
        notifyTheme((OnThemeChangeListener) MPSSlideMenuFragment.listeners.getListener(), skinId);
        notifyTheme((OnThemeChangeListener) MPSHistoryPager.listeners.getListener(), skinId);
        notifyTheme((OnThemeChangeListener) MPSHomeSearchPager.listeners.getListener(), skinId);
        notifyTheme((OnThemeChangeListener) MPSZhiLiaoSearchPager.listeners.getListener(), skinId);
        notifyTheme((OnThemeChangeListener) MPSZhiLiaoAdminSearchPager.listeners.getListener(), skinId);
    }

    private static void notifyTheme(OnThemeChangeListener listener, int skinId) {
        if (listener != null) {
            listener.onThemeChanged(skinId);
        }
    }

    /** The server time in any of its forms, or null. */
    static Date parseServerTime(String time) {
        if (time == null) {
            return null;
        }
        String text = time.trim();
        // Blank text and the text "null" count as no time.
        if (text.length() == 0 || "null".equals(text)) {
            return null;
        }
        // "Z" and "+08:00" offsets become "+0000" / "+0800", the form SimpleDateFormat reads.
        if (text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1) + "+0000";
        } else if (text.matches(".*T.*[+-]\\d\\d:\\d\\d$")) {
            // Drops the colon of the offset: the last three characters of "+08:00" are cut and its
            // last two put back, giving "+0800".
            text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
        }
        // Cuts longer fractions to three digits, e.g. ".123456" becomes ".123", to fit the SSS
        // field.
        text = text.replaceAll("(\\.\\d{3})\\d+", "$1");
        for (String format : SERVER_TIME_FORMATS) {
            // A new parser for each try, since SimpleDateFormat keeps state; Locale.US keeps
            // parsing independent of the device language.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Not lenient, so an out-of-range field such as month 13 fails instead of rolling
            // over.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text, position);
            // A pattern that leaves characters unread is refused, so trailing text makes that
            // pattern fail and the next one is tried.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Compares calendar days in the default time zone, not 24-hour spans.
     */
    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Tested per code point; a value from 0xD800 to 0xDFFF can only arrive as an unpaired half,
     * since codePointAt joins valid pairs.
     */
    private static boolean isEmojiCodePoint(int cp) {
        return cp >= 0x1F000                       // emoticons, pictographs, flags and beyond
                || (cp >= 0x2600 && cp <= 0x27BF)   // miscellaneous symbols, dingbats
                || (cp >= 0x2B00 && cp <= 0x2BFF)   // arrows and stars
                || (cp >= 0xFE00 && cp <= 0xFE0F)   // variation selectors
                || cp == 0x200D                     // zero-width joiner of emoji sequences
                || cp == 0x20E3                     // combining keycap
                || (cp >= 0xD800 && cp <= 0xDFFF);  // a lone surrogate half
    }
}
