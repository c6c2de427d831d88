/*
 * Tests that enroll a user, then open a launcher page by index or scan a code and check what the
 * screens and gateway give back. Each test gets a fresh TestApp started in setUp and stopped in
 * tearDown. Page 1 is the history, 2 the devices and 3 the providers. Gateway replies arrive
 * asynchronously, so checks go through TestGateway.await with a lambda that yields null until its
 * condition holds, or through TestApp.showing to wait for a given row.
 */
package com.qualevik.identityx.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.api.IXDevice;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.sdk.capture.standard.CommitCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.PinCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * From the launcher, against the gateway stand-in: the devices page, Add
 * device, the providers page with a merchant code, and a scanned verify code.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesAndProvidersTest {

    /**
     * Replaced for every test; no state carries over between tests.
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
    public void devicesListedOwnFirstAndAnotherBlockedAndActivatedAfterConfirmation() throws Exception {
        // dana's tablet is in the gateway's data; this phone becomes her second device
        app.enroll("dana");
        final ListView list = app.page(2);
        TestApp.showing(list, "Tab 10", true);
        assertEquals(2, list.getAdapter().getCount());
        // The phone's own device is row 0 and its name is bold, so the tablet is row 1.
        assertEquals(IXService.getUniqueID(), ((IXDevice) list.getAdapter().getItem(0)).getIdentifier());
        View own = list.getAdapter().getView(0, null, list);
        assertEquals(Typeface.BOLD, ((TextView) own.findViewById(R.id.name)).getTypeface().getStyle());

        // Both passes tap the same tablet: the first blocks it, so the second, seeing it blocked,
        // must ask to activate it.
        for (final boolean block : new boolean[] {true, false}) {
            TestApp.tap(list, "Tab 10");
            assertEquals(app.activity().getString(block ? R.string.device_block_confirm : R.string.device_activate_confirm), TestApp.dialog());
            // Polls until row 1's blocked flag matches this pass, since the list refreshes only
            // after the gateway answers.
            TestGateway.await(() -> ((IXDevice) list.getAdapter().getItem(1)).isBlocked() == block ? list : null);
            assertEquals(app.activity().getString(block ? R.string.device_blocked : R.string.device_active), TestApp.text(TestApp.view(list, "Tab 10"), R.id.state));
        }
    }

    @Test
    public void addDeviceShowsTheCodeAndItsQrImageAndSharesThem() throws Exception {
        app.enroll("alice");
        app.actionMenu(R.string.action_menu_device);
        DisplayDeviceCodeActivity screen = TestApp.open(DisplayDeviceCodeActivity.class);
        String code = screen.getIntent().getStringExtra("code");
        byte[] qr = screen.getIntent().getByteArrayExtra("qr");
        assertEquals(8, code.length());
        // The screen shows the code upper-cased, so the extra may be in lower case.
        assertEquals(code.toUpperCase(), ((TextView) screen.findViewById(R.id.code)).getText().toString());
        assertTrue(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrcode)).getDrawable()).getBitmap().getWidth() > 0);

        screen.findViewById(R.id.share).performClick();
        // Share starts a chooser wrapping an ACTION_SEND that carries both the code text and the
        // QR image.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file must hold exactly the QR bytes the screen was started with.
        assertArrayEquals(qr, Files.readAllBytes(new File(image.getPath()).toPath()));
    }

    @Test
    public void providersListedAndAMerchantCodeAddsOne() throws Exception {
        app.enroll("alice");
        ListView list = TestApp.showing(app.page(3), "Demo Bank", true);
        assertEquals(1, list.getAdapter().getCount());

        // The main screen is paused and stopped as the capture takes over; after the commit,
        // relaunch rebuilds it so page 3 reloads with the new provider.
        app.scan("x://merchant?sc=SHOP42");
        app.main.pause().stop();
        TestApp.open(CommitCaptureActivity.class);
        app.relaunch();
        list = TestApp.showing(app.page(3), "Corner Shop", true);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aVerifyCodeCreatesTheTransactionAndRunsItsCapture() throws Exception {
        app.enroll("alice");
        // one with terms, not agreed to: nothing stays busy
        app.scan("x://verify?sp=SP2&py=pin&tid=T99&in=Buy tea&tc=http://localhost/terms");
        // The negative button declines the terms; the await then checks that no busy indicator is
        // left on.
        TestApp.showing(null).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestGateway.await(() -> BusyIndicator.isBusy() ? null : true);
        // Without the tc parameter no terms dialog comes, so the PIN capture opens directly.
        app.scan("x://verify?sp=SP2&py=pin&tid=T100&in=Buy coffee");
        app.main.pause().stop();
        Activity pin = TestApp.open(PinCaptureActivity.class);
        TestApp.enter(TestApp.type(pin, R.id.pin, TestApp.PIN));
        TestApp.open(CommitCaptureActivity.class);
        app.relaunch();
        // The history row shows provider SP2 by its name and the gateway's result for the
        // committed transaction.
        View done = TestApp.view(app.page(1), "Buy coffee");
        assertEquals("Corner Shop", TestApp.text(done, R.id.name));
        assertEquals("SUCCESSFUL", TestApp.text(done, R.id.result));
    }
}
