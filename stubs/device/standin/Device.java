/* Sets up the device stand-ins (media framework parts Robolectric lacks) for the tests and the start alike. */
package standin;

import android.provider.MediaStore;

import org.robolectric.Robolectric;

public final class Device {
    private Device() {}

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }
}
