/*
 * Walks the app screen by screen from the login activity under Robolectric with native graphics.
 * For each screen it prints the class, title and visible texts, and saves the drawn window as a
 * numbered PNG. run boots the host, then loops through the activities AppHost.next hands on until
 * it gives null. For each one, allowAsked answers its last permission request before show prints
 * and draws it. main wraps the same test in JUnitCore, so it can be launched as a plain program
 * that exits with 0 on success and 1 on any failure.
 */
package com.dordarel.nata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordarel.nata.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The app's start (README): runs it as Android would, under Robolectric. Not a test: it starts the
 * launcher activity, follows the screens it opens, grants what the app asks as a user would, and
 * prints each screen's title and visible texts, saving a PNG of it under the build dir's screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Failure traces go to standard error while screen output stays on standard output; the exit
     * code is what a calling script can check.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost.boot();
        // setup() drives the launcher activity through create, start, post-create and resume, so
        // its layout exists before the first screen is shown.
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The counter rises only for screens actually shown, so the PNG numbers have no gaps for
        // activities that finish at once.
        for (int screen = 0; activity != null; activity = AppHost.next(activity)) {
            // Permissions are answered before the finishing check, so whatever the result callback
            // does is in place before the screen is checked and shown.
            allowAsked(activity);
            if (!activity.isFinishing()) { // one that finishes at once is never seen
                show(activity, ++screen);
            }
        }
    }

    static void allowAsked(Activity activity) {
        // Only the last request is answered; a null request means the screen asked for nothing.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            // Granting on the application's shadow first means later permission checks from any
            // context of the app report the permission as held, as they would after a real dialog.
            shadowOf((Application) activity.getApplicationContext()).grantPermissions(asked.requestedPermissions);
            // Every requested permission is reported granted, matched by index: two requested give
            // {GRANTED, GRANTED}.
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
    }

    static void show(Activity activity, int screen) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // A window that was never laid out has zero size, and Bitmap.createBitmap rejects a zero
        // width or height, so such a screen is printed but not saved.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The folder comes from the build.dir system property, falling back to target relative
            // to the working directory.
            File dir = new File(System.getProperty("build.dir", "target"), "screens");
            dir.mkdirs();
            // Names like 3-MenuActivityPhone.png sort in the order the screens appeared; a rerun
            // overwrites files with the same number and class.
            File file = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   [" + file + "]");
        }
    }

    /**
     * A hidden or clipped view ends the walk for its whole subtree, since none of its children can
     * be visible either.
     */
    static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) { // off screen: another pager page
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and typed text print; empty
        // texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        // Children are visited depth first in child index order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
