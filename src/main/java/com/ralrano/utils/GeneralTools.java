/*
 * Helpers used across screens, grouped by the section markers. They cover string checks and
 * formatting, toasts, network state, JSON reading, device metrics, video decrypt flags,
 * server-time texts, avatars, picture capture and crop intents, and the exam question parser. The
 * persistent state they touch is a SharedPreferences file of decrypt flags keyed by video path,
 * plus the push switch read through Preferences. Server times go through parseServerTime, which
 * accepts a full timestamp or a bare date and turns anything else into null; the task-list texts
 * build on it. The picture helpers start activities for a result, so the picture arrives later in
 * the calling activity's onActivityResult.
 */
package com.ralrano.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralrano.app.MPSApplication;

import cn.jpush.android.api.JPushInterface;
import ralrano.core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's general helpers: empty checks, toasts, network state, screen metrics, JSON parsing,
 * pictures (camera, gallery, crop, save), avatars, task time texts and the exam question parser.
 */
public class GeneralTools {

    private static final String TAG = "GeneralTools";

    // 视频解密状态, 按文件路径保存; 不放在用户信息文件里, 退出登录不会清掉
    private static final String DECRYPT_PREF_NAME = "video_decrypt.pref";

    // 服务端时间格式, 例如 "2016-05-12 23:59:59"
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";

    // 文本中的网址: http(s):// 或 www. 开头; 引号或等号后的(已在标签属性中)不算
    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?<![\"'=])(?:https?://|www\\.)[A-Za-z0-9\\-._~:/?#@!$&*+,;=%]+",
            Pattern.CASE_INSENSITIVE);

    /**
     * The number must be exactly eleven digits, starting with 1 and then a digit from 3 to 9. A
     * leading country code, spaces or dashes make it fail.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    // 默认头像背景色, 按名字选取
    private static final int[] HEADER_COLORS = {
            0xff1ca7c6, 0xff147fa5, 0xfff42a43, 0xff85a0b3, 0xff4caf50, 0xffff9800 };

    // 系统裁剪图片的默认边长(px)
    private static final int CROP_SIZE = 300;

    /**
     * Millisecond units for the expiry texts; the L suffix keeps the products in long arithmetic.
     */
    private static final long MINUTE_MILLIS = 60 * 1000L;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    private GeneralTools() {
    }

    // ------------------------------------------------------------------
    // 字符串

    /**
     * True for null or "". Callers check the text "null" themselves where a JSON null may come in.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * A call with no arguments returns false, since no text is empty.
     */
    public static boolean isAnyEmpty(String... texts) {
        for (String text : texts) {
            if (isEmpty(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A server value for display: null and the text "null" (a JSON null read by optString) give "".
     */
    public static String formatReturnValue(String value) {
        if (value == null || "null".equals(value)) {
            return "";
        }
        return value;
    }

    /**
     * Debug print ("打值") of a value to the log.
     */
    public static void dazhi(String msg) {
        // String.valueOf turns a null message into the text "null" instead of failing in the log
        // call.
        Log.d(TAG, String.valueOf(msg));
    }

    /**
     * Two digits, zero-padded: 5 gives "05", 12 gives "12".
     */
    public static String intTo2String(int value) {
        // Longer values are not cut and negatives keep their sign: 123 gives "123" and -5 gives
        // "-5".
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Full-width characters to half-width (DBC): the ideographic space becomes a space and
     * full-width ASCII forms such as "ＡＢ１，" become "AB1,". Mixed-width text then wraps evenly
     * in a TextView.
     */
    public static String ToDBC(String input) {
        if (input == null) {
            return "";
        }
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] > '\uFF00' && chars[i] < '\uFF5F') {
                chars[i] = (char) (chars[i] - 0xFEE0);
            }
        }
        return new String(chars);
    }

    public static boolean checkPhoneNumber(String phone) {
        return phone != null && PHONE_PATTERN.matcher(phone).matches();
    }

    public static boolean isEmailFormat(String email) {
        // The text is trimmed only for the check, so surrounding spaces are accepted while the
        // caller's string still contains them.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Size for display with two decimals: 512 gives "512B", 1536 gives "1.50KB", then MB and GB.
     */
    public static String getFormatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Thresholds are powers of 1024. For example 1023 gives "1023B" and 1048576 gives
        // "1.00MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * The web addresses in a text, in order of appearance (a repeated address is listed again).
     * Addresses already inside a tag attribute (after a quote or '=') are skipped; trailing
     * sentence punctuation is not part of an address.
     */
    public static ArrayList<String> getCompleteUrl(String text) {
        ArrayList<String> urls = new ArrayList<String>();
        if (isEmpty(text)) {
            return urls;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        // Each find resumes after the previous match, so an address is never matched twice in
        // overlapping form.
        while (matcher.find()) {
            String url = matcher.group();
            // Punctuation is stripped repeatedly from the end, so an address followed by "?!"
            // loses both characters. Punctuation inside the address is kept.
            while (url.length() > 0 && ".,;:!?".indexOf(url.charAt(url.length() - 1)) >= 0) {
                url = url.substring(0, url.length() - 1);
            }
            if (url.length() > 0) {
                urls.add(url);
            }
        }
        return urls;
    }

    // ------------------------------------------------------------------
    // 提示

    public static void showToast(Context context, int resId) {
        // A null context turns these toasts into no-ops instead of a crash.
        if (context == null) {
            return;
        }
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A short toast placed by gravity, e.g. Gravity.CENTER.
     */
    public static void showToast(Context context, int resId, int gravity) {
        if (context == null) {
            return;
        }
        Toast toast = Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT);
        // Zero offsets put the toast exactly where the gravity places it.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    // ------------------------------------------------------------------
    // 网络

    /**
     * True while the device has a connected network of any kind.
     */
    public static boolean isNetworkConnected() {
        // Uses the application instance, so callers need no Context, as long as the application
        // exists.
        ConnectivityManager cm = (ConnectivityManager) MPSApplication.instance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // With no active network getActiveNetworkInfo gives null, which yields false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True while the active connection is Wi-Fi; downloads over mobile data ask first.
     */
    public static boolean isWifiNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only TYPE_WIFI counts; mobile and any other connection type give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Parses JSON text into an object of the given class with Gson. Malformed text throws
     * JsonSyntaxException.
     */
    public static <T> T convertJsonToObject(String json, Class<T> clazz) {
        // A new Gson on every call. Gson returns null for null input.
        return new Gson().fromJson(json, clazz);
    }

    /**
     * The objects of a paged list reply, taken from the array under key ("results" when key is
     * null). A missing array gives an empty list.
     */
    public static ArrayList<JSONObject> getResponseList(JSONObject response, String key) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        if (response == null) {
            return list;
        }
        // A missing key and a value that is not an array both give an empty list. Elements that
        // are not objects are skipped, so the list can be shorter than the array.
        JSONArray array = response.optJSONArray(key == null ? "results" : key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * A member's display name: the real name, or the account name when the real name is empty.
     */
    public static String getMemberName(JSONObject member) {
        // optString gives "" for a missing key and "null" for a JSON null, and both are treated as
        // absent. member itself must not be null.
        String name = formatReturnValue(member.optString("real_name"));
        if (isEmpty(name)) {
            name = formatReturnValue(member.optString("account_name"));
        }
        return name;
    }

    // ------------------------------------------------------------------
    // 设备与应用

    public static int dip2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 3dp at density 1.5 gives 4.5 + 0.5 =
        // 5px.
        return (int) (dp * scale + 0.5f);
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Height of the system status bar in px, 0 if the platform does not say.
     */
    public static int getStatusBarHeight(Activity activity) {
        // Looks up the framework's own dimen resource by name. When the resource is absent
        // getIdentifier returns 0, which gives 0 here.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * True when the app runs in Chinese.
     */
    public static boolean isZh(Context context) {
        // Only the language is compared, so both mainland and Taiwan Chinese locales count.
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /**
     * The installed version name, e.g. "4.9.7"; "" if the package cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            // Flag 0 asks for basic package info only, which already includes versionName.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Notes the installed version at main-screen start. The upgrade check itself is Bugly's
     * Beta.checkUpgrade, which MPSMainPager calls right after this.
     */
    public static void checkAPKVersion(Activity activity) {
        // Only logs through dazhi; nothing is read or changed beyond the version name.
        dazhi("apk version ---" + getVersion(activity));
    }

    /**
     * Applies the user's push switch (Pref "can_push", on by default) to the push service that
     * MPSApplication started.
     */
    public static void initPush(Context context) {
        // Run to bring the push service in line with the stored switch. Because the default is
        // true, a user who never touched the switch keeps receiving pushes.
        if (Preferences.getBoolean("can_push", true)) {
            JPushInterface.resumePush(context.getApplicationContext());
        } else {
            JPushInterface.stopPush(context.getApplicationContext());
        }
    }

    // ------------------------------------------------------------------
    // 视频加密状态

    /**
     * Records whether the video file at path is currently decrypted (playable) or encrypted.
     */
    public static void setDecryptedStatus(Context context, String path, boolean decrypted) {
        // commit writes synchronously, so the flag is stored before this returns. The full path is
        // the key, so the same file under another path has no flag.
        getDecryptPreferences(context).edit().putBoolean(path, decrypted).commit();
    }

    /**
     * False for a file never recorded: downloaded videos are encrypted.
     */
    public static boolean hasDecrypted(Context context, String path) {
        // Default false: a path never recorded counts as encrypted.
        return getDecryptPreferences(context).getBoolean(path, false);
    }

    private static SharedPreferences getDecryptPreferences(Context context) {
        // A preferences file separate from the user data. It is opened through the application
        // context, so any Context passed in reaches the same file.
        return context.getApplicationContext().getSharedPreferences(DECRYPT_PREF_NAME, Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------
    // 时间

    /**
     * A server time ("yyyy-MM-dd HH:mm:ss", or just the date) in milliseconds; 0 if it cannot be
     * read.
     */
    public static long convertStr2Millis(String time) {
        // Unreadable input gives 0, the epoch, instead of an exception.
        Date date = parseServerTime(time);
        return date == null ? 0 : date.getTime();
    }

    /**
     * Time left before a task expires, for the task list: expired; within 1 hour; "N hours"
     * under a day; "N days" up to 3 days; more than 3 days. An empty or unreadable time (no
     * deadline) gives null.
     */
    public static String getExpiredLeftTime(Context context, String expiredTime) {
        Date expired = parseServerTime(expiredTime);
        if (expired == null) {
            return null;
        }
        // Zero or negative means the deadline has passed.
        long left = expired.getTime() - System.currentTimeMillis();
        if (left <= 0) {
            return context.getString(R.string.has_expire);
        } else if (left < HOUR_MILLIS) {
            return context.getString(R.string.inner_1hour_expire);
        } else if (left < DAY_MILLIS) {
            // Whole hours, truncated: 3 h 59 min left shows 3 hours.
            return context.getString(R.string.outter_1hour_expire1) + (left / HOUR_MILLIS)
                    + context.getString(R.string.outter_1hour_expire2);
        } else if (left <= 3 * DAY_MILLIS) {
            // 不足一天按一天算, 例如 1 天 5 小时显示 2 天
            long days = (left + DAY_MILLIS - 1) / DAY_MILLIS;
            // Because of the rounding up, exactly 24 hours shows 1 day and exactly 72 hours shows
            // 3 days. 72 hours plus 1 ms already falls to the over-3-days text.
            return context.getString(R.string.days_expire) + days + context.getString(R.string.days_expire2);
        }
        return context.getString(R.string.over_3days_expire);
    }

    /**
     * When a task was published, for the task list: "today" for the current day, otherwise the
     * date as yyyy-MM-dd, after the "published" label. An empty or unreadable time gives null.
     */
    public static String getPublishedTime(Context context, String publishedTime) {
        Date published = parseServerTime(publishedTime);
        if (published == null) {
            return null;
        }
        // The parse and both calendars use the device's default time zone, so "today" means the
        // local calendar day.
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(published);
        String day;
        // Year and day-of-year together identify one calendar day; DAY_OF_YEAR alone would match
        // the same date in different years.
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            day = context.getString(R.string.today);
        } else {
            // A fresh formatter on each call, because SimpleDateFormat is not thread-safe and
            // these helpers are static.
            day = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(published);
        }
        return context.getString(R.string.task_published) + " " + day;
    }

    private static Date parseServerTime(String time) {
        if (isEmpty(time) || "null".equals(time)) {
            return null;
        }
        // Trimmed so that whitespace around the value does not break parsing.
        String text = time.trim();
        try {
            // parse reads from the start and ignores trailing text, so "2016-05-12 10:20:30.5"
            // still parses. A bare date fails this pattern and falls to the date-only one, giving
            // local midnight of that day.
            return new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(text);
            } catch (ParseException e2) {
                return null;
            }
        }
    }

    // ------------------------------------------------------------------
    // 头像

    /**
     * The text avatar shown when a user has no picture: the first character of the name (upper
     * case) on a colored background picked from the name, round when oval is true, otherwise a
     * rounded square.
     */
    public static void showDefaultHeader(TextView view, String name, boolean oval) {
        String letter = "";
        // An empty or "null" name keeps the first color and an empty letter.
        int color = HEADER_COLORS[0];
        if (!isEmpty(name) && !"null".equals(name)) {
            // Upper-casing uses the default locale, so "a" shows as "A"; Chinese characters are
            // unchanged.
            letter = name.substring(0, 1).toUpperCase(Locale.getDefault());
            // Masking with 0x7fffffff makes the hash non-negative even for Integer.MIN_VALUE,
            // where Math.abs would stay negative. The same name therefore always gets the same one
            // of the six colors.
            color = HEADER_COLORS[(name.hashCode() & 0x7fffffff) % HEADER_COLORS.length];
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        if (oval) {
            background.setShape(GradientDrawable.OVAL);
        } else {
            background.setShape(GradientDrawable.RECTANGLE);
            // A 4dp corner radius, converted to pixels for this screen.
            background.setCornerRadius(dip2px(view.getContext(), 4));
        }
        view.setBackgroundDrawable(background);
        view.setTextColor(Color.WHITE);
        view.setText(letter);
    }

    /**
     * Member avatar: with a picture URL the picture is loaded and the letter hidden; without one
     * the image is cleared and the letter (set by the caller) shows over its background.
     */
    public static void setUserHeader(String url, ImageView headView, TextView letterView) {
        if (isEmpty(url) || "null".equals(url)) {
            // Clearing the image keeps a reused view from still showing a previous picture behind
            // the letter.
            headView.setImageDrawable(null);
            letterView.setVisibility(View.VISIBLE);
        } else {
            letterView.setVisibility(View.GONE);
            MPSImageLoader.showHttpImage(url, headView);
        }
    }

    // ------------------------------------------------------------------
    // 图片

    /**
     * Opens the camera; the photo is written to uri and the result comes back to the activity
     * (context must be one) under requestCode.
     */
    public static void getPicFromCamera(Context context, Uri uri, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the photo is written to uri, so the caller reads the picture from
        // uri rather than from the result data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the gallery to pick one picture; its uri comes back in the result data.
     */
    public static void getPicFromGallery(Context context, int requestCode) {
        // ACTION_PICK on the external images collection limits the choice to pictures known to the
        // media store.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Square crop of the picture at uri with the system cropper; the cropped bitmap comes back in
     * the result extras under "data".
     */
    public static void cropSystem(Uri uri, int requestCode, Activity activity) {
        // This action is not part of the public platform API. startActivityForResult throws
        // ActivityNotFoundException when no installed app handles it.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        // With return-data true the cropped bitmap travels inside the result intent.
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Crop to outputX x outputY (also the aspect ratio); the JPEG is written to outUri instead of
     * being returned, so large crops do not go through the intent.
     */
    public static void cropSystem(Uri uri, Uri outUri, int requestCode, Activity activity,
            int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Passing the output size as the aspect ratio makes the crop frame match it, e.g. 640x360
        // gives a 16:9 frame.
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // The format travels as the enum's name, "JPEG".
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A content:// uri for a picked picture, which the cropper needs. A file:// uri is looked up
     * in (or added to) the media store; other uris are returned as they are. Null if the file is
     * neither known nor present.
     */
    public static Uri getImageContentUri(Context context, Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme())) {
            return uri;
        }
        String filePath = uri.getPath();
        // Looks up the media store row whose DATA column equals the file path; the row id is what
        // forms the content uri.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=?", new String[] { filePath }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The first matching row wins when several rows share the path.
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }
        } finally {
            // The finally block also runs on the early return above, so the cursor is always
            // closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        // The file is not indexed yet. If it exists it is inserted into the media store, and the
        // new row's uri is returned; insert itself can return null.
        if (new File(filePath).exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }

    /**
     * Saves the bitmap as a JPEG named picName in savePath (relative paths are under the external
     * storage directory) and returns the file's absolute path, or "" if it could not be written.
     */
    public static String saveBitmap2JPEG(Bitmap bitmap, String savePath, String picName) {
        if (bitmap == null) {
            return "";
        }
        // A path starting with "/" is taken as absolute. Anything else, such as "pics", resolves
        // under the external storage directory. savePath must not be null.
        File dir = savePath.startsWith("/") ? new File(savePath)
                : new File(Environment.getExternalStorageDirectory(), savePath);
        // A directory that cannot be created ends with "" before any stream is opened.
        if (!dir.exists() && !dir.mkdirs()) {
            return "";
        }
        // An existing file with the same name is overwritten.
        File file = new File(dir, picName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // 界面

    /**
     * Slides the view vertically from offset fromY to toY (px, relative to its laid-out place)
     * in 500 ms. With keepEnd the view stays at toY afterwards; otherwise it jumps back to its
     * layout position.
     */
    public static void slideview(View view, float fromY, float toY, Context context, boolean keepEnd) {
        // Offsets are relative to the view's layout position. The layout itself is not changed, so
        // even with keepEnd the view's touch area stays where it was laid out.
        TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
        animation.setInterpolator(AnimationUtils.loadInterpolator(context,
                android.R.anim.decelerate_interpolator));
        animation.setDuration(500);
        animation.setFillAfter(keepEnd);
        view.startAnimation(animation);
    }

    /**
     * Makes the links in the view's text clickable through CustomUrlSpan, so they open inside
     * the app where it handles them.
     */
    public static void interceptHyperLink(Context context, TextView textView) {
        // Set before the checks, so even text without link spans gets link-tap handling.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = textView.getText();
        // Text stored as a plain String has no spans to replace, so only the movement method
        // changes.
        if (!(text instanceof Spannable)) {
            return;
        }
        Spannable spannable = (Spannable) text;
        URLSpan[] urlSpans = spannable.getSpans(0, text.length(), URLSpan.class);
        if (urlSpans.length == 0) {
            return;
        }
        // Spans are swapped on a copy. Positions read from the original spannable stay valid
        // because the copy holds the same characters.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (URLSpan urlSpan : urlSpans) {
            int start = spannable.getSpanStart(urlSpan);
            int end = spannable.getSpanEnd(urlSpan);
            // The old URLSpan is removed first, so a tap triggers only the CustomUrlSpan handler.
            builder.removeSpan(urlSpan);
            builder.setSpan(new CustomUrlSpan(context, urlSpan.getURL()), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The copy replaces the view's text, and the movement method set above routes taps to the
        // new spans.
        textView.setText(builder);
    }

    // ------------------------------------------------------------------
    // 业务

    /**
     * After a member is invited again: prefills an SMS to the member with the invite text, like
     * InviteTools does for a new member. contact holds the real name and the phone; detail holds
     * "applink", "password" and, under "code", the company domain.
     */
    public static void dealNetData(JSONObject detail, String[] contact, Activity activity) {
        // contact must hold the real name at index 0 and the phone at index 1.
        String realName = contact[0];
        String phone = contact[1];
        String applink = formatReturnValue(detail.optString("applink"));
        if (isEmpty(applink)) {
            InviteTools.showAlertDialog(R.string.invite_link_empty, activity);
            return;
        }
        // The arguments go in this order: real name, applink, phone, password, code.
        // invite_message_3 must expect them in that order.
        String body = String.format(activity.getString(R.string.invite_message_3), realName, applink,
                phone, formatReturnValue(detail.optString("password")), detail.optString("code"));
        InviteTools.inviteStep2(phone, body, activity);
    }

    /**
     * Builds a QuestionEntity from a question of an exam or survey paper:
     * {"id", "type" (1 single, 2 multiple, 3 open, 4 judge, 5 sort), "title", "score",
     * "materials": [{"id", "category", "url", "title", "type"}],
     * "candidate": [{"id", "text", "materials": [...]}]}.
     * The entity type is the JSON type plus 4 (5 single, 6 multiple, 7 open, 8 judge, 9 sort),
     * and options are ordered as listed, from 0.
     */
    public static QuestionEntity getJsontoQuestionEntity(JSONObject json) {
        QuestionEntity entity = new QuestionEntity();
        entity.set_QuesitonID(json.optString("id"));
        // A missing type makes optInt return 0, so the entity type becomes 4, outside the listed 5
        // to 9.
        entity.set_Type(json.optInt("type") + 4);
        entity.set_Title(json.optString("title"));
        // optInt truncates a fractional score, so 2.5 becomes 2.
        entity.set_Score(json.optInt("score"));

        JSONArray materials = json.optJSONArray("materials");
        // Without a materials array the question images are left unset rather than set to an empty
        // list.
        if (materials != null) {
            List<QuestionEntity.QuestionImage> images = new ArrayList<QuestionEntity.QuestionImage>();
            for (int i = 0; i < materials.length(); i++) {
                JSONObject material = materials.optJSONObject(i);
                if (material == null) {
                    continue;
                }
                // QuestionImage is an inner class, so each instance is created through the
                // enclosing entity.
                QuestionEntity.QuestionImage image = entity.new QuestionImage();
                image.setImageID(material.optString("id"));
                image.setImageTilte(material.optString("title"));
                image.setImageCategory(material.optInt("category"));
                image.setType(material.optInt("type"));
                image.setImageUrl(material.optString("url"));
                images.add(image);
            }
            entity.setQuestionImages(images);
        }

        // Options are always set, as an empty list when there is no candidate array.
        ArrayList<OptionEntity> options = new ArrayList<OptionEntity>();
        JSONArray candidates = json.optJSONArray("candidate");
        if (candidates != null) {
            for (int i = 0; i < candidates.length(); i++) {
                JSONObject candidate = candidates.optJSONObject(i);
                if (candidate == null) {
                    continue;
                }
                List<OptionEntity.ImageUrl> optionImages = new ArrayList<OptionEntity.ImageUrl>();
                JSONArray optionMaterials = candidate.optJSONArray("materials");
                if (optionMaterials != null) {
                    for (int j = 0; j < optionMaterials.length(); j++) {
                        JSONObject material = optionMaterials.optJSONObject(j);
                        if (material != null) {
                            optionImages.add(new OptionEntity.ImageUrl(material.optString("id"),
                                    material.optInt("category"), material.optString("url")));
                        }
                    }
                }
                // options.size() is the next free index, so skipped null candidates leave no gap.
                // Three candidates with the middle one null give indexes 0 and 1.
                options.add(new OptionEntity(candidate.optString("id"), options.size(),
                        candidate.optString("text"), optionImages));
            }
        }
        entity.setOptions(options);
        return entity;
    }
}
