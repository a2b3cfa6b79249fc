package com.dordarel.nata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.login.LoginActivity;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

/** The host's part that Android does and Robolectric doesn't, then the app's own start. */
public final class AppHost {
    private AppHost() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Process start: the manifest's content providers are created, as Android does before any activity. */
    @SuppressWarnings("unchecked")
    public static void boot() throws Exception {
        freshProcess();
        com.dordarel.nata.stubs.ReplacementServers.start();
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "4e61746131323334");
        FeatureInfo telephony = new FeatureInfo();
        telephony.name = PackageManager.FEATURE_TELEPHONY;
        shadowOf(context().getPackageManager()).addSystemAvailableFeature(telephony);
        ProviderInfo[] providers = context().getPackageManager()
                .getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
    }

    /** A fresh process: the app's singletons (static fields of their own class), the Firestore store and the servers start empty. */
    static void freshProcess() throws Exception {
        Path classes = Paths.get(AppHost.class.getClassLoader().getResource("com/dordarel/nata/R.class").toURI())
                .getParent().getParent().getParent().getParent();
        try (Stream<Path> files = Files.walk(classes.resolve("com/dordarel/nata"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> cls = Class.forName(name, false, AppHost.class.getClassLoader());
                for (Field field : cls.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == cls) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
        Field store = FirebaseFirestore.class.getDeclaredField("store");
        store.setAccessible(true);
        ((Map<?, ?>) store.get(null)).clear();
        com.dordarel.nata.stubs.ReplacementServers.reset();
        ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
    }

    /** Boots and starts the launcher activity; returns the screen the user ends up on. */
    public static Activity start() throws Exception {
        boot();
        return follow(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    /** A later start: the wizard was done before (its own test drives it), so the launcher opens the menu. */
    public static Activity startAfterWizard() throws Exception {
        freshProcess();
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
