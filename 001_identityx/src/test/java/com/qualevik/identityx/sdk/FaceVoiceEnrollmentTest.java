package com.qualevik.identityx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.sdk.capture.standard.CommitCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.DuressPinCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.FaceCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.PinCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.VoiceCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Job 1 through the gateway stand-in's enrollment for faye, whose policy asks for face and voice
 * as well; then faye verifies a face transaction.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceVoiceEnrollmentTest {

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
    public void enrollsWithFaceAndVoiceAfterAPhotoWithoutAFaceIsRefused() throws Exception {
        // The code carries the user id, so the app asks for none.
        app.scan(app.code + "&id=faye");
        app.tap(app.activity().getString(R.string.transaction_title_enroll_device));
        Activity screen = TestApp.open(PinCaptureActivity.class);
        TestApp.type(screen, R.id.pin, TestApp.PIN);
        TestApp.enter(TestApp.type(screen, R.id.confirm, TestApp.PIN));
        screen = TestApp.open(DuressPinCaptureActivity.class);
        TestApp.type(screen, R.id.pin, TestApp.DURESS_PIN);
        TestApp.enter(TestApp.type(screen, R.id.confirm, TestApp.DURESS_PIN));

        // Robolectric's camera takes no picture: the test hands the screen the camera's JPEG.
        final FaceCaptureActivity face = TestApp.open(FaceCaptureActivity.class);
        face.onPictureTaken(photo(false), null);
        assertEquals(face.getString(R.string.photo_valid), TestGateway.await(() -> ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, face.findViewById(R.id.doneButton).getVisibility());
        face.onPictureTaken(photo(true), null);
        TestGateway.await(() -> face.findViewById(R.id.doneButton).getVisibility() == View.VISIBLE ? face : null)
                .findViewById(R.id.doneButton).performClick();

        VoiceCaptureActivity voice = TestApp.open(VoiceCaptureActivity.class);
        assertEquals("My voice confirms this payment", TestApp.text(voice.getWindow().getDecorView(), R.id.utterance));
        for (int i = 0; i < 3; i++) {
            voice.findViewById(R.id.record).performClick();
            Thread.sleep(200);
            voice.findViewById(R.id.record).performClick();
        }
        TestApp.open(CommitCaptureActivity.class);
        app.relaunch();
        assertTrue(new Settings(app.activity()).getBoolean("user.enrolled"));

        app.tap("Change postal address");
        FaceCaptureActivity verify = TestApp.open(FaceCaptureActivity.class);
        verify.onPictureTaken(photo(true), null);
        verify.findViewById(R.id.doneButton).performClick();
        TestApp.open(CommitCaptureActivity.class);
        app.relaunch();
        app.pending("Change postal address", false);
    }

    /** A portrait JPEG: flat grey, or with a darker box in the middle (a face to the engine). */
    private static byte[] photo(boolean withFace) {
        Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.LTGRAY);
        if (withFace) {
            int[] dark = new int[180 * 280];
            Arrays.fill(dark, Color.DKGRAY);
            photo.setPixels(dark, 0, 180, 150, 180, 180, 280);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }
}
