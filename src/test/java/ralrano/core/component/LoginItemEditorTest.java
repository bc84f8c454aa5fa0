/*
 * Checks the LoginItemEditor compound view, both built in code and inflated from pager_login. The
 * first test expects setContent to trim input and read null back as an empty string. It also
 * expects the clear icon to show only while there is content, and the visibility setters to hide
 * the gap line and left icon. The second test reads the three editor rows from the login layout
 * and checks what that layout sets: a password input type, the username hint and no left icon on
 * the domain row.
 */
package ralrano.core.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ralrano.core.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginItemEditorTest {

    @Test
    public void contentIsTrimmedAndClearButtonEmptiesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginItemEditor editor = new LoginItemEditor(activity, null);
        // "  alice " reads back as "alice", and with text present the right icon is visible.
        editor.setContent("  alice ");
        assertEquals("alice", editor.getContent());
        View clear = editor.findViewById(R.id.login_right_icon);
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Clicking the right icon empties the content and hides the icon itself.
        clear.performClick();
        assertEquals("", editor.getContent());
        assertEquals(View.GONE, clear.getVisibility());

        // null is accepted and reads back as "".
        editor.setContent(null);
        assertEquals("", editor.getContent());
        editor.setGapLineVisibility(false);
        assertEquals(View.GONE, editor.findViewById(R.id.login_editor_gapline).getVisibility());
        editor.setIconVisibility(false);
        assertEquals(View.GONE, editor.findViewById(R.id.login_left_icon).getVisibility());
        editor.setTextVisibility(true);
        // setLeftText takes a string resource id and shows its text in login_left_text.
        editor.setLeftText(R.string.dialog_btn_confirm);
        assertEquals(activity.getString(R.string.dialog_btn_confirm),
                ((TextView) editor.findViewById(R.id.login_left_text)).getText().toString());
    }

    @Test
    public void loginLayoutGivesThePasswordRowAPasswordInput() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.pager_login, null);
        LoginItemEditor user = (LoginItemEditor) root.findViewById(R.id.login_username_editor);
        LoginItemEditor password = (LoginItemEditor) root.findViewById(R.id.login_password_editor);
        LoginItemEditor domain = (LoginItemEditor) root.findViewById(R.id.login_domain_editor);

        EditText passwordInput = (EditText) password.findViewById(R.id.login_input);
        // Input type packs class and variation flags into one int, so the password variation is
        // tested as a bit rather than by equality.
        assertTrue((passwordInput.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        EditText userInput = (EditText) user.findViewById(R.id.login_input);
        assertEquals(activity.getString(R.string.login_username), userInput.getHint().toString());
        assertEquals(View.GONE, domain.findViewById(R.id.login_left_icon).getVisibility());
    }
}
