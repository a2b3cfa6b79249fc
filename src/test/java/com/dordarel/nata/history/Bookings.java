package com.dordarel.nata.history;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.AppHost;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.CalendarAppointmentAddActivity;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.menu.MenuActivityPhone;
import com.dordarel.nata.pricelist.PriceListItem;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The balance, history and hair-colour tests' data, made as the app makes it, and a user's gestures. */
public final class Bookings {
    private Bookings() {}

    public static NataDB db() {
        return new NataDB(AppHost.context());
    }

    /** The app's start (the menu), then balance and hair-colour support switched on as the Settings screen saves them. */
    public static MenuActivityPhone start() throws Exception {
        MenuActivityPhone menu = (MenuActivityPhone) AppHost.startAfterWizard();
        NataGeneralParams params = NataGeneralParams.getInstance(menu);
        params.setEnableBalance(true);
        params.setHairColorSupport(true);
        params.save();
        return menu;
    }

    public static Client client(String name) {
        Client client = new Client.Builder().firstName(name).lastName("Test").build();
        db().clientsAdd(AppHost.context(), client);
        return client;
    }

    /** A price-list item as its screen saves it; with children, a group of them. */
    public static PriceListItem item(String name, float price, boolean hairColor, PriceListItem... children) {
        PriceListItem item = new PriceListItem(-1, children.length > 0 ? PriceListItem.Type.GROUP : PriceListItem.Type.SINGLE,
                name, 30, price, hairColor ? 1 : 0, -1, 1);
        for (PriceListItem child : children) {
            item.addChildPriceListItem(child);
        }
        db().priceListSaveItem(AppHost.context(), item);
        return item;
    }

    /** An appointment made on the calendar's add screen: the client and each item picked and added, then OK. */
    public static void book(long timeInMillis, Client client, PriceListItem... items) {
        CalendarAppointmentAddActivity add = AppHost.launch(new Intent(AppHost.context(), CalendarAppointmentAddActivity.class)
                .putExtra(CalendarAppointmentAddActivity.INTENT_TYPE, CalendarAppointmentAddActivity.Type.ADD.getVal())
                .putExtra(CalendarAppointmentAddActivity.INTENT_TIME_IN_MILLIS, timeInMillis));
        add.onSelectClientClick(null);
        pick(add, CalendarAppointmentAddActivity.INTENT_SELECT_CLIENT, client.getID());
        for (PriceListItem item : items) {
            add.onSelectPriceListClick(null);
            pick(add, CalendarAppointmentAddActivity.INTENT_SELECT_PRICE_LIST_ITEM, item.getID());
            add.onTreatmentAddClick(null);
        }
        add.onOKClick(null);
        assertTrue(add.isFinishing());
    }

    private static void pick(Activity activity, String key, long id) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(key, id));
    }

    /** 10:00 of the day {@code days} ago. */
    public static long daysAgo(int days) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DATE, -days);
        time.set(Calendar.HOUR_OF_DAY, 10);
        time.set(Calendar.MINUTE, 0);
        return time.getTimeInMillis();
    }

    /** Menu, clients, the first client tapped, its history from the context menu. */
    public static AppointmentsHistoryActivity history(MenuActivityPhone menu) {
        NavigationView navigation = menu.findViewById(R.id.navigation_view);
        menu.onNavigationItemSelected(navigation.getMenu().findItem(R.id.navigation_clients));
        Activity clients = AppHost.next(menu);
        tap(clients.findViewById(R.id.clients_recycler_view), 0);
        clients.onContextItemSelected(new RoboMenuItem(R.id.menu_clients_history));
        return (AppointmentsHistoryActivity) AppHost.next(clients);
    }

    /** Hands the result of the finished {@code screen} back to {@code caller}, as Android does. */
    public static void returnResult(Activity screen, Activity caller) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** A finger's tap on a list row. */
    public static void tap(RecyclerView list, int position) {
        View row = row(list, position);
        float x = row.getLeft() + 1, y = row.getTop() + 1;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    public static View row(RecyclerView list, int position) {
        ShadowLooper.idleMainLooper();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The entries of the popup menu shown last; picks the one titled {@code title}, if any. */
    public static List<String> popup(String title) {
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
            if (titles.get(i).equals(title)) {
                list.performItemClick(null, i, 0);
            }
        }
        return titles;
    }

    /** Presses Yes (or OK) on the dialog shown last; returns its message. */
    public static String yes() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = text(dialog.getWindow().getDecorView(), android.R.id.message);
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
