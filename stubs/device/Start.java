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

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Device.installStorage();
        MainActivity a = launch().get();
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) download(a, url);
        Device.runStartedServices();

        System.out.println("== " + a.getString(R.string.app_name) + " ==");
        System.out.println(((TextView) a.findViewById(R.id.status_text)).getText());
        List<String> rows = rows(a);
        if (rows.isEmpty()) System.out.println(((TextView) a.findViewById(R.id.home_empty)).getText());
        for (String row : rows) System.out.println("- " + row);
    }

    /** MainActivity built from the app's launcher intent, as the home screen opens it. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null || !MainActivity.class.getName().equals(launch.getComponent().getClassName())) {
            throw new AssertionError("no launcher activity: " + launch);
        }
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Types the link into url_input and taps download_btn. */
    public static void download(MainActivity a, String url) {
        ((TextView) a.findViewById(R.id.url_input)).setText(url);
        a.findViewById(R.id.download_btn).performClick();
    }

    /** Each row of home_list as "title | pct | detail". */
    public static List<String> rows(MainActivity a) {
        ViewGroup list = a.findViewById(R.id.home_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(text(list, i, R.id.item_title) + " | " + text(list, i, R.id.item_pct) + " | " + text(list, i, R.id.item_detail));
        }
        return out;
    }

    private static CharSequence text(ViewGroup list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText();
    }
}
