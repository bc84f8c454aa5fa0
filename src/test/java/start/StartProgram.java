/*
 * Prints each screen's text along the way instead of asserting anything. The splash is given three
 * seconds of looper time to start the login activity, which is then built from the captured
 * intent. The test types the credentials and clicks login, then waits for one of two outcomes.
 * Only a started next activity leads on to MPSMainPager, whose content frame and menu frame are
 * printed together with the backend's request log.
 */
package start;

import static com.ralrano.testing.AppTestSupport.backend;
import static com.ralrano.testing.AppTestSupport.screenText;
import static com.ralrano.testing.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import backend.BackendServer;

import com.gikoomlp.phone.midh.R;
import com.ralrano.model.flow.MPSFlowPager;
import com.ralrano.model.main.MPSMainPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The program's start under Robolectric, its host here: the backend stand-in on 127.0.0.1, then
 * the launcher MPSFlowPager, the login page and, after logging in, the main screen, printing what
 * each screen shows. Run it with the README's start command; -Dlogin.user= and -Dlogin.password= log in as
 * another user of stubs/server/data.json.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void run() {
        BackendServer server = backend();
        System.out.println("== backend stand-in at " + server.host("v1"));

        MPSFlowPager flow = Robolectric.buildActivity(MPSFlowPager.class).setup().get();
        show("splash (MPSFlowPager)", flow);
        // Robolectric only records the startActivity calls an activity makes, so the splash's
        // intent is taken from getNextStartedActivity and handed to open, which builds the
        // activity itself.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        final Activity login = open(shadowOf(flow).getNextStartedActivity());
        show("login", login);

        // The defaults apply when no -D property is given on the command line.
        String user = System.getProperty("login.user", "alice");
        String password = System.getProperty("login.password", "alice-pass-1");
        System.out.println("== logging in as " + user);
        ((EditText) login.findViewById(R.id.login_user_input)).setText(user);
        ((EditText) login.findViewById(R.id.login_psd_input)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // Either outcome ends the wait: a finishing login activity means it moved on, and the
        // login-failed text on screen means it stayed.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing() || screenText(login.getWindow().getDecorView()).contains(
                        login.getString(ralrano.core.R.string.login_failed));
            }
        });
        Intent next = shadowOf(login).getNextStartedActivity();
        // No started intent means the login was refused. The run prints the login screen and
        // returns without failing.
        if (next == null) {
            show("login (refused)", login);
            return;
        }
        // The cast assumes that a successful login always starts MPSMainPager; any other activity
        // would throw ClassCastException here.
        final MPSMainPager main = (MPSMainPager) open(next);
        // Gives the main screen two seconds of looper time to fill its frames before they are
        // printed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        show("main screen (content)", main.findViewById(R.id.content_frame));
        show("side menu", main.findViewById(R.id.menu_frame));
        System.out.println("== backend requests: " + server.requests());
    }

    /**
     * Builds the activity named by the intent's component and runs it through create, start and
     * resume, passing the intent so its extras reach the activity. An implicit intent has no
     * component, so it would throw NullPointerException here.
     */
    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(String title, Activity activity) {
        System.out.println("== screen: " + title + " [" + activity.getClass().getSimpleName() + "]");
        System.out.print(screenText(activity.getWindow().getDecorView()));
    }

    private static void show(String title, android.view.View view) {
        System.out.println("== screen: " + title);
        // A frame that the main screen does not contain is printed as "(nothing)" rather than
        // failing the run.
        System.out.print(view == null ? "(nothing)\n" : screenText(view));
    }
}
