// The host's part, as a device would do it, under Robolectric (the app's host here): starts the stub
// servers, launches the launcher activity, then each activity the app starts in turn, and prints the
// screen it reaches with that screen's texts. Run with: mvn -B -ntp test -Dtest=RunApp
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void launch() throws Exception {
        StubServers.start();
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = follow(start(main), 4000);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        for (String text : texts(screen.getWindow().getDecorView(), new ArrayList<>())) System.out.println("  " + text);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper and launches each activity the app starts, until nothing new starts for quietMs. */
    public static Activity follow(Activity current, long quietMs) throws Exception {
        long quietUntil = System.currentTimeMillis() + quietMs;
        while (System.currentTimeMillis() < quietUntil) {
            // The device's clock runs with the real one: delayed posts come due as time passes.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = start(next);
                quietUntil = System.currentTimeMillis() + quietMs;
            } else {
                Thread.sleep(50);
            }
        }
        return current;
    }

    static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
