package com.qualevik.identityx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.api.IXPolicy;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.IXVerifyIdentityPolicy;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.sdk.capture.CaptureController;
import com.qualevik.identityx.sdk.capture.DefaultCaptureActivityFactory;
import com.qualevik.identityx.sdk.capture.advanced.ScriptCaptureActivity;
import com.qualevik.identityx.sdk.capture.advanced.ScriptCaptureActivityClassic;
import com.qualevik.identityx.sdk.capture.advanced.ScriptInitActivity;
import com.qualevik.identityx.sdk.capture.advanced.ScriptOptionsActivity;
import com.qualevik.identityx.sdk.capture.standard.CommitCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.FaceCaptureActivity;
import com.qualevik.identityx.sdk.internal.common.CameraPreview;
import com.qualevik.identityx.sdk.internal.script.ScriptFactorFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The script factor screens that the gateway stand-in's policy "script-factors" offers,
 * one verify option each: face, face and PIN, voice and face, spoken digits, fingerprint and a
 * security question; each is run from the pending transaction to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptFactorScreensTest {

    static final String TRANSACTION = "Open a savings account";

    private TestApp app;

    @Before
    public void setUp() throws Exception {
        // A Samsung phone (the fingerprint step asks Samsung Pass) with a front camera
        ShadowBuild.setManufacturer("samsung");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        app = TestApp.start();
        app.enroll("alice");
        ScriptTransactionTest.tone();
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
        app.stop();
    }

    @Test
    public void faceScreenRefusesAFrameWithNoFaceThenTakesABlink() throws Exception {
        Activity capture = capture(0);
        frame(capture, -1);
        shows(capture, R.string.script_face_not_detected);
        blink(capture);
        committed();
    }

    @Test
    public void faceAndPinScreenAsksForAnEmptyPinThenTakesPinAndFace() throws Exception {
        Activity capture = capture(1);
        ScriptTransactionTest.pin(capture, "");
        shows(capture, R.string.script_knowledge_input_required);
        ScriptTransactionTest.pin(capture, TestApp.PIN);
        blink(capture);
        committed();
    }

    @Test
    public void voiceAndFaceScreenTakesThePhraseThenAFace() throws Exception {
        Activity capture = capture(2);
        ScriptTransactionTest.voice(capture);
        // The phrase accepted, the preview fills the screen
        TestGateway.await(() -> capture.findViewById(R.id.identityx_script_voice_utterance).getVisibility() == View.GONE ? capture : null);
        frame(capture, -1);
        shows(capture, R.string.script_face_not_detected);
        blink(capture);
        committed();
    }

    @Test
    public void spokenDigitsScreenRecordsWhileTheDigitsScroll() throws Exception {
        Activity capture = capture(3);
        Button record = TestGateway.await(() -> (Button) capture.findViewById(R.id.identityx_script_record_btn));
        assertEquals("4", TestApp.text(capture.getWindow().getDecorView(), R.id.tp_counter_view));
        record.performClick();
        // The digits scroll by; their end stops the recording, which is sent
        TestGateway.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        });
        committed();
    }

    @Test
    public void spokenDigitsRefusedByTheGatewayAreOfferedAgainFromTheFirst() throws Exception {
        ListView list = app.pending(TRANSACTION, true);
        IXTransaction account = (IXTransaction) list.getItemAtPosition(TestApp.row(list, TRANSACTION));
        Activity capture = capture(3);
        Button record = TestGateway.await(() -> (Button) capture.findViewById(R.id.identityx_script_record_btn));
        // Processed on another channel while the digits are said: the gateway refuses them
        MainActivityTest.declineElsewhere(account);
        record.performClick();
        // The digits' end sends them; the refusal is shown, and the digits are offered again
        final String refused = capture.getString(R.string.error_651);
        TestGateway.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && refused.equals(shadowOf(dialog).getMessage().toString()) ? dialog : null;
        });
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(capture.getString(R.string.voice_record_start), record.getText().toString());
        assertEquals("4", TestApp.text(capture.getWindow().getDecorView(), R.id.tp_counter_view));
        assertEquals(refused, TestApp.dialog());
    }

    @Test
    public void fingerprintScreenRegistersAFingerThenIdentifiesIt() throws Exception {
        LinkedBlockingQueue<String> results = app.transactionResults();
        // No finger yet: Yes registers one and closes the capture without a commit
        stops(app, 4, R.string.fingerprint_not_registered);
        // Samsung Pass identifies it; MATCH is sent, then the commit
        capture(4);
        committed();
        assertEquals("OK null", TestGateway.await(() -> results.poll()));
    }

    /**
     * The verify option at that index chosen: its capture shows that message, whose button
     * closes it, and it goes away as the system does after finish(), without a commit (nothing
     * is sent); the main screen back, with the transaction still pending.
     */
    static void stops(TestApp app, int option, int message) throws Exception {
        choose(app, option);
        ActivityController<ScriptCaptureActivity> capture = Robolectric.buildActivity(ScriptCaptureActivity.class,
                TestApp.next(ScriptCaptureActivity.class)).setup();
        assertEquals(capture.get().getString(message), TestApp.dialog());
        TestGateway.await(() -> capture.get().isFinishing() ? capture : null);
        capture.pause().stop().destroy();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        app.main.restart().resume();
        app.pending(TRANSACTION, true);
    }

    @Test
    public void questionScreenWaitsForAnAnswerThenCompletes() throws Exception {
        Activity capture = capture(5);
        EditText answer = TestGateway.await(() -> (EditText) capture.findViewById(R.id.identityx_script_qa_answer));
        assertEquals("Name of your first pet?", ((Spinner) capture.findViewById(R.id.identityx_script_qa_question)).getSelectedItem().toString());
        answer.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        answer.setText("Rex");
        answer.onEditorAction(EditorInfo.IME_ACTION_DONE);
        committed();
    }

    @Test
    public void scriptedVerifyIdentityRefusesAWrongPinAndVerifiesTheRightOne() throws Exception {
        LinkedBlockingQueue<String> results = app.transactionResults();
        MainActivity main = app.activity();
        main.setCaptureActivityFactory(new DefaultCaptureActivityFactory() {
            public Class<?> getActivity(int action) {
                return action == IXTransaction.IX_DATA_SCRIPT ? ScriptInitActivity.class : super.getActivity(action);
            }
        });
        try {
            // A host's own policy: a script with one verify option, a PIN
            IXVerifyIdentityPolicy policy = new IXVerifyIdentityPolicy("script");
            policy.setScript("{\"Pin\":{\"version\":\"3.0\",\"language\":\"en\",\"capture\":[{\"name\":\"text\",\"id\":\"pin\","
                    + "\"layouts\":[{\"type\":\"keypad\",\"items\":[{\"key\":\"text\",\"label\":\"PIN\"}]}]}],"
                    + "\"options\":{\"enrollment\":[],\"verification\":[{\"id\":\"1\",\"description\":\"PIN\",\"activities\":[\"pin\"]}]}}}");
            main.startTransaction(policy, "SP1");
            TestApp.open(ScriptInitActivity.class);
            Activity capture = TestApp.open(ScriptCaptureActivity.class);
            ScriptTransactionTest.pin(capture, "0000");
            shows(capture, R.string.script_knowledge_verify_failed);
            ScriptTransactionTest.pin(capture, TestApp.PIN);
            TestApp.open(CommitCaptureActivity.class);
            assertEquals("OK null", TestGateway.await(() -> results.poll()));
        } finally {
            main.setCaptureActivityFactory(new DefaultCaptureActivityFactory());
        }
    }

    @Test
    public void faceStepWhoseBlinkCheckNamesNoThresholdTakesABlink() throws Exception {
        LinkedBlockingQueue<String> results = app.transactionResults();
        // One face step, its blink check with no threshold
        oneStep("image", "{\"image\":{\"liveness\":[{\"method\":\"BLINK\"}]}}");
        blink(TestApp.open(ScriptCaptureActivity.class));
        TestApp.open(CommitCaptureActivity.class);
        assertEquals("OK null", TestGateway.await(() -> results.poll()));
    }

    @Test
    public void faceEnrolledByScriptHasItsChallengeKeyWhenItsStepStarts() throws Exception {
        enrollFace();
        TestApp.open(ScriptOptionsActivity.class);
        TestApp.open(ScriptCaptureActivity.class);
        challengeKeyAtFaceStep();
    }

    @Test
    public void faceEnrolledByTheClassicScreenHasItsChallengeKeyWhenItsStepStarts() throws Exception {
        MainActivity main = app.activity();
        ScriptTransactionTest.scriptScreen(main, ScriptCaptureActivityClassic.class);
        try {
            enrollFace();
            // Started as the host's own options screen starts it: with the face chosen to enroll
            Robolectric.buildActivity(ScriptCaptureActivityClassic.class,
                    TestApp.next(ScriptCaptureActivityClassic.class).putExtra("option-enroll", 0)).setup();
            challengeKeyAtFaceStep();
        } finally {
            main.setCaptureActivityFactory(new DefaultCaptureActivityFactory());
        }
    }

    @Test
    public void enrollmentOptionsStartAtTheFirstWhicheverWayTheUserVerifies() throws Exception {
        // The user once chose to verify with the face and a PIN, the second option
        choose(app, 1);
        TestApp.next(ScriptCaptureActivity.class);
        app.main.restart().resume();
        // A host's own enrollment: verify by face or by face and PIN, enroll a face or a voice
        IXPolicy policy = new IXPolicy();
        policy.setScript("{\"Enroll\":{\"version\":\"3.0\",\"language\":\"en\",\"capture\":[{\"name\":\"image\",\"id\":\"face\"},"
                + "{\"name\":\"face-password\",\"id\":\"face-pin\"},{\"name\":\"voice\",\"id\":\"voice\"}],\"options\":{"
                + "\"enrollment\":[{\"id\":\"1\",\"description\":\"Face\",\"activities\":[\"face\"]},{\"id\":\"2\",\"description\":\"Voice\",\"activities\":[\"voice\"]}],"
                + "\"verification\":[{\"id\":\"1\",\"description\":\"Face\",\"activities\":[\"face\"]},{\"id\":\"2\",\"description\":\"Face and PIN\",\"activities\":[\"face-pin\"]}]}}}");
        app.activity().startTransaction(app.activity().getService().createTransaction(policy, "SP1", "Enroll"));
        ScriptOptionsActivity options = TestApp.open(ScriptOptionsActivity.class);
        assertEquals(1, ((RadioGroup) options.findViewById(R.id.options_verify)).getCheckedRadioButtonId());
        assertEquals(0, ((RadioGroup) options.findViewById(R.id.options_enroll)).getCheckedRadioButtonId());
    }

    /**
     * A host's own verify-identity policy started, a script of one step (that factor, with those
     * properties) as its one verify option; its options screen passed.
     */
    private void oneStep(String factor, String properties) throws Exception {
        IXVerifyIdentityPolicy policy = new IXVerifyIdentityPolicy("script");
        policy.setScript("{\"Step\":{\"version\":\"3.0\",\"language\":\"en\",\"capture\":[{\"name\":\"" + factor + "\",\"id\":\"step\","
                + "\"properties\":" + properties + ",\"layouts\":[{\"type\":\"collection\",\"title\":\"Step\"}]}],"
                + "\"options\":{\"enrollment\":[],\"verification\":[{\"id\":\"1\",\"description\":\"Step\",\"activities\":[\"step\"]}]}}}");
        app.activity().startTransaction(policy, "SP1");
        TestApp.open(ScriptOptionsActivity.class);
    }

    /** A host's own enrollment policy: a script whose one enrollment option is a face. */
    private void enrollFace() {
        IXPolicy policy = new IXPolicy();
        policy.setScript("{\"Face\":{\"version\":\"3.0\",\"language\":\"en\",\"capture\":[{\"name\":\"image\",\"id\":\"face\","
                + "\"layouts\":[{\"type\":\"collection\",\"title\":\"Blink\"}]}],"
                + "\"options\":{\"enrollment\":[{\"id\":\"1\",\"description\":\"Face\",\"activities\":[\"face\"]}],\"verification\":[]}}}");
        app.activity().startTransaction(app.activity().getService().createTransaction(policy, "SP1", "Enroll a face"));
    }

    /** The script done, the face step starts: the face carries the public key of its challenge. */
    private static void challengeKeyAtFaceStep() throws Exception {
        TestApp.next(FaceCaptureActivity.class);
        IXFactor face = (IXFactor) CaptureController.getInstance().getTransaction().getBiometrics().getFactors().firstElement();
        assertEquals("image", face.getName());
        assertNotNull(face.getMetadata().get("ChallengeKey"));
    }

    @Test
    public void audioStepGivenTheVoiceScreenByTheHostIsNotSupported() throws Exception {
        MainActivity main = app.activity();
        // A host's screens: the voice screen for audio steps too
        main.setCaptureActivityFactory(new DefaultCaptureActivityFactory() {
            public ScriptFactorFragment getScriptFragment(String type) {
                return super.getScriptFragment("audio".equals(type) ? "voice" : type);
            }
        });
        try {
            oneStep("audio", "{}");
            Activity capture = TestApp.open(ScriptCaptureActivity.class);
            assertEquals(capture.getString(R.string.script_not_supported), TestApp.dialog());
        } finally {
            main.setCaptureActivityFactory(new DefaultCaptureActivityFactory());
        }
    }

    @Test
    public void optionScreensRestoredWithoutTheirTransactionClose() throws Exception {
        // The process restarted on an option screen: the capture has no transaction any more
        noTransaction();
        assertTrue(Robolectric.buildActivity(ScriptOptionsActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ScriptInitActivity.class).setup().get().isFinishing());
    }

    /** The capture controller as a restarted process has it: with no transaction. */
    static void noTransaction() throws Exception {
        Field transaction = CaptureController.class.getDeclaredField("transaction");
        transaction.setAccessible(true);
        transaction.set(CaptureController.getInstance(), null);
    }

    /** The capture's end: the commit, then the main screen without the transaction. */
    private void committed() throws Exception {
        TestApp.open(CommitCaptureActivity.class);
        app.relaunch();
        app.pending(TRANSACTION, false);
    }

    /** The transaction tapped, the verify option at that index chosen; its capture screen. */
    private Activity capture(int option) throws Exception {
        choose(app, option);
        return TestApp.open(ScriptCaptureActivity.class);
    }

    /** The transaction tapped and the verify option at that index chosen. */
    private static void choose(TestApp app, int option) throws Exception {
        app.tap(TRANSACTION);
        ScriptOptionsActivity options = TestApp.open(ScriptOptionsActivity.class);
        ((RadioGroup) options.findViewById(R.id.options_verify)).check(option);
        options.findViewById(R.id.doneButton).performClick();
    }

    /** A face, a blink (its eye band brighter), then a frame that is sent. */
    static void blink(Activity capture) throws Exception {
        frame(capture, 0);
        frame(capture, 60);
        frame(capture, 60);
    }

    /** Waits for the script screen's message line to show that message. */
    static void shows(final Activity capture, int message) throws Exception {
        final String text = capture.getString(message);
        TestGateway.await(() -> text.equals(TestApp.text(capture.getWindow().getDecorView(), R.id.identityx_script_message)) ? text : null);
    }

    /**
     * A 640x480 NV21 camera frame through the preview's callback: a face (stripes, with the eye
     * band that much brighter), or for eyes below 0 a flat grey one (no face).
     */
    static void frame(final Activity capture, int eyes) throws Exception {
        CameraPreview preview = TestGateway.await(() -> TestApp.find(capture.getWindow().getDecorView(), CameraPreview.class));
        Field field = CameraPreview.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; eyes >= 0 && i < 640 * 480; i++) {
            int x = i % 640;
            int y = i / 640;
            nv21[i] = (byte) ((x / 8 % 2 == 0 ? 60 : 160) + (y >= 120 && y < 240 ? eyes : 0));
        }
        shadowOf((Camera) field.get(preview)).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
