package com.qualevik.identityx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.sdk.capture.DefaultCaptureActivityFactory;
import com.qualevik.identityx.sdk.capture.advanced.ScriptCaptureActivityClassic;
import com.qualevik.identityx.sdk.capture.advanced.ScriptCaptureActivity;
import com.qualevik.identityx.sdk.capture.advanced.ScriptOptionsActivity;
import com.qualevik.identityx.sdk.capture.standard.CommitCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * A transaction whose policy has a capture script, run
 * from the launcher against the gateway stand-in's script policy (a text PIN factor, then a voice
 * factor), and on this phone, not a Samsung, the fingerprint step of its policy "script-factors"
 * (ScriptInitActivity is tested in ScriptFactorScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptTransactionTest {

    private TestApp app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.start();
        app.enroll("alice");
        tone();
    }

    /** The microphone: a steady tone, in real time. */
    static void tone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i % 16 < 8 ? 3000 : -3000);
                }
                try {
                    Thread.sleep(Math.max(1, size / 8));
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
        app.stop();
    }

    @Test
    public void scriptTransactionRunsItsFactorsAndCompletes() throws Exception {
        app.tap("Approve a new payee");

        ScriptOptionsActivity options = TestApp.open(ScriptOptionsActivity.class);
        RadioGroup verify = (RadioGroup) options.findViewById(R.id.options_verify);
        assertEquals(View.VISIBLE, verify.getVisibility());
        assertEquals("PIN and voice", ((RadioButton) verify.getChildAt(0)).getText().toString());
        assertEquals("PIN only", ((RadioButton) verify.getChildAt(1)).getText().toString());
        assertEquals(0, verify.getCheckedRadioButtonId());
        options.findViewById(R.id.doneButton).performClick();

        Activity capture = TestApp.open(ScriptCaptureActivity.class);
        pin(capture, TestApp.PIN);
        voice(capture);

        TestApp.open(CommitCaptureActivity.class);
        app.relaunch();
        app.pending("Approve a new payee", false);
    }

    @Test
    public void classicActivityRunsTheScriptAndTheTrackerGetsTheAppsEvents() throws Exception {
        MainActivity main = app.activity();
        // A host's screens: the classic script activity, and analytics
        scriptScreen(main, ScriptCaptureActivityClassic.class);
        try {
            app.tap("Approve a new payee");
            Activity capture = TestApp.open(ScriptCaptureActivityClassic.class);
            pin(capture, TestApp.PIN);
            voice(capture);
            TestApp.open(CommitCaptureActivity.class);
            app.relaunch();
            app.pending("Approve a new payee", false);
        } finally {
            main.setCaptureActivityFactory(new DefaultCaptureActivityFactory());
        }
        // The launcher's own tracker: its start, and the transaction's event
        java.util.List<String> logged = new java.util.ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
            logged.add(item.msg);
        }
        assertTrue(logged.contains("activityStart " + MainActivity.class.getName()));
        assertTrue(logged.contains("send {hitType=event, category=Transaction, action=Verify, label=Success, value=0}"));
    }

    @Test
    public void fingerprintStepOnAPhoneWithoutSamsungPassIsNotSupportedAndStops() throws Exception {
        // Not a Samsung, so no fingerprint identifier: each time the step says so and the capture
        // closes without a commit
        for (int i = 0; i < 4; i++) {
            ScriptFactorScreensTest.stops(app, 4, R.string.script_factor_not_supported);
        }
    }

    /** A host's own screen for the capture script, in place of the options screen. */
    static void scriptScreen(MainActivity main, final Class<?> screen) {
        main.setCaptureActivityFactory(new DefaultCaptureActivityFactory() {
            public Class<?> getActivity(int action) {
                return action == IXTransaction.IX_DATA_SCRIPT ? screen : super.getActivity(action);
            }
        });
    }

    /** The text factor's field, typed in and done. */
    static void pin(final Activity capture, String pin) throws Exception {
        EditText field = TestGateway.await(() -> {
            ViewGroup fields = (ViewGroup) capture.findViewById(R.id.identityx_script_knowledge);
            return fields == null ? null : TestApp.find(fields, EditText.class);
        });
        assertEquals("text", field.getTag());
        field.setText(pin);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The voice factor: the phrase shown, recorded from the tone, stopped with the button. */
    static void voice(final Activity capture) throws Exception {
        final Button record = TestGateway.await(() -> {
            Button b = (Button) capture.findViewById(R.id.identityx_script_continue);
            return b != null && b.isEnabled() && b.getVisibility() == View.VISIBLE ? b : null;
        });
        assertEquals("My voice confirms this payment", TestApp.text(capture.getWindow().getDecorView(), R.id.identityx_script_voice_utterance));
        record.performClick();
        assertEquals(capture.getString(R.string.voice_record_stop), record.getText().toString());
        // The level meter shows the tone
        View bar = capture.findViewById(R.id.bar_low_4);
        long end = System.currentTimeMillis() + TestGateway.TIMEOUT_MS;
        while (bar.getVisibility() != View.VISIBLE) {
            assertTrue("no level shown", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        record.performClick();
    }
}
