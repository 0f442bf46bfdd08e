/*
 * The start command: opens the app under Robolectric the way a user does, from its launcher
 * intent, on a device with shared storage (Device). With -Durl=<link> it types the link into
 * url_input and taps download_btn; the system's part, running the DownloadService that the app
 * started, is played by Device. It then prints what the home page shows.
 *   mvn -q test -Dtest=Start -Durl=http://...
 */
package device;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldarel.downloader.MainActivity;
import com.caldarel.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Device.installStorage();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null || !MainActivity.class.getName().equals(launch.getComponent().getClassName())) {
            throw new AssertionError("no launcher activity: " + launch);
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            ((TextView) a.findViewById(R.id.url_input)).setText(url);
            a.findViewById(R.id.download_btn).performClick();
        }
        Device.runStartedServices();

        System.out.println("== " + app.getString(R.string.app_name) + " ==");
        System.out.println(((TextView) a.findViewById(R.id.status_text)).getText());
        ViewGroup list = a.findViewById(R.id.home_list);
        if (list.getChildCount() == 0) System.out.println(((TextView) a.findViewById(R.id.home_empty)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("- " + text(list, i, R.id.item_title) + " | " + text(list, i, R.id.item_pct)
                    + " | " + text(list, i, R.id.item_detail));
        }
    }

    private static CharSequence text(ViewGroup list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText();
    }
}
