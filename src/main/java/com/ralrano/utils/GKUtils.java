/*
 * Mostly stateless UI helpers. The exception is the double-click guard, which keeps the time of
 * the last accepted click in one static field shared by every caller in the process. A click on
 * one screen can therefore make a click on another screen within 500 ms count as a double click.
 * tada only assembles a nineoldandroids animator for a view; starting, repeating and cancelling it
 * are left to the caller.
 */
package com.ralrano.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;

import com.nineoldandroids.animation.Keyframe;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ralrano.core.R;

/**
 * Small UI helpers: double-click guard, server date formatting, URL check, dp conversion and the
 * "tada" attention animation.
 */
public class GKUtils {

    // 两次点击的最小间隔(毫秒)
    private static final long DOUBLE_CLICK_INTERVAL = 500;
    /**
     * Zero until the first accepted click; isFastDoubleClick treats 0 as having no previous click.
     */
    private static long sLastClickTime;

    // 服务端时间以 yyyy-MM-dd 开头, 例如 "2016-05-12 10:20:30"
    private static final Pattern SERVER_DATE = Pattern.compile("^\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})");

    private GKUtils() {
    }

    /**
     * True when called again within DOUBLE_CLICK_INTERVAL of the previous accepted click; callers
     * ignore the click then. A rejected click does not restart the interval. A second check of the
     * same click (no time passed) is not a double click.
     */
    public static synchronized boolean isFastDoubleClick() {
        // elapsedRealtime is not affected by wall-clock changes, so the user changing the time
        // cannot break the interval.
        long now = SystemClock.elapsedRealtime();
        // A clock that went back (a restart of elapsed time) never counts as a double click.
        if (sLastClickTime != 0 && now > sLastClickTime && now - sLastClickTime < DOUBLE_CLICK_INTERVAL) {
            return true;
        }
        // Only accepted clicks update the reference, so a steady burst of taps lets one through
        // about every 500 ms.
        sLastClickTime = now;
        return false;
    }

    /**
     * Date part of a server time as "yyyy-MM-dd". Empty input gives ""; text that does not start
     * with a date gives the "invalid date" text.
     */
    public static String getFormatDate(Context context, String serverTime) {
        // The literal "null" is how a JSON null arrives through optString, so it is treated as
        // empty, like blank text.
        if (serverTime == null || serverTime.trim().length() == 0 || "null".equals(serverTime)) {
            return "";
        }
        Matcher matcher = SERVER_DATE.matcher(serverTime);
        // find with the ^ anchor only accepts a date at the start, after optional whitespace.
        // "12/05/2016" or "at 2016-05-12" therefore gives the invalid-date text.
        if (!matcher.find()) {
            return context.getString(R.string.invalid_date);
        }
        // Parsing cannot fail, because the groups are 4 digits and 1 or 2 digits. Re-formatting
        // pads them, so "2016-5-2 08:00" gives "2016-05-02".
        int year = Integer.parseInt(matcher.group(1));
        int month = Integer.parseInt(matcher.group(2));
        int day = Integer.parseInt(matcher.group(3));
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * Despite the name, true when the text is a usable web address (scheme optional), which is
     * what the callers enable their buttons on.
     */
    public static boolean isInvalidURL(String url) {
        if (url == null) {
            return false;
        }
        // Outer spaces are trimmed first, and any space left inside rejects the text. matches()
        // then requires the whole remaining text to be one address, not just contain one.
        String text = url.trim();
        if (text.length() == 0 || text.contains(" ")) {
            return false;
        }
        return Patterns.WEB_URL.matcher(text).matches();
    }

    public static float convertDpToPixel(Context context, float dp) {
        // Unlike GeneralTools.dip2px this keeps the unrounded float, e.g. 1.5 for 1dp at density
        // 1.5.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Shrinks the view a little, then swings it left and right while enlarged and settles back.
     * shakeFactor scales the swing angle. Not started here; the caller sets repeats and starts it.
     */
    public static ObjectAnimator tada(View view, float shakeFactor) {
        // shakeFactor 1 gives a 3 degree swing; 0 keeps the scale pulse with no rotation.
        float angle = 3f * shakeFactor;

        // Fractions are of the 1000 ms duration. The view shrinks to 90% by 100 ms, holds until
        // 200 ms, grows to 110% by 300 ms, holds until 900 ms and is back at normal size at 1000
        // ms. scaleY repeats this so the view scales evenly.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe("scaleX",
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(.1f, .9f),
                Keyframe.ofFloat(.2f, .9f),
                Keyframe.ofFloat(.3f, 1.1f),
                Keyframe.ofFloat(.9f, 1.1f),
                Keyframe.ofFloat(1f, 1f));
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe("scaleY",
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(.1f, .9f),
                Keyframe.ofFloat(.2f, .9f),
                Keyframe.ofFloat(.3f, 1.1f),
                Keyframe.ofFloat(.9f, 1.1f),
                Keyframe.ofFloat(1f, 1f));

        // 放大期间左右交替摆动
        Keyframe[] swing = new Keyframe[11];
        swing[0] = Keyframe.ofFloat(0f, 0f);
        swing[1] = Keyframe.ofFloat(.1f, -angle);
        swing[2] = Keyframe.ofFloat(.2f, -angle);
        // From .3 to .9, odd tenths get +angle and even tenths -angle. With angle 3 the rotation
        // steps through -3, -3, 3, -3, 3, -3, 3, -3, 3 and then returns to 0.
        for (int i = 3; i <= 9; i++) {
            swing[i] = Keyframe.ofFloat(i / 10f, (i % 2 == 1) ? angle : -angle);
        }
        swing[10] = Keyframe.ofFloat(1f, 0f);
        PropertyValuesHolder rotation = PropertyValuesHolder.ofKeyframe("rotation", swing);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY, rotation);
        // The duration is only set here, and the caller can still change it before starting.
        animator.setDuration(1000);
        return animator;
    }
}
