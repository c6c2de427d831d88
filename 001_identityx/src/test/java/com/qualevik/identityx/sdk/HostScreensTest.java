package com.qualevik.identityx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.api.IXUpdateProfilePolicy;
import com.qualevik.identityx.api.IXVerifyIdentityPolicy;
import com.qualevik.identityx.sdk.capture.CaptureController;
import com.qualevik.identityx.sdk.capture.standard.CommitCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.FaceCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.PinCaptureActivity;
import com.qualevik.identityx.sdk.fingerprint.FingerprintIdentifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Push, the screens that a host app starts itself, and the transactions it
 * starts with its own policies.
 */
@RunWith(RobolectricTestRunner.class)
public class HostScreensTest {

    private TestApp app;

    @After
    public void tearDown() throws Exception {
        if (app != null) {
            app.stop();
        } else {
            TestApp.clearSingletons();
        }
    }

    @Test
    public void codeAndFingerprintScreensAnswerTheHost() throws Exception {
        ActivationCodeActivity code = Robolectric.buildActivity(ActivationCodeActivity.class).setup().get();
        TestApp.enter(TestApp.type(code, R.id.code, "AB12CD34"));
        assertTrue(code.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
        assertEquals("AB12CD34", shadowOf(code).getResultIntent().getStringExtra(ActivationCodeActivity.CODE_RESULT));

        // The device-code screen takes the code as that one does; its own title and info
        code = Robolectric.buildActivity(DeviceActivationCodeActivity.class).setup().get();
        assertEquals(code.getString(R.string.activation_devicecode_title), TestApp.text(code.getWindow().getDecorView(), R.id.title));
        assertEquals(code.getString(R.string.activation_devicecode_info), TestApp.text(code.getWindow().getDecorView(), R.id.info));

        // No fingerprint reader here; the notice closes the screen
        final FingerprintActivity fingerprint = Robolectric.buildActivity(FingerprintActivity.class).setup().get();
        assertEquals(fingerprint.getString(R.string.fingerprint_not_supported), TestApp.dialog());
        TestGateway.await(() -> fingerprint.isFinishing() ? fingerprint : null);

        // On a Samsung build, Samsung Pass is asked: with no finger, Yes registers one and the
        // screen closes; the next start identifies that finger
        ShadowBuild.setManufacturer("samsung");
        final FingerprintActivity samsung = Robolectric.buildActivity(FingerprintActivity.class).setup().get();
        assertEquals(samsung.getString(R.string.fingerprint_not_registered), TestApp.dialog());
        TestGateway.await(() -> samsung.isFinishing() ? samsung : null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(samsung).getResultCode());
        assertEquals(FingerprintIdentifier.STATUS_NOT_REGISTERED, shadowOf(samsung).getResultIntent().getIntExtra("status", -1));
        final FingerprintActivity identified = Robolectric.buildActivity(FingerprintActivity.class).setup().get();
        TestGateway.await(() -> identified.isFinishing() ? identified : null);
        assertEquals(Activity.RESULT_OK, shadowOf(identified).getResultCode());
    }

    @Test
    public void hostPoliciesRunThroughCaptureAndCommit() throws Exception {
        app = TestApp.start();
        app.enroll("alice");
        LinkedBlockingQueue<String> results = app.transactionResults();
        MainActivity main = app.activity();

        // A new PIN, then the identity verified with it
        IXUpdateProfilePolicy update = new IXUpdateProfilePolicy("pin");
        update.requirePIN();
        main.startTransaction(main.getService().createTransaction(update, "SP1", "Change PIN"));
        TestApp.enter(TestApp.type(TestApp.open(PinCaptureActivity.class), R.id.pin, "5555"));
        TestApp.open(CommitCaptureActivity.class);
        assertEquals("OK null", TestGateway.await(() -> results.poll()));
        app.relaunch();

        IXVerifyIdentityPolicy verify = new IXVerifyIdentityPolicy("pin");
        verify.requirePIN();
        main.startTransaction(verify, "SP1");
        TestApp.enter(TestApp.type(TestApp.open(PinCaptureActivity.class), R.id.pin, "5555"));
        TestApp.open(CommitCaptureActivity.class);
        assertEquals("OK null", TestGateway.await(() -> results.poll()));
    }

    @Test
    public void pushRegistersTheTokenAndAPushOpensItsTransaction() throws Exception {
        app = TestApp.start();
        app.enroll("alice");
        // The enrollment (with a typed user id) registered for push: once it has settled the token
        // is at the gateway and stored, and no registration failed
        TestGateway.awaitIdle();
        Settings settings = new Settings(app.activity());
        String token = settings.getString(Settings.GCM_ID);
        assertEquals(token, app.gateway.pushToken("alice"));
        registered();

        // A push for a pending transaction while the app runs opens its capture
        push("A5");
        TestApp.next(PinCaptureActivity.class);
        assertEquals("A5", CaptureController.getInstance().getTransaction().getServiceProviderTransactionIdentifier());

        // With the app closed, each push posts a notification whose intent starts the app on that
        // transaction's capture; no start registers again
        String[] ids = {"A2", "A3", "A1"};
        List<Class<? extends Activity>> captures = Arrays.asList(PinCaptureActivity.class, FaceCaptureActivity.class, PinCaptureActivity.class);
        Intent capture = null;
        for (int i = 0; i < ids.length; i++) {
            app.main.pause().stop().destroy();
            push(ids[i]);
            Notification notification = shadowOf((NotificationManager) app.activity().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
            app.main = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
            capture = TestApp.next(captures.get(i));
            assertEquals(ids[i], CaptureController.getInstance().getTransaction().getServiceProviderTransactionIdentifier());
        }
        TestGateway.awaitIdle();
        assertEquals(token, settings.getString(Settings.GCM_ID));

        // The last one verified at the gateway
        LinkedBlockingQueue<String> results = app.transactionResults();
        TestApp.enter(TestApp.type(Robolectric.buildActivity(PinCaptureActivity.class, capture).setup().get(), R.id.pin, TestApp.PIN));
        TestApp.open(CommitCaptureActivity.class);
        assertEquals("OK null", TestGateway.await(() -> results.poll()));
    }

    @Test
    public void anEnrollmentOnAnAddedServerGivesItsGatewayThePushToken() throws Exception {
        app = TestApp.start();
        app.enroll("alice");
        TestGateway second = TestGateway.start();
        try {
            app.enroll(second.enrollmentCode(), "bob");
            TestGateway.awaitIdle();
            assertEquals(new Settings(app.activity()).getString(Settings.GCM_ID), second.pushToken("bob"));
            assertEquals(app.gateway.pushToken("alice"), second.pushToken("bob"));
            registered();
        } finally {
            second.stop();
        }
    }

    /** Registered for notifications was shown, and no failed registration. */
    private void registered() {
        assertTrue(ShadowToast.showedToast(app.activity().getString(R.string.push_notification_register)));
        assertFalse(ShadowToast.showedToast(app.activity().getString(R.string.push_notification_register_failed)));
    }

    /** A push message for that new transaction, as the push service delivers it. */
    private void push(String id) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", id).putExtra("push.type", "0");
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
