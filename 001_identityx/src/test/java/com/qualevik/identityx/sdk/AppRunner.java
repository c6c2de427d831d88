/*
 * Drives the app through a scripted session of jobs and prints a text picture of every screen,
 * list and dialog it meets. run() registers this object as TestApp's watcher, so the screen, typed
 * and dialog callbacks print as each activity, typed entry or dialog comes up. The main and list
 * helpers print the pending page and list rows on demand. The texts helpers flatten a view tree
 * into one line. The watcher is cleared and the app stopped in the finally block, whether the
 * script finishes or an assertion stops it.
 */
package com.qualevik.identityx.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualevik.identityx.api.IXQRCodeParser;
import com.qualevik.identityx.sdk.capture.OTPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric, and runs jobs 1 to 4 as a new user would, printing what
 * each screen shows: the launcher is built, the gateway's enrollment code (system property
 * "code", as the gateway stand-in prints it) is typed into the scanner, the user enrolls, verifies
 * transactions (one with a one-time password back, one after a wrong PIN), declines two, and
 * looks at the history. Without "code" it starts a gateway stand-in of its own.
 * <p>
 * Not a test: surefire's default includes skip it. Run it with
 * {@code mvn -q test -pl 001_identityx -am -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false -Dcode=...}
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner implements TestApp.Watcher {

    @Test
    public void run() throws Exception {
        String code = System.getProperty("code");
        // Set before the app starts, so that the screens shown while it starts are printed too.
        TestApp.watcher = this;
        TestApp app = code == null ? TestApp.start() : TestApp.start(code);
        try {
            // A code that carries the user id asks for none; otherwise the user types "alice".
            String codeUser = new IXQRCodeParser(app.code).getUserId();
            // The user id is null when the code carries none; then enroll below gets "alice" to
            // type.
            String user = codeUser != null ? codeUser : "alice";
            main(app, "The app starts");

            say("Job 1: scan the enrollment code and enroll as " + user);
            app.enroll(app.code, codeUser != null ? null : user);
            // The flag is true where the row is expected on the pending list and false once it has
            // gone, as the calls around each verify show.
            app.pending("Sign in to Demo Bank", true);
            main(app, "Enrolled");

            say("Job 2: verify a transaction with the PIN; a one-time password comes back");
            app.verify("Pay 25.00 EUR to Corner Shop", TestApp.PIN);
            OTPActivity otp = TestApp.open(OTPActivity.class);
            // Copy, then back, then a relaunch rebuild the main screen before its pending list is
            // read again.
            otp.findViewById(R.id.copyButton).performClick();
            System.out.println("   copied to the clipboard: " + ((ClipboardManager) otp.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
            otp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            app.relaunch();
            main(app, "Verified", app.pending("Pay 25.00 EUR to Corner Shop", false));

            say("Job 2: a wrong PIN, then the right one");
            // "0000" serves as the wrong PIN, so the script relies on it differing from
            // TestApp.PIN; the row must still be pending afterwards.
            app.verify("Sign in to Demo Bank", "0000");
            TestApp.dialog();
            app.relaunch();
            app.pending("Sign in to Demo Bank", true);
            app.verify("Sign in to Demo Bank", TestApp.PIN);
            app.relaunch();
            main(app, "Verified", app.pending("Sign in to Demo Bank", false));

            say("Job 3: decline one transaction, and report another as fraud");
            // false is the plain decline and true the fraud report, matching the Job 3 heading.
            app.decline("Transfer 500.00 EUR", false);
            app.pending("Transfer 500.00 EUR", false);
            app.decline("Change postal address", true);
            main(app, "Declined", app.pending("Change postal address", false));

            say("Job 4: the history (pages of ten, loaded as the list scrolls)");
            list("History", TestApp.showing(app.page(1), "Transfer 500.00 EUR", true));
        } catch (AssertionError e) {
            // The dialog still open when a screen failed to come is printed, so the output shows
            // what stopped the script.
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown != null && shown.isShowing()) {
                dialog(shown);
            }
            say("Stopped: a screen did not come. The gateway stand-in keeps what it was told until it stops,"
                    + " so restart it before running the app again.");
            // Rethrown after printing so the run still fails.
            throw e;
        } finally {
            TestApp.watcher = null;
            app.stop();
        }
    }

    private static void say(String text) {
        System.out.println();
        System.out.println("### " + text);
    }

    private static void main(TestApp app, String heading) {
        // The first pager item's view holds the pending list; the first ListView found in it is
        // printed.
        main(app, heading, TestApp.find(app.activity().pager_adapter.getItem(0).getView(), ListView.class));
    }

    private static void main(TestApp app, String heading, ListView pending) {
        // The current page index picks its title; for example, titles [Pending, History] and page
        // 1 print "History".
        System.out.println("== Main screen (" + heading + "): pages " + app.activity().getPageTitles()
                + ", page " + app.activity().getPageTitles().get(app.activity().getPage()));
        list("Pending", pending);
    }

    private static void list(String heading, ListView list) {
        // A list with no adapter yet counts as zero rows instead of failing.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        System.out.println("   " + heading + ": " + count + " row(s)");
        for (int i = 0; i < count; i++) {
            // No convertView is passed, so each row is built fresh and reads its own data.
            System.out.println("   - " + texts(list.getAdapter().getView(i, null, list)));
        }
    }

    /** The texts a view tree shows, in order, separated by " | ". */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (view instanceof EditText) {
                CharSequence hint = ((EditText) view).getHint();
                // Fields show in brackets, with the hint when empty: an empty field hinted "PIN"
                // gives "[PIN]", and one with no hint gives "[]", which is still printed.
                text = "[" + (text.length() > 0 ? text : hint != null ? hint : "") + "]";
            } else if (view instanceof Button) {
                // Button and EditText are TextView subclasses, so they are matched here before the
                // ViewGroup branch.
                text = "(" + text + ")";
            }
            if (text.length() > 0) {
                // The separator goes only between entries, and newlines become spaces, so a row
                // prints as one line like "Hi | (OK)".
                out.append(out.length() > 0 ? " | " : "").append(text.replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Override
    public void screen(Activity activity) {
        // android.R.id.content is the root of the activity's own layout, so the window decor and
        // action bar are left out.
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + "): "
                + texts(activity.findViewById(android.R.id.content)));
    }

    @Override
    public void typed(EditText field, String text) {
        System.out.println("   typed: " + text);
    }

    @Override
    public void dialog(AlertDialog dialog) {
        ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
        StringBuilder out = new StringBuilder("-- Dialog");
        if (shadow.getTitle() != null && shadow.getTitle().length() > 0) {
            out.append(" \"").append(shadow.getTitle()).append('"');
        }
        if (shadow.getMessage() != null && shadow.getMessage().length() > 0) {
            out.append(": ").append(shadow.getMessage().toString().replace('\n', ' '));
        } else if (dialog.getListView() != null) {
            out.append(": ");
            for (CharSequence item : shadow.getItems()) {
                out.append('[').append(item).append("] ");
            }
        }
        // Buttons are printed positive, neutral, then negative, each only if visible and labelled,
        // e.g. "-- Dialog "Title": text (OK) (Cancel)".
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) {
                out.append(" (").append(button.getText()).append(')');
            }
        }
        System.out.println(out);
    }
}
