package com.dordarel.nata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The host's part that Android does and Robolectric doesn't, then the app's own start. */
public final class AppHost {
    private AppHost() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Process start: the manifest's content providers are created, as Android does before any activity. */
    @SuppressWarnings("unchecked")
    public static void boot() throws Exception {
        com.dordarel.nata.stubs.ReplacementServers.start();
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "4e61746131323334");
        ProviderInfo[] providers = context().getPackageManager()
                .getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
    }

    /** Boots and starts the launcher activity; returns the screen the user ends up on. */
    public static Activity start() throws Exception {
        boot();
        return follow(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    /** A later start: the wizard was done before (its own test drives it), so the launcher opens the menu. */
    public static Activity startAfterWizard() throws Exception {
        NataGeneralParams.getInstance(context()).setShowMenuShowcase(false, true);
        return start();
    }

    /** Follows the activities that {@code from} starts, as Android would, until one stays. */
    public static Activity follow(Activity from) {
        Activity current = from;
        for (Activity next; (next = next(current)) != null; ) {
            current = next;
        }
        return current;
    }

    /** The activity that {@code from} started last, created and resumed; null if none. */
    public static Activity next(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        return launch(intent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            ShadowLooper.idleMainLooper();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
