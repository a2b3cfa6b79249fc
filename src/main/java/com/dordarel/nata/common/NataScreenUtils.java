/*
 * Static helpers that resolve theme attributes and resources to colours, drawables and text
 * appearances, choosing the platform call that fits the running API level, and that measure the
 * display. getNavigationBarSize compares the app's usable size with the real screen size to infer
 * where the navigation bar sits and how big it is, while getAppUsableScreenSize and
 * getRealScreenSize return those two measurements separately. Nothing is cached, so every call
 * queries the context again.
 */
package com.dordarel.nata.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class NataScreenUtils {

    public enum NataNavigationBarPosition {
        NOT_EXIST,
        BOTTOM,
        RIGHT
    }

    /**
     * Result of getNavigationBarSize; the private constructors mean only NataScreenUtils creates
     * it, and the no-argument form stands for no bar with zero width and height.
     */
    public static class NataNavigationBarData {
        private NataNavigationBarPosition position;
        private int width;
        private int height;

        private NataNavigationBarData() {
            position = NataNavigationBarPosition.NOT_EXIST;
            width = 0;
            height = 0;
        }

        private NataNavigationBarData(NataNavigationBarPosition position, int width, int height) {
            this.position = position;
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public NataNavigationBarPosition getPosition() {
            return position;
        }

        public int getWidth() {
            return width;
        }

        @NonNull
        @Override
        public String toString() {
            return "Navigation Bar: position: " + position + ", width: " + width + ", height: " + height;
        }
    }

    /**
     * Resolves the attribute through the current theme, following references because of the true
     * flag; if resolution fails the fresh TypedValue keeps its default resourceId of 0.
     */
    public static int getResIDFromAttribute(Context context, int attribute){
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attribute, typedValue, true);
        return typedValue.resourceId;
    }

    public static int getColorFromAttribute(Context context, int attribute){
        return getColorFromResID(context, getResIDFromAttribute(context, attribute));
    }

    /**
     * From API 23 the theme-aware overload resolves the colour against the context's theme; older
     * versions fall back to the deprecated form.
     */
    public static int getColorFromResID(Context context, int resID) {
        Resources resources = context.getResources();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(resID, context.getTheme());
        } else {
            //noinspection deprecation
            return resources.getColor(resID);
        }
    }

    public static Drawable getDrawable(Context context, int resID) {
        return context.getResources().getDrawable(resID, context.getTheme());
    }

    /**
     * setTextAppearance(int) exists only from API 23, so earlier versions need the overload that
     * takes a Context.
     */
    public static void setTextAppearance(Context context, TextView textView, int resID) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            textView.setTextAppearance(context, resID);
        } else {
            textView.setTextAppearance(resID);
        }
    }

    public static CharSequence fromHtml(StringBuilder stb) {
        return fromHtml(stb.toString());
    }

    /**
     * FROM_HTML_MODE_COMPACT needs API 24; older versions use the legacy single-argument parser.
     */
    public static CharSequence fromHtml(String html){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //noinspection deprecation
            return Html.fromHtml(html);
        } else {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        }
    }

    public static NataNavigationBarData getNavigationBarSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point appUsableSize = new Point();
        Point realScreenSize = new Point();
        // With no window manager both points stay 0x0, so neither check below fires and the result
        // is "no bar".
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            display.getSize(appUsableSize);
            display.getRealSize(realScreenSize);
        }

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            // Width is checked first; e.g. a usable 2200x1080 on a real 2400x1080 screen gives
            // RIGHT with width 200 and height 1080.
            return new NataNavigationBarData(NataNavigationBarPosition.RIGHT, realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            // e.g. a usable 1080x2280 on a real 1080x2400 screen gives BOTTOM with width 1080 and
            // height 120.
            return new NataNavigationBarData(NataNavigationBarPosition.BOTTOM, appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new NataNavigationBarData();
    }

    /**
     * Returns 0x0 when no window manager is available, as does getRealScreenSize.
     */
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            display.getSize(size);
        }
        return size;
    }

    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            display.getRealSize(size);
        }
        return size;
    }

    /**
     * Multiplies by the display density and truncates toward zero; e.g. 10 dp at density 2.625
     * gives 26 px.
     */
    public static int getPixelUnitsFromDpUnits(Context context, int dpUnits) {
       float scale = context.getResources().getDisplayMetrics().density;

       return (int) (dpUnits * scale);
    }
}
