package com.qualevik.identityx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.sdk.capture.standard.CommitCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.SponsorCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

/**
 * A sponsorship's code checked by the gateway stand-in, and the sponsored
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
        assertEquals("FAIL " + IXTransaction.IX_ERROR_SPONSOR, TestGateway.await(() -> results.poll()));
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
    public void sponsoredAndAddDeviceCodesRunAsScannedAndAreForgottenWhenTheirKeyManagerStepFails() throws Exception {
        // The code that Add device shows on alice's phone, as its QR image carries it
        app.actionMenu(R.string.action_menu_device);
        DisplayDeviceCodeActivity shown = TestApp.open(DisplayDeviceCodeActivity.class);
        String device = qrText(shown.getIntent().getByteArrayExtra("qr"));
        assertEquals("x://device?sc=" + shown.getIntent().getStringExtra("code") + "&km=" + app.gateway.url(), device);

        // A new phone (this one reset once alice's requests are answered, and started once the
        // reset is done: the gateway refuses alice's requests after it with 692) scans it, then a
        // sponsored-enrollment code: each fails at once, and the next start is a fresh one that
        // can scan again
        TestGateway.awaitIdle();
        app.actionMenu(R.string.action_menu_reset);
        TestApp.dialog();
        TestGateway.await(() -> app.activity().isFinishing() ? true : null);
        for (String code : new String[] {device, "x://sponsor?sc=SPONSOR42&km=" + app.gateway.url()}) {
            app.main = Robolectric.buildActivity(MainActivity.class).setup();
            app.scan(code);
            assertEquals(KEY_MANAGER_ERROR, TestApp.dialog());
            assertEquals("", new Settings(app.activity()).getString("user.code"));
        }
        app.main = Robolectric.buildActivity(MainActivity.class).setup();
        app.enroll("bob");
        assertTrue(new Settings(app.activity()).getBoolean("user.enrolled"));
    }

    /** The text of a QR code image (PNG) that holds only the code, as a scanner reads it. */
    private static String qrText(byte[] png) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        int w = image.getWidth();
        int h = image.getHeight();
        RGBLuminanceSource pixels = new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(pixels)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
