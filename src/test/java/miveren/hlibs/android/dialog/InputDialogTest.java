/*
 * Drives the library's InputDialog builders inside a Robolectric activity and checks what each
 * shown dialog displays and when it closes. Every helper reads the most recently shown dialog, so
 * each assertion refers to whatever the line before it opened. When one dialog is shown after
 * another, only the newer one is inspected. Clicks go through the real AlertDialog buttons. The
 * returned showing flag separates dialogs that dismiss from those a validator keeps open.
 */
package miveren.hlibs.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import miveren.hlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {
  /**
   * A fresh activity per test instance, created, started and resumed, hosts every dialog.
   */
  private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

  private static AlertDialog latest() {
    // Drains the main looper first, so any show posted by the builders has happened before the
    // latest dialog is fetched.
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Clicks a button of the latest dialog and tells whether it is still showing. */
  private static boolean click(int which) {
    // The dialog is fetched again after the click so the looper is drained and a posted dismiss
    // takes effect before isShowing is read.
    latest().getButton(which).performClick();
    return latest().isShowing();
  }

  private static String text(int id) {
    return ((TextView) latest().findViewById(id)).getText().toString();
  }

  /** The builders show title and message (in the body's textView when it has one); ShowDialog shows only the message. */
  @Test
  public void buildersShowTheirDialogs() {
    InputDialog.Build(activity, R.string.hn_label, R.string.hn_address).Show();
    // Title and message are joined with a space, so the two resource strings must read Label and
    // Address for this to pass.
    assertEquals("Label Address", text(R.id.alertTitle) + " " + text(android.R.id.message));
    InputDialog.Build(activity, R.string.hn_label, R.string.hn_address, R.layout.hn_lazy_item_list).Show();
    // With a custom body layout that has a textView, the message goes there instead of the
    // standard message view.
    assertEquals("Address", text(R.id.textView));
    InputDialog.Build(activity, "Title", "Message", R.layout.hn_item_one_input).Show();
    assertEquals("Message", text(android.R.id.message));
    // Negative closes the third dialog, so ShowDialog's dialog becomes the latest one.
    assertFalse(click(AlertDialog.BUTTON_NEGATIVE));
    InputDialog.ShowDialog(activity, "Hello");
    assertEquals("Hello", text(android.R.id.message));
    assertTrue(latest().isShowing());
    // ShowDialog hides its positive button; the dialog stays showing with only the message.
    assertEquals(View.GONE, latest().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
  }

  /** Confirm runs its action on OK only. */
  @Test
  public void confirmRunsActionOnOk() {
    List<String> ran = new ArrayList<>();
    // Each call shows a new dialog, so after the negative click a second one is built to test the
    // positive path.
    InputDialog.BuildConfirmDialog(activity, "Delete", "Sure?", () -> ran.add("yes"));
    assertEquals("Sure?", text(android.R.id.message));
    assertFalse(click(AlertDialog.BUTTON_NEGATIVE));
    assertTrue(ran.isEmpty());
    InputDialog.BuildConfirmDialog(activity, "Delete", "Sure?", () -> ran.add("yes"));
    assertFalse(click(AlertDialog.BUTTON_POSITIVE));
    // The action ran exactly once, and only for the OK click.
    assertEquals("[yes]", ran.toString());
  }

  /** String and password inputs (prefilled and selected) stay open, back included, until the validator accepts; so does the validated body builder. */
  @Test
  public void inputsStayOpenUntilValidatorAccepts() {
    List<String> seen = new ArrayList<>();
    // The validator records each text it sees, since add on an ArrayList returns true, and then
    // accepts only texts longer than three characters: old, three long, is refused and Alice, five
    // long, is accepted.
    InputDialog.showGetStringInput(activity, "Name", "old", text -> seen.add(text) && text.length() > 3);
    EditText field = latest().findViewById(R.id.editText);
    // The prefilled text is selected as a whole, so the selection spans its three characters.
    assertEquals(3, field.getSelectionEnd() - field.getSelectionStart());
    assertTrue(click(AlertDialog.BUTTON_POSITIVE));
    // Back is also blocked while the text is invalid.
    latest().onBackPressed();
    assertTrue(latest().isShowing());
    field.setText("Alice");
    assertFalse(click(AlertDialog.BUTTON_POSITIVE));
    // The validator saw the rejected prefilled text and then the accepted one; the back press did
    // not call it.
    assertEquals("[old, Alice]", seen.toString());

    InputDialog.showGetPasswordInput(activity, "Password", text -> text.equals("secret"));
    field = latest().findViewById(R.id.editText);
    // Only the variation bits are compared, since the input type also carries its class bits.
    assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType() & InputType.TYPE_MASK_VARIATION);
    field.setText("guess");
    assertTrue(click(AlertDialog.BUTTON_POSITIVE));
    field.setText("secret");
    assertFalse(click(AlertDialog.BUTTON_POSITIVE));

    List<View> posted = new ArrayList<>();
    // The positive button is set with a null listener; the validator gets the inflated body and
    // passes only a non-empty editText, and the last callback receives the body once accepted.
    InputDialog.Build(activity, R.string.hn_label, 0, R.layout.hn_item_one_input,
        builder -> builder.setPositiveButton(R.string.ok, null), body -> ((EditText) body.findViewById(R.id.editText)).length() > 0, posted::add);
    // An empty field keeps the dialog open and nothing reaches the callback.
    assertTrue(click(AlertDialog.BUTTON_POSITIVE) && posted.isEmpty());
    field = latest().findViewById(R.id.editText);
    field.setText("x");
    assertFalse(click(AlertDialog.BUTTON_POSITIVE));
    // The callback received the body view that holds the editText.
    assertEquals(field.getParent(), posted.get(0));
  }
}
