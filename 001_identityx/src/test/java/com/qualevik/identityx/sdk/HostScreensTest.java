package com.qualevik.identityx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.api.IXUpdateProfilePolicy;
import com.qualevik.identityx.api.IXVerifyIdentityPolicy;
import com.qualevik.identityx.sdk.capture.standard.CommitCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.PinCaptureActivity;
import com.qualevik.identityx.sdk.fingerprint.FingerprintIdentifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Jobs 8, 10 and 12: push, the screens that a host app starts itself, and the transactions it
 * starts with its own policies.
 */
@RunWith(RobolectricTestRunner.class)
public class HostScreensTest {

    private TestApp app;

    @After
    public void tearDown() throws Exception {
        if (app != null) {
            app.stop();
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

        // On a Samsung build, Samsung Pass is asked, and it is not there either
        ShadowBuild.setManufacturer("samsung");
        FingerprintActivity samsung = Robolectric.buildActivity(FingerprintActivity.class).setup().get();
        assertEquals(samsung.getString(R.string.fingerprint_not_supported), TestApp.dialog());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(samsung).getResultCode());
        assertEquals(FingerprintIdentifier.STATUS_NOT_SUPPORTED, shadowOf(samsung).getResultIntent().getIntExtra("status", -1));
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
    public void pushIsNotAvailableAndANotificationLaunchRefreshes() throws Exception {
        app = TestApp.start();
        app.enroll("alice");
        // The launcher's registration took the not-available path
        assertEquals("This device is not supported.", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
        assertFalse(new Settings(app.activity()).hasKey("gcm.app.class"));

        // The app brought up by a notification of a new pending transaction
        Bundle push = new Bundle();
        push.putString("id", "A1");
        push.putString("push.type", "0");
        app.main.pause().stop();
        app.main.newIntent(new Intent(app.activity(), MainActivity.class).putExtra("com.qualevik.identityx.notification", push));
        app.main.restart().resume();
        TestApp.next(PinCaptureActivity.class);
        assertTrue(ShadowToast.showedToast(app.activity().getString(R.string.push_notification_received)));
    }
}
