/*
 * Builds a LoginItemEditor from a hand-made attribute set and checks that the hint, input type and
 * gap-line attributes reach its child views. It then checks that the right-hand icon appears once
 * there is text and that clicking it empties the field and hides the icon again.
 */
package ralrano.core.component;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.galnotec.phone.lenovo.los.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginItemEditorTest {

    @Test
    public void passwordRowReadsItsAttributesAndClearsItsText() {
        // the ids the first commit's R gives these resources stay in force
        assertEquals(0x7f030040, R.layout.login_item_editor);
        assertEquals(0x7f01004b, R.attr.editor_hint);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.editor_type, "1")
                .addAttribute(R.attr.editor_hint, "Password")
                .addAttribute(R.attr.editor_showgap, "false")
                .build();
        // Uses the (Context, AttributeSet) constructor, which is the one the platform's layout
        // inflation calls.
        LoginItemEditor editor = new LoginItemEditor(activity, attrs);

        EditText input = (EditText) editor.findViewById(R.id.login_input);
        assertEquals("Password", input.getHint().toString());
        // With editor_type "1", the field must combine the text class with the password variation
        // flag.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType());
        // GONE, not INVISIBLE: the hidden gap line must take no space.
        assertEquals(View.GONE, editor.findViewById(R.id.login_editor_gapline).getVisibility());

        // The clear icon must react to text set in code, not only to typing.
        input.setText("secret");
        View clear = editor.findViewById(R.id.login_right_icon);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }
}
