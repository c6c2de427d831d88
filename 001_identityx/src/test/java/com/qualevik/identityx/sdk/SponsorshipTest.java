package com.qualevik.identityx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.sdk.capture.standard.CommitCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.SponsorCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Jobs 11 and 14: a sponsorship's code checked by the gateway stand-in, and the sponsored
 * enrollment and add-device codes.
 */
@RunWith(RobolectricTestRunner.class)
public class SponsorshipTest {

    /** CM can make no key pair: its algorithm names are blank. */
    private static final String KEY_MANAGER_ERROR = "6, Unable to download certificate";

    private TestApp app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.start();
        app.enroll("alice");
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void sponsorCodeIsValidatedByTheGateway() throws Exception {
        LinkedBlockingQueue<String> results = app.transactionResults();

        app.tap("Sponsorship Request");
        SponsorCaptureActivity screen = TestApp.open(SponsorCaptureActivity.class);
        TestApp.enter(TestApp.type(screen, R.id.code, ""));
        assertEquals(screen.getString(R.string.sponsor_empty), TestApp.dialog());

        // A wrong code: the gateway does not match it; its message, then the transaction fails
        TestApp.enter(TestApp.type(screen, R.id.code, "000000"));
        TestApp.open(CommitCaptureActivity.class);
        String message = TestApp.dialog();
        assertTrue(message, message.contains("Unable to match sponsor code"));
        assertEquals("FAIL " + 0x75, TestGateway.await(() -> results.poll()));
        app.relaunch();

        app.tap("Sponsorship Request");
        screen = TestApp.open(SponsorCaptureActivity.class);
        TestApp.enter(TestApp.type(screen, R.id.code, "731904"));
        TestApp.open(CommitCaptureActivity.class);
        assertEquals("OK null", TestGateway.await(() -> results.poll()));
        app.relaunch();
        app.pending("Sponsorship Request", false);
    }

    @Test
    public void sponsoredCodesAreStoredAndTheirKeyManagerStepFails() throws Exception {
        Settings settings = new Settings(app.activity());
        app.scan("x://device?sc=DEVICE42&km=" + app.gateway.url());
        assertEquals("DEVICE42", settings.getString("user.code"));
        assertEquals(Settings.USER_ENROLL_ADD, settings.getInt("user.type"));
        app.scan("x://sponsor?sc=SPONSOR42&km=" + app.gateway.url());
        assertEquals("SPONSOR42", settings.getString("user.code"));
        assertEquals(Settings.USER_ENROLL_SPONSOR, settings.getInt("user.type"));
        assertFalse(settings.getBoolean("user.enrolled"));

        // Back to the app: the key-manager step fails; its error closes the main screen
        app.main.pause().resume();
        assertEquals(KEY_MANAGER_ERROR, TestApp.dialog());
        TestGateway.await(() -> app.activity().isFinishing() ? app : null);

        // The failed code is forgotten: started again, the app is a fresh one that stays open
        assertEquals("", settings.getString("user.code"));
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isFinishing());
        // With no server, its initialize retries every 5 s: cancelled rather than waited for
        again.getService().cancel();
    }
}
