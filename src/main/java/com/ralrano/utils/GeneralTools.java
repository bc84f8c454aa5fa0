/*
 * Static helpers that keep no state beyond their constants: text and format checks, toasts, pixel
 * and screen measures, a vertical slide, locale and network checks, a text avatar, JSON reading
 * with Gson and org.json, a day count to an expiry, package facts, picture picking through the
 * gallery, the camera and the media store, the push switch and an update check. Each call reads
 * what it needs from its context, except isNetworkConnected, which uses the application instance.
 * Debouncing and the token-expired flow are handed on to GKUtils and LogicUtils. The picture
 * pickers and checkAPKVersion need an Activity, because they start activities or show a dialog.
 */
package com.ralrano.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.midh.R;
import com.google.gson.Gson;
import com.ralrano.app.MPSApplication;
import com.ralrano.oem.controller.AppConfig;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The helpers every screen shares: text checks, toasts, dp and screen sizes, the language, the
 * network state, the default avatar, picture picking, the version check and push switch, and the
 * token-expired flow.
 */
public class GeneralTools {

    /**
     * The one log tag for every line this class writes, including dazhi's trace lines and the
     * warnings of the JSON and media store helpers.
     */
    private static final String TAG = "GeneralTools";

    /** A mainland mobile number: 11 digits starting with 1. */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /** Length of slideview's slide. */
    private static final int SLIDE_DURATION_MS = 500;

    /** Background colours of the default avatar, picked by the name. */
    private static final int[] HEADER_COLORS = {
            0xFF4FC3F7, 0xFF81C784, 0xFFFFB74D, 0xFFE57373, 0xFF9575CD, 0xFF4DB6AC, 0xFFF06292,
            0xFF7986CB
    };

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private GeneralTools() {
    }

    /** True for null and "". */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True when any of the texts is null or "". */
    public static boolean isAnyEmpty(CharSequence... texts) {
        // An explicit null array counts as empty, the same as an empty field; a call with no
        // arguments skips the loop and gives false.
        if (texts == null) {
            return true;
        }
        for (CharSequence text : texts) {
            if (isEmpty(text)) {
                return true;
            }
        }
        return false;
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** A short toast at the given gravity (for example Gravity.CENTER). */
    public static void showToast(Context context, int resId, int gravity) {
        // The offsets are 0, so the gravity alone places the toast; Gravity.CENTER puts it in the
        // middle of the screen.
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /** dp to pixels, rounded. */
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds half away from zero. With density 2.75, 10dp gives 27.5 + 0.5 = 28, and -10dp
        // gives -27.5 - 0.5 = -28 after the cast truncates toward zero. A plain +0.5 would give
        // -27 for the negative case.
        return (int) (dp * density + (dp >= 0 ? 0.5f : -0.5f));
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Read afresh on each call from the current display metrics, so the value follows the
        // orientation at the time of the call.
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /** The height of the system status bar in pixels, 0 when the system gives none. */
    public static int getStatusBarHeight(Context context) {
        // The framework's dimension is looked up by name at run time; getIdentifier gives 0 when
        // no such resource exists, which is why 0 is the fallback.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Slides the view vertically from fromY to toY pixels (relative to its place in the layout).
     * With {@code stayAtEnd} the view stays where the slide ends; otherwise it returns to its
     * place when the slide is over.
     */
    public static void slideview(View view, float fromY, float toY, Context context,
            boolean stayAtEnd) {
        // Only Y moves, and X is 0 at both ends; the values are pixels, not dp, so callers convert
        // with dip2px first.
        TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
        // The slide starts and ends slowly and is fastest in the middle.
        animation.setInterpolator(AnimationUtils.loadInterpolator(context,
                android.R.anim.accelerate_decelerate_interpolator));
        animation.setDuration(SLIDE_DURATION_MS);
        // A view animation moves only what is drawn. Even with stayAtEnd the view's layout place
        // and touch area stay where they were.
        animation.setFillAfter(stayAtEnd);
        view.startAnimation(animation);
    }

    /** A debug log line of the screens' tracing. */
    public static void dazhi(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(message));
    }

    /** True when the app's current language is Chinese. */
    public static boolean isZh(Context context) {
        // Reads the language of the resources' configuration, not of the system. Any region
        // counts, because zh-CN and zh-TW both report the language "zh".
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /** The older screens' name of {@link #isZh}. */
    public static boolean isZhLanguage(Context context) {
        return isZh(context);
    }

    /** True when the device has a connected network. */
    public static boolean isNetworkConnected() {
        // Takes the service from the application instance rather than from a caller's context, so
        // MPSApplication.instance() must already be set when this runs.
        ConnectivityManager manager = (ConnectivityManager) MPSApplication.instance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // getActiveNetworkInfo gives null when there is no default network, which counts as not
        // connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The older screens' debounce check; the same one as {@link GKUtils#isFastDoubleClick}. */
    public static boolean isFastDoubleClick() {
        return GKUtils.isFastDoubleClick();
    }

    /** The login expired: the user's data is cleared and the re-login alert is shown once. */
    public static void loginWhenTokenExpired(Context context) {
        LogicUtils.getInstance().showAlertAfterTokenExpired(context);
    }

    public static boolean checkPhoneNumber(String phone) {
        // The number is trimmed first, so surrounding spaces are accepted, while spaces or dashes
        // inside it make the match fail.
        return phone != null && PHONE_PATTERN.matcher(phone.trim()).matches();
    }

    public static boolean isEmailFormat(String email) {
        // Trimmed like the phone number; a null email is false rather than an exception.
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    /** Two digits at least: 5 gives "05", 12 gives "12". */
    public static String intTo2String(int value) {
        // Only 0 to 9 get the leading zero; a negative value such as -5 stays "-5".
        return value >= 0 && value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * The avatar stand-in when a user has no picture: the first character of the name,
     * upper-cased. With {@code colorBackground} the view also gets a round background whose
     * colour follows the name; otherwise its own background stays.
     */
    public static void showDefaultHeader(TextView view, String name, boolean colorBackground) {
        // A null view is ignored, so callers may pass a row view that is not there.
        if (view == null) {
            return;
        }
        // A name that is only spaces gives empty text; the trimmed copy is used only for the text.
        String shown = name == null ? "" : name.trim();
        if (shown.length() > 0) {
            // Cuts after the first code point, so a character made of a surrogate pair, such as an
            // emoji, stays whole instead of being split in half; upper-casing follows the default
            // locale.
            int end = shown.offsetByCodePoints(0, 1);
            shown = shown.substring(0, end).toUpperCase(Locale.getDefault());
        }
        view.setText(shown);
        if (colorBackground) {
            // The sign bit is masked so the hash is never negative and the index falls in 0 to 7.
            // For example, a hash of -3 becomes 2147483645, and 2147483645 % 8 = 5. The untrimmed
            // name is hashed, so the same name always gets the same colour, but "Ann" and " Ann"
            // may differ; a null name takes index 0.
            int index = (name == null ? 0 : name.hashCode() & 0x7fffffff) % HEADER_COLORS.length;
            // A new oval drawable is made on each call, so views never share one background.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(HEADER_COLORS[index]);
            view.setBackgroundDrawable(circle);
            // White text is set only together with the coloured background; without it the view's
            // own text colour is left untouched.
            view.setTextColor(Color.WHITE);
        }
    }

    /** The JSON text read into the given class with Gson; null when it does not fit. */
    public static <T> T convertJsonToObject(String json, Class<T> clazz) {
        // Null or empty text returns null without calling Gson.
        if (isEmpty(json)) {
            return null;
        }
        try {
            // Any parse or type mismatch is caught below; JSON text that is just null makes Gson
            // return null as well.
            return new Gson().fromJson(json, clazz);
        } catch (Exception e) {
            Log.w(TAG, "json does not fit " + clazz.getSimpleName() + ": " + e);
            return null;
        }
    }

    /**
     * An open question of an exam or survey: its id, its text as the title, its score and the
     * pictures, videos or audio ("material": category, id, url) it shows.
     */
    public static QuestionEntity getJsontoQuestionEntity(JSONObject json) {
        // Always returns an entity and never null; a null input gives one with nothing set.
        QuestionEntity entity = new QuestionEntity();
        if (json == null) {
            return entity;
        }
        entity.set_QuesitonID(json.optString("id"));
        String title = json.optString("text");
        // For a JSON null, optString returns the text "null", so that case also falls back to the
        // "title" field.
        if (isEmpty(title) || "null".equals(title)) {
            title = json.optString("title");
        }
        entity.set_Title(title);
        // The score is kept as text; a missing score gives "".
        entity.set_Score(json.optString("score"));
        // Without a "material" array, the entity's images are never set. Entries that are not
        // objects are skipped, and a missing category reads as 0.
        JSONArray materials = json.optJSONArray("material");
        if (materials != null) {
            List<QuestionEntity.QuestionImage> images = new ArrayList<QuestionEntity.QuestionImage>();
            for (int i = 0; i < materials.length(); i++) {
                JSONObject material = materials.optJSONObject(i);
                if (material != null) {
                    images.add(new QuestionEntity.QuestionImage(material.optInt("category"),
                            material.optString("id"), material.optString("url")));
                }
            }
            entity.setQuestionImages(images);
        }
        return entity;
    }

    /**
     * Whole days from today to the expiry date: 0 when it expires today, negative when it has
     * passed. An expiry that cannot be read counts as far away (Integer.MAX_VALUE).
     */
    public static int getExpiredLeftDays(String expiredTime) {
        // Whatever parseServerTime cannot read comes back as null; that is the only case handled
        // as unknown.
        Date expired = GKUtils.parseServerTime(expiredTime);
        if (expired == null) {
            return Integer.MAX_VALUE;
        }
        Calendar end = Calendar.getInstance();
        end.setTime(expired);
        // Both ends are moved to local midnight, so only the calendar days count. An expiry
        // tomorrow at 09:00, checked today at 23:00, gives 1, not 0.
        toStartOfDay(end);
        Calendar today = Calendar.getInstance();
        toStartOfDay(today);
        // Both are midnights; rounding absorbs the hour a daylight-saving day is short or long.
        return (int) Math.round((end.getTimeInMillis() - today.getTimeInMillis())
                / (24.0 * 60 * 60 * 1000));
    }

    /**
     * Changes the given calendar in place, in its own time zone, which is the device's default for
     * the calendars made above.
     */
    private static void toStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** The installed version name, or "" when the package cannot be read. */
    public static String getVersion(Context context) {
        try {
            // Flags 0 ask for the basic package facts only, which include versionName.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A package without a version name gives "", the same as the failure case, so callers
            // never get null.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The application's label. */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // The label comes from the manifest through the package manager; toString drops any
        // styling.
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label == null ? "" : label.toString();
    }

    /**
     * A content:// Uri for a picture: a file:// Uri is looked up in (or added to) the media store,
     * so the crop screen can open it; any other Uri is returned as it is.
     */
    public static Uri getImageContentUri(Context context, Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri;
        }
        // The file path is the value matched against the media store's DATA column.
        String path = uri.getPath();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Looks the path up in the external images table, asking only for the _ID column.
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID },
                    MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
            // The first matching row wins. Its id is appended to the images Uri, so an id of 42
            // gives .../images/media/42.
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(id));
            }
        } catch (Exception e) {
            // A failed lookup is only logged, and the code falls through to the insert below.
            Log.w(TAG, "media store lookup failed: " + e);
        } finally {
            // Closed on every path, including the early return above.
            if (cursor != null) {
                cursor.close();
            }
        }
        try {
            // Not found: the path is registered with only DATA set, and the new row's content Uri
            // is returned.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            Uri inserted = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (inserted != null) {
                return inserted;
            }
        } catch (Exception e) {
            Log.w(TAG, "media store insert failed: " + e);
        }
        // When both the lookup and the insert fail, the original file Uri comes back, so callers
        // must still accept a file Uri.
        return uri;
    }

    /** Opens the gallery to pick a picture; the result comes back under requestCode. */
    public static void getPicFromGallery(Context context, int requestCode) {
        // The context must be an Activity, because it is cast to start the picker; the chosen
        // picture's Uri arrives in that Activity's onActivityResult under requestCode.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /** Opens the camera to take a picture into output; the result comes back under requestCode. */
    public static void getPicFromCamera(Context context, Uri output, int requestCode) {
        // The camera app writes the picture to output, so the caller reads it from there once the
        // result arrives; the context must be an Activity.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /** Follows the user's push setting ("can_push", on by default) at start. */
    public static void initPush(Context context) {
        // The application context is preferred, so the push library holds no Activity; the given
        // context is used when there is no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A missing setting counts as on, so push resumes on a fresh install; each start makes the
        // push state follow the stored switch.
        if (Preferences.getBoolean("can_push", true)) {
            JPushInterface.resumePush(app);
        } else {
            JPushInterface.stopPush(app);
        }
    }

    /**
     * Asks the backend for the newest client of this build (GET util/app/version/ with the
     * package and os=1). When its version_code is above the installed one, an alert offers the
     * download (detail.download_url, opened in the browser). Failures are silent: this is a
     * background check.
     */
    public static void checkAPKVersion(final Activity activity) {
        // Final so the response listener below can compare against it after the request returns.
        final int installedCode;
        try {
            installedCode = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be read, the check is skipped without a request.
            return;
        }
        // The package name is URL-encoded, so characters in it cannot break the query string.
        String url = AppConfig.getHost() + "util/app/version/?os=1&package="
                + Uri.encode(AppConfig.getPackage());
        // Runs later, on the response, so it must check that the activity still exists before
        // showing anything.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject detail = response == null ? null : response.optJSONObject("detail");
                // Only a strictly higher version_code prompts. A missing version_code reads as 0
                // and never prompts, and a finishing activity gets no dialog.
                if (detail == null || detail.optInt("version_code") <= installedCode
                        || activity.isFinishing()) {
                    return;
                }
                final String downloadUrl = detail.optString("download_url");
                // Without a usable download link there is nothing to offer, so no dialog is shown;
                // "null" is how optString renders a JSON null.
                if (isEmpty(downloadUrl) || "null".equals(downloadUrl)) {
                    return;
                }
                String description = detail.optString("description");
                if (isEmpty(description) || "null".equals(description)) {
                    // When the server sends no description, the app's own message is used,
                    // formatted with version_name.
                    description = activity.getString(R.string.utils_apk_update_message,
                            detail.optString("version_name"));
                }
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(activity);
                builder.setTitle(R.string.updateTip);
                builder.setMessage(description);
                builder.setOnPositiveClickListener(R.string.utils_apk_update_now,
                        new MPSAlertInterface.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(Dialog dialog) {
                                // The dialog is closed before the browser opens the download link.
                                dialog.dismiss();
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(downloadUrl)));
                            }
                        });
                // The cancel button is given no listener of its own.
                builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
                builder.create().show();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are logged at info level only, and the user is shown nothing.
                Log.i(TAG, "version check failed: " + error);
            }
        };
        // The GET goes through VolleyRequestHelper with the activity and the tag, and the success
        // and error handlers above run when it completes.
        new VolleyRequestHelper(activity, TAG).getJSONObject4Get(url, AppConfig.HTTP_TIMEOUT, true,
                success, error);
    }
}
