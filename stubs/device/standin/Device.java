/* Sets up the device stand-ins (media framework parts Robolectric lacks) for the tests and the start alike. */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public final class Device {
    private Device() {}

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // As on a phone, starting an intent no installed activity handles throws ActivityNotFoundException;
        // the phone has the system's share chooser and a browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        addActivity(packages, new ComponentName("android", "com.android.internal.app.ChooserActivity"), chooser);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addDataScheme("http");
        browser.addDataScheme("https");
        addActivity(packages, new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), browser);
    }

    /** Installs an activity (and its package) that answers the filter's intents. */
    public static void addActivity(ShadowPackageManager packages, ComponentName activity, IntentFilter filter) {
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }
}
