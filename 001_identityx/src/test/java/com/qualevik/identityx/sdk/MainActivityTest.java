/*
 * Drives the app end to end under Robolectric as a user would from the launcher, against a
 * TestGateway. Each test gets a fresh TestApp from setUp and stops it in tearDown. Tests enroll
 * through a scanned code, tap pending transactions and fill the capture screens. They then check
 * what lands in Settings, the pending and history lists, dialogs and the clipboard. The helpers
 * build camera JPEGs and read history results. They also create and decline transactions through
 * IXService directly, as another channel of the user would, so that the gateway changes state
 * outside the screens under test.
 */
package com.qualevik.identityx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXServiceListener;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.IXTransactionListener;
import com.qualevik.identityx.sdk.capture.OTPActivity;
import com.qualevik.identityx.sdk.capture.advanced.ScriptCaptureActivity;
import com.qualevik.identityx.sdk.capture.advanced.ScriptOptionsActivity;
import com.qualevik.identityx.sdk.capture.standard.CommitCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.DuressPinCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.FaceCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.PinCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.UserIdCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.VoiceCaptureActivity;
import com.qualevik.identityx.sdk.service.ServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's jobs as a new user runs them from the launcher, against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Created in setUp and stopped in tearDown, so no gateway or screen state carries over from
     * one test to the next.
     */
    private TestApp app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.start();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void enrollsFromTheScannedCode() throws Exception {
        app.enroll("alice");

        // Enrollment is checked through what it persisted: the user id, the enrolled flag, and
        // exactly one server entry that points at this test's gateway URL for that user.
        Settings settings = new Settings(app.activity());
        assertEquals("alice", settings.getString("user.id"));
        assertTrue(settings.getBoolean("user.enrolled"));
        List<ServerConfiguration> servers = settings.getServerConfigurationList();
        assertEquals(1, servers.size());
        assertEquals(app.gateway.url(), servers.get(0).getDeviceGateway());
        assertEquals("alice", servers.get(0).getUser());
        // refreshed: alice's pending transactions
        app.pending("Sign in to Demo Bank", true);
    }

    @Test
    public void aCodeThatCarriesTheUserIdAsksForNone() throws Exception {
        // The user id rides in the code itself, and the assertions show it is stored just as a
        // typed one would be.
        app.enroll(app.code + "&id=carol", null);

        Settings settings = new Settings(app.activity());
        assertEquals("carol", settings.getString("user.id"));
        assertTrue(settings.getBoolean("user.enrolled"));
    }

    @Test
    public void verifiesWithThePinAndShowsTheOneTimePassword() throws Exception {
        app.enroll("alice");

        app.tap("Pay 25.00 EUR to Corner Shop");
        PinCaptureActivity pin = TestApp.open(PinCaptureActivity.class);
        // The verify PIN screen has no confirm field, unlike the enrollment PIN screen that
        // harmlessMistakesShowTheirMessages drives.
        assertNull(pin.findViewById(R.id.confirm));
        TestApp.enter(TestApp.type(pin, R.id.pin, TestApp.PIN));
        // The commit screen opening shows the PIN was accepted; the one-time password screen
        // follows it.
        TestApp.open(CommitCaptureActivity.class);

        OTPActivity otp = TestApp.open(OTPActivity.class);
        String code = TestApp.text(otp.getWindow().getDecorView(), R.id.otp);
        // The code is the failure message, so a wrong format shows the actual value; it must be
        // exactly six digits.
        assertTrue(code, code.matches("[0-9]{6}"));
        otp.findViewById(R.id.copyButton).performClick();
        assertEquals(code, ((ClipboardManager) otp.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        // Back leaves the OTP screen; after the relaunch the paid transaction must be gone from
        // the pending list.
        otp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.relaunch();
        app.pending("Pay 25.00 EUR to Corner Shop", false);
    }

    @Test
    public void verifiesWithTheFaceOrTheVoiceWhereThePolicyAsks() throws Exception {
        app.enroll("alice");

        app.tap("Change postal address");
        FaceCaptureActivity face = TestApp.open(FaceCaptureActivity.class);
        // Robolectric's camera takes no picture: the test hands the screen the camera's JPEG.
        face.onPictureTaken(photo(true), null);
        face.findViewById(R.id.doneButton).performClick();
        TestApp.open(CommitCaptureActivity.class);
        app.relaunch();
        app.pending("Change postal address", false);

        app.tap("Transfer 500.00 EUR");
        VoiceCaptureActivity voice = TestApp.open(VoiceCaptureActivity.class);
        assertEquals("My voice confirms this payment", TestApp.text(voice.getWindow().getDecorView(), R.id.utterance));
        // The two taps of record bracket about 200 ms of recording.
        voice.findViewById(R.id.record).performClick();
        Thread.sleep(200);
        voice.findViewById(R.id.record).performClick();
        TestApp.open(CommitCaptureActivity.class);
        app.relaunch();
        app.pending("Transfer 500.00 EUR", false);
    }

    @Test
    public void aWrongPinShowsTheErrorAndTheUserTriesAgain() throws Exception {
        app.enroll("alice");

        app.verify("Sign in to Demo Bank", "0000");
        // A wrong PIN shows the trust error; after the relaunch the same transaction is still
        // pending, so the right PIN can be tried.
        assertTrue(TestApp.dialog().contains("Failed to establish trust"));
        app.relaunch();

        app.verify("Sign in to Demo Bank", TestApp.PIN);
        app.relaunch();
        app.pending("Sign in to Demo Bank", false);
    }

    @Test
    public void theLastWrongPinAllowedClosesTheApp() throws Exception {
        app.enroll("alice");

        // Runs for attempt 1 and 2, so two wrong PINs with their dialogs dismissed; the third,
        // below, is the last one allowed.
        for (int attempt = 1; attempt < 3; attempt++) {
            app.verify("Sign in to Demo Bank", "0000");
            TestApp.dialog();
            app.relaunch();
        }
        app.verify("Sign in to Demo Bank", "0000");
        // The last failure's dialog text starts with the max-retry error code followed by a comma.
        assertTrue(TestApp.dialog().startsWith(ServiceActivity.ERROR_MAX_RETRY_ATTEMPTS + ","));
        app.relaunch();
        // After that dialog the main activity is finishing, which is the app closing.
        assertTrue(app.activity().isFinishing());
    }

    @Test
    public void declinesAsFraudOrNot() throws Exception {
        app.enroll("alice");

        // The second argument marks the decline as fraud or not; either way the transaction leaves
        // the pending list.
        app.decline("Transfer 500.00 EUR", false);
        app.pending("Transfer 500.00 EUR", false);
        app.decline("Pay 25.00 EUR to Corner Shop", true);
        app.pending("Pay 25.00 EUR to Corner Shop", false);

        // The main screen's page at index 1 holds the history; showing waits for that row, and
        // each row's result text tells fraud from a plain decline.
        ListView history = TestApp.showing(app.page(1), "Pay 25.00 EUR to Corner Shop", true);
        assertEquals("FRAUD", result(history, "Pay 25.00 EUR to Corner Shop"));
        assertEquals("DECLINED", result(history, "Transfer 500.00 EUR"));
    }

    @Test
    public void historyLoadsTheNextPageAsTheListScrolls() throws Exception {
        app.enroll("alice");
        app.pending("Sign in to Demo Bank", true);
        // The sign-in is confirmed pending first, then eleven more transactions are made and
        // declined elsewhere, so history has twelve entries.
        processed(11);

        // eleven declined and one expired, latest first: the expired one is on the second page
        ListView history = TestApp.showing(app.page(1), "Old payment 11", true);
        // Ten rows per page: with twelve entries, the oldest, the sign-in, is not loaded until the
        // list reaches row 9, its last.
        assertEquals(10, history.getAdapter().getCount());
        TestApp.showing(history, "Sign in to Demo Bank", false);
        history.setSelection(9);
        TestApp.showing(history, "Sign in to Demo Bank", true);
        assertTrue(history.getAdapter().getCount() > 10);

        // a later page that fails shows its error and leaves the pages shown
        int shown = history.getAdapter().getCount();
        // With the gateway stopped, the next page request fails; showing(null) waits for the
        // error, and the rows already loaded must stay.
        app.gateway.stop();
        history.setSelection(shown - 1);
        TestApp.showing(null);
        assertEquals(shown, history.getAdapter().getCount());
    }

    @Test
    public void harmlessMistakesShowTheirMessages() throws Exception {
        // Only the scan, then the enroll-device entry, so that each enrollment screen can be fed
        // bad input.
        app.scan(app.code);
        app.tap(app.activity().getString(R.string.transaction_title_enroll_device));

        Activity screen = TestApp.open(UserIdCaptureActivity.class);
        // A user id with a space is refused with userid_error; the corrected id moves on to the
        // PIN screen.
        TestApp.enter(TestApp.type(screen, R.id.userid, "alice smith"));
        assertEquals(screen.getString(R.string.userid_error), TestApp.dialog());
        TestApp.enter(TestApp.type(screen, R.id.userid, "alice"));

        screen = TestApp.open(PinCaptureActivity.class);
        // Confirming with both fields empty gives pin_empty; then a confirm of 4321, which differs
        // from the PIN, gives pin_mismatch.
        TestApp.enter(TestApp.type(screen, R.id.confirm, ""));
        assertEquals(screen.getString(R.string.pin_empty), TestApp.dialog());
        TestApp.type(screen, R.id.pin, TestApp.PIN);
        TestApp.enter(TestApp.type(screen, R.id.confirm, "4321"));
        assertEquals(screen.getString(R.string.pin_mismatch), TestApp.dialog());
    }

    @Test
    public void errorCodesShowTheAppsTexts() throws Exception {
        // A fresh start: no server yet
        assertEquals(app.activity().getString(R.string.error_minus_1), TestApp.dialog());

        // A script transaction processed on another channel while its capture runs
        app.enroll("alice");
        ListView list = app.pending("Approve a new payee", true);
        // The transaction object is read from its list row before the tap, so that it can be
        // declined directly while its capture runs.
        IXTransaction payee = (IXTransaction) list.getItemAtPosition(TestApp.row(list, "Approve a new payee"));
        app.tap("Approve a new payee");
        TestApp.open(ScriptOptionsActivity.class).findViewById(R.id.doneButton).performClick();
        Activity capture = TestApp.open(ScriptCaptureActivity.class);
        // Declined while the script capture is open, the transaction then fails on the PIN step,
        // and the dialog shows the error_651 text.
        declineElsewhere(payee);
        ScriptTransactionTest.pin(capture, TestApp.PIN);
        assertEquals(capture.getString(R.string.error_651), TestApp.dialog());
    }

    @Test
    public void enrollsWithFaceAndVoiceAfterAPhotoWithoutAFaceIsRefused() throws Exception {
        // The code carries the user id, so the app asks for none.
        app.scan(app.code + "&id=faye");
        app.tap(app.activity().getString(R.string.transaction_title_enroll_device));
        Activity screen = TestApp.open(PinCaptureActivity.class);
        // Enrollment asks for a PIN and then a duress PIN, each typed twice.
        TestApp.type(screen, R.id.pin, TestApp.PIN);
        TestApp.enter(TestApp.type(screen, R.id.confirm, TestApp.PIN));
        screen = TestApp.open(DuressPinCaptureActivity.class);
        TestApp.type(screen, R.id.pin, TestApp.DURESS_PIN);
        TestApp.enter(TestApp.type(screen, R.id.confirm, TestApp.DURESS_PIN));

        final FaceCaptureActivity face = TestApp.open(FaceCaptureActivity.class);
        // A photo without the dark box brings the photo_valid toast and keeps the done button
        // hidden; the second photo, with the box, makes it appear.
        face.onPictureTaken(photo(false), null);
        assertEquals(face.getString(R.string.photo_valid), TestGateway.await(() -> ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, face.findViewById(R.id.doneButton).getVisibility());
        face.onPictureTaken(photo(true), null);
        TestGateway.await(() -> face.findViewById(R.id.doneButton).getVisibility() == View.VISIBLE ? face : null)
                .findViewById(R.id.doneButton).performClick();

        VoiceCaptureActivity voice = TestApp.open(VoiceCaptureActivity.class);
        assertEquals("My voice confirms this payment", TestApp.text(voice.getWindow().getDecorView(), R.id.utterance));
        // Three recordings, each a start and stop about 200 ms apart, before the commit screen
        // opens.
        for (int i = 0; i < 3; i++) {
            voice.findViewById(R.id.record).performClick();
            Thread.sleep(200);
            voice.findViewById(R.id.record).performClick();
        }
        TestApp.open(CommitCaptureActivity.class);
        app.relaunch();
        assertTrue(new Settings(app.activity()).getBoolean("user.enrolled"));
    }

    /** A portrait JPEG: flat grey, or with a darker box in the middle (a face to the engine). */
    private static byte[] photo(boolean withFace) {
        // A 480x640 portrait bitmap filled light grey.
        Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.LTGRAY);
        if (withFace) {
            int[] dark = new int[180 * 280];
            Arrays.fill(dark, Color.DKGRAY);
            // A 180-wide, 280-tall box at x 150, y 180: (480 - 180) / 2 = 150 and (640 - 280) / 2
            // = 180, so it sits centred, spanning x 150 to 329 and y 180 to 459.
            photo.setPixels(dark, 0, 180, 150, 180, 180, 280);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compressed as JPEG at quality 90, the form the camera's picture callback hands the face
        // screen.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** The result shown in the history row of that transaction. */
    private static String result(ListView list, String description) throws Exception {
        // The row is found by its description text, and its result view is read.
        return TestApp.text(TestApp.view(list, description), R.id.result);
    }

    /**
     * n transactions of the enrolled user made on the gateway and declined, through the core,
     * as another of the user's channels would: "Old payment 1" first; once the start's own
     * calls (such as its key refresh) are done, so that none reaches this listener.
     */
    private void processed(int n) throws Exception {
        // Waits for the gateway to go idle first, so that the start's own calls end before the
        // listener is swapped.
        TestGateway.awaitIdle();
        IXService service = IXService.getInstance(app.activity());
        TestGateway.Calls calls = new TestGateway.Calls("progress", "cancel");
        service.setListener(calls.as(IXServiceListener.class));
        for (int i = 1; i <= n; i++) {
            service.createTransaction("SP1", "pin", "H" + i, "Old payment " + i);
            // next waits for the transactionReceived callback, whose first argument is the new
            // transaction. Descriptions run Old payment 1 to n, so with n = 11 the latest is Old
            // payment 11, the first history row.
            declineElsewhere((IXTransaction) calls.next("transactionReceived")[0]);
        }
        // Hands the listener back to the main activity; without this the main screen would miss
        // later service callbacks.
        service.setListener(app.activity());
    }

    /** The transaction declined through the core, as another of the user's channels would. */
    static void declineElsewhere(IXTransaction transaction) throws Exception {
        TestGateway.Calls declined = new TestGateway.Calls("transactionSubmitted");
        // Declines without marking fraud; next blocks until transactionSucceeded, so the gateway
        // has recorded the decline before the caller goes on.
        transaction.decline(false, declined.as(IXTransactionListener.class), null);
        declined.next("transactionSucceeded");
    }

    @Test
    public void voiceScreenRestoredWithoutItsTransactionWaits() throws Exception {
        // The process restarted on the voice screen: the capture has no transaction any more
        ScriptFactorScreensTest.noTransaction();
        // Set up with an empty saved-state Bundle, as a restored activity is.
        VoiceCaptureActivity voice = Robolectric.buildActivity(VoiceCaptureActivity.class).setup(new Bundle()).get();
        // With no transaction, the utterance line shows please_wait and the record button stays
        // hidden.
        assertEquals(voice.getString(R.string.please_wait), TestApp.text(voice.getWindow().getDecorView(), R.id.utterance));
        assertEquals(View.GONE, voice.findViewById(R.id.record).getVisibility());
    }

    @Test
    public void voiceScreenAnswersWhileTheMicrophoneIsSlowToStart() throws Exception {
        app.enroll("alice");
        app.tap("Transfer 500.00 EUR");
        VoiceCaptureActivity voice = TestApp.open(VoiceCaptureActivity.class);
        // A microphone whose first sound comes once the screen has drawn its level meter, or
        // after 10 s; then in real time
        final CountDownLatch drawn = new CountDownLatch(1);
        final AtomicBoolean late = new AtomicBoolean();
        final AtomicInteger given = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read blocks until the meter has drawn or 10 s pass; compareAndSet only
                    // turns late on while it is still false, so a timeout is never cleared.
                    late.compareAndSet(false, !drawn.await(10, TimeUnit.SECONDS));
                    // Sleeping size/8 ms gives 8 samples per ms, real time at 8000 samples per
                    // second: a 1600-sample read takes 200 ms.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                given.addAndGet(size);
                return size;
            }
        });
        try {
            voice.findViewById(R.id.record).performClick();
            // Idling the main looper lets the screen draw its level meter before the countdown.
            // Had the record click blocked on the microphone, it would have waited the full 10 s
            // and set late.
            shadowOf(Looper.getMainLooper()).idle();
            drawn.countDown();
            assertFalse("the screen waited for the microphone", late.get());
            // Two seconds spoken, then stopped
            TestGateway.await(() -> given.get() >= 16000 ? given : null);
            voice.findViewById(R.id.record).performClick();
            TestApp.open(CommitCaptureActivity.class);
        } finally {
            // Cleared in finally, so later tests get the default microphone even when an assertion
            // fails.
            ShadowAudioRecord.clearSource();
        }
    }
}
