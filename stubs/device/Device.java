/*
 * The host's part, played for runs and tests under Robolectric: installs the device's shared
 * storage (MediaStoreStandIn, ExternalStorageStandIn) and runs the services the app asked the
 * system to start, until they stop themselves, with the main looper kept turning meanwhile.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class Device {
    private Device() {}

    private static int startId;

    /** MediaStore and the external-storage documents provider, as a phone has them. */
    public static void installStorage() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageStandIn.AUTHORITY;
        info.packageName = app.getPackageName();
        info.name = ExternalStorageStandIn.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageStandIn.class).create(info);
        // DocumentsContract.isDocumentUri asks the package manager which providers serve documents.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    /** Starts each service the app asked for and waits, up to a minute, until all stopped themselves. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> sc = Robolectric.buildService(cls, intent).create();
            sc.startCommand(0, ++startId);
            waitFor(() -> shadowOf(sc.get()).isStoppedBySelf(), 60_000);
            sc.destroy();
        }
        idleMain(300);
    }

    /** Keeps the main looper turning for a while, so work posted from other threads lands. */
    public static void idleMain(long millis) throws InterruptedException {
        waitFor(() -> false, millis);
    }

    /** Turns the main looper until the condition holds or the time is up; says whether it holds. */
    public static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
