/*
 * Keeps a single, lazily built map from emoji codes to drawable resource ids, filled in file order
 * from an asset. getFaceCodes and getExpressionString load the file on demand, while getFaceResId
 * only reads the map and gives 0 until something has loaded it. getExpressionString finds
 * bracketed codes in a string and covers each known one with an ImageSpan of the requested size.
 */
package com.ralrano.views.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns emoji codes such as "[smile]" in text into images. The codes and the drawables that show
 * them are read once from the asset file {@value #EMOJI_FILE}, one "code=drawable_name" a line;
 * blank lines and lines starting with "#" are skipped.
 */
public class FaceConversionUtil {

    private static final String TAG = FaceConversionUtil.class.getSimpleName();

    static final String EMOJI_FILE = "emoji.txt";

    /** A code is any text in square brackets, e.g. "[smile]". */
    private static final Pattern CODE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

    /**
     * Created on the first getInstace call.
     */
    private static FaceConversionUtil sInstance;

    /** Code to drawable resource id, in file order. */
    private final Map<String, Integer> mFaces = new LinkedHashMap<String, Integer>();

    /**
     * Set only after the whole file has been read. An IOException leaves it false, so the next
     * call tries again, keeping any entries it had already added.
     */
    private boolean mLoaded = false;

    private FaceConversionUtil() {
    }

    /**
     * Synchronized so that racing first calls still create one instance.
     */
    public static synchronized FaceConversionUtil getInstace() {
        if (sInstance == null) {
            sInstance = new FaceConversionUtil();
        }
        return sInstance;
    }

    /**
     * Reads the emoji file from the assets. Only the first call reads; a code whose drawable
     * does not exist is left out.
     */
    public synchronized void getFileText(Context context) {
        if (mLoaded) {
            return;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(EMOJI_FILE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                int eq = line.indexOf('=');
                // eq is -1 when there is no '=' and 0 when the code is empty, while an '=' at the
                // end means an empty name. So "=x" and "smile=" are both skipped.
                if (eq <= 0 || eq == line.length() - 1) {
                    continue;
                }
                String code = line.substring(0, eq).trim();
                String drawableName = line.substring(eq + 1).trim();
                // getIdentifier returns 0 when there is no drawable by that name in the app's
                // package.
                int resId = context.getResources().getIdentifier(drawableName, "drawable",
                        context.getPackageName());
                if (resId != 0) {
                    // If a code appears twice, the later line's drawable wins, but the code keeps
                    // its first position in the LinkedHashMap.
                    mFaces.put(code, resId);
                } else {
                    Log.w(TAG, "no drawable " + drawableName + " for " + code);
                }
            }
            mLoaded = true;
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + EMOJI_FILE, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /**
     * The known codes in file order, read from the assets first if needed.
     */
    public synchronized List<String> getFaceCodes(Context context) {
        getFileText(context);
        // A read-only snapshot, so callers can't change the map through the list.
        return Collections.unmodifiableList(new ArrayList<String>(mFaces.keySet()));
    }

    /**
     * The drawable resource id of a code, or 0 for an unknown code.
     */
    public synchronized int getFaceResId(String code) {
        Integer resId = mFaces.get(code);
        return resId != null ? resId : 0;
    }

    /**
     * Wraps str in a SpannableString whose known emoji codes show as their images, each size
     * pixels square. The characters stay the same, so toString() gives str back.
     */
    public SpannableString getExpressionString(Context context, String str, int size) {
        getFileText(context);
        // A null input gives an empty span instead of failing.
        SpannableString spannable = new SpannableString(str == null ? "" : str);
        // The class excludes brackets inside a match, so in "[[smile]" only "[smile]" matches.
        Matcher matcher = CODE_PATTERN.matcher(spannable);
        while (matcher.find()) {
            int resId = getFaceResId(matcher.group());
            // Unknown bracketed text is left as plain characters.
            if (resId == 0) {
                continue;
            }
            Drawable drawable = context.getResources().getDrawable(resId);
            // ImageSpan draws the drawable at its bounds, so this sets the on-screen size of each
            // emoji.
            drawable.setBounds(0, 0, size, size);
            // Exclusive at both ends, so text typed right beside the emoji isn't pulled into its
            // span.
            spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
                    matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
