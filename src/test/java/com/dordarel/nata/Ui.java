/*
 * Gestures that drive screens the way a user would, then let the main looper run the work they
 * post. open reaches a drawer screen through the phone menu, and allow answers a permission
 * request. click, tap and contextMenu act on views, back delivers a finished child's result, and
 * row and text read what is shown. Each call works on the activity or view it is given and keeps
 * no state of its own.
 */
package com.dordarel.nata;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.menu.MenuActivityPhone;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A user's gestures on the app's screens. */
public final class Ui {
    /**
     * Static helpers only; never instantiated.
     */
    private Ui() {}

    /** A later start, then the phone menu's drawer entry; returns the screen it opens. */
    public static Activity open(int navigationId) throws Exception {
        // The cast expects startAfterWizard to land on the phone menu here.
        MenuActivityPhone menu = (MenuActivityPhone) AppHost.startAfterWizard();
        menu.onNavigationItemSelected(((NavigationView) menu.findViewById(R.id.navigation_view)).getMenu().findItem(navigationId));
        return AppHost.next(menu);
    }

    /** The user allows what the screen asked for. */
    public static void allow(Activity activity) {
        // Expects the screen to have requested permissions; its last request is the one answered.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so each permission is
        // reported granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
    }

    /** Clicks the shown view whose text is that string. */
    public static void click(Activity activity, int text) {
        String wanted = activity.getString(text);
        // Only touchable views are searched, and the first TextView whose text matches is clicked;
        // buttons qualify because they extend TextView.
        for (View v : activity.getWindow().getDecorView().getTouchables()) {
            // contentEquals compares characters, so a styled text matches the plain string from
            // resources.
            if (v instanceof TextView && wanted.contentEquals(((TextView) v).getText())) {
                v.performClick();
                // Runs what the click posted to the main thread before returning, so the caller
                // sees its effect.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + wanted);
    }

    public static View row(RecyclerView list, int position) {
        // Idling first lets a pending layout pass run; a position not laid out gives null from
        // findViewByPosition.
        ShadowLooper.idleMainLooper();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** A finger tap on the row at that position. */
    public static void tap(RecyclerView list, int position) {
        View row = row(list, position);
        // Row coordinates are relative to the list, where the list reads its touch events: a row
        // at left 0, width 400, top 120, height 80 is tapped at (200, 160).
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up share one time stamp, so no time passes between press and release.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Long press on the view, then the context menu's item with that id. */
    public static void contextMenu(View view, int itemId) {
        view.performLongClick();
        // The long press is expected to have shown the context menu as the latest AlertDialog,
        // whose list items are the menu's MenuItems.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                // Matches by item id, not title, and clicks by position with no row view passed.
                items.performItemClick(null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** The finished {@code child} hands its result back to {@code parent}. */
    public static void back(Activity child, Activity parent) {
        // The child must have called finish, otherwise no result is ready to deliver.
        assertTrue(child.isFinishing());
        // The shadow matches the child's intent to the request that started it, so the parent's
        // onActivityResult gets that request code with the child's result code and data.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * The view with that id must be a TextView under root.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
