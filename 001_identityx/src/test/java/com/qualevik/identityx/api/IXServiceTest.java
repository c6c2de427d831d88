package com.qualevik.identityx.api;

import static com.qualevik.identityx.api.IXTransaction.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.sdk.service.ServiceActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The core's jobs, through IXService and IXTransaction as the app calls them, against the gateway stand-in. */
public class IXServiceTest extends GatewayTestBase {

    /**
     * transactionFailed's second argument is the IXError; these assertions compare only its code.
     */
    private static int errorCode(Object[] failed) {
        return ((IXError) failed[1]).getCode();
    }

    @Test
    public void initializeNewDeviceThenEnrolledOne() throws Exception {
        // Appending &id=alice gives the parser a user id to read next to the code's gateway URL,
        // as a scanned code would carry.
        IXQRCodeParser code = new IXQRCodeParser(gateway.enrollmentCode() + "&id=alice"); // as scanned
        service.initialize(code.getUserId(), "", code.getDeviceGatewayUrl(), serviceListener, true);
        Object[] done = calls.next("initializeComplete");
        assertEquals("alice", done[0]);
        // The second argument is false while the device is not yet enrolled; after enroll the same
        // call must give true.
        assertEquals(Boolean.FALSE, done[1]);
        assertTrue(service.isInitialized());
        assertFalse(service.isEnrolled());
        IXPolicy policy = service.getEnrollPolicy();
        assertEquals("enroll", policy.getPolicyIdentifier());
        assertTrue(policy.isPINRequired());
        assertTrue(policy.isDuressPINAllowed());

        enroll("alice", "1234"); // initializes the enrolled device last: DeviceBound
        assertTrue(service.isEnrolled());
        assertEquals("alice", service.getUser());
    }

    @Test
    public void enrollChecksUserIdThenCommits() throws Exception {
        enroll("alice", "1234");
        service.reset(); // the app's Reset: this device starts over under a new id
        // With no user id given, the enrollment lists IX_DATA_USERID first, so the user is chosen
        // inside the transaction.
        assertEquals(Boolean.FALSE, initialize(null)[1]);
        Vector<IXTransaction> list = pending();
        assertEquals(1, list.size());
        IXTransaction tx = list.get(0);
        assertTrue(tx.isEnrollment());
        assertEquals(actions(IX_DATA_USERID, IX_DATA_PIN, IX_DATA_DURESS_PIN), tx.getRequiredActions());

        // Each step is checked as it is submitted, in this order: a malformed id is refused on
        // format, then an existing user is refused. Only then is an unused id accepted.
        submit(tx, IX_DATA_USERID, "bad id");
        assertEquals(IX_ERROR_USER_FORMAT, errorCode(calls.next("transactionFailed")));
        submit(tx, IX_DATA_USERID, "alice");
        assertEquals(IX_ERROR_USER_EXIST, errorCode(calls.next("transactionFailed")));
        submit(tx, IX_DATA_USERID, "carol");
        calls.next("transactionSucceeded");
        submit(tx, IX_DATA_PIN, "2468");
        calls.next("transactionSucceeded");
        submit(tx, IX_DATA_DURESS_PIN, "8642");
        calls.next("transactionSucceeded");
        assertTrue(tx.commit(txListener));
        calls.next("transactionSucceeded");

        // Comparing the whole argument list checks the enrolled user's name and the enrolled flag
        // together.
        assertEquals(Arrays.asList("carol", Boolean.TRUE), Arrays.asList(initialize("carol")));
    }

    @Test
    public void listPendingTransactionsAndHistoryPages() throws Exception {
        enroll("alice", "1234");
        Vector<IXTransaction> list = pending();
        // A set of ids, since the test relies on neither the order of the pending list nor its
        // exact size.
        HashSet<String> ids = new HashSet<String>();
        for (IXTransaction tx : list) {
            ids.add(tx.getServiceProviderTransactionIdentifier());
        }
        assertTrue(ids.containsAll(Arrays.asList("A1", "A2", "A5", "S1")));
        assertFalse(ids.contains("A9")); // expired
        assertFalse(ids.contains("B1")); // another profile's

        IXTransaction a1 = pending("A1");
        assertEquals("Sign in to Demo Bank", a1.getTransactionDescription());
        assertEquals("Demo Bank", a1.getServiceProviderName());
        assertEquals("alice", a1.getCustomerIdentifier());
        assertNotNull(a1.getCreationTime());
        assertFalse(a1.isEnrollment());
        assertTrue(a1.canVerifyTransaction());

        // the history: the expired A9 alone, on the first page
        Vector<IXTransaction> page = refresh(0, 1, IXService.IX_OPTION_TRANSACTIONS_HISTORY);
        assertEquals(1, page.size());
        assertEquals("A9", page.get(0).getServiceProviderTransactionIdentifier());
        assertEquals("EXPIRED", page.get(0).getVerificationResult());
        // Offset 1 with length 1 asks for a page past the only history entry, so it comes back
        // empty.
        assertTrue(refresh(1, 1, IXService.IX_OPTION_TRANSACTIONS_HISTORY).isEmpty());
    }

    @Test
    public void verifyWithRightPinReturnsOtp() throws Exception {
        enroll("alice", "1234");
        IXTransaction tx = pending("A2");
        assertEquals(actions(IX_DATA_PIN), tx.getRequiredActions());
        submit(tx, IX_DATA_PIN, "1234");
        calls.next("transactionSucceeded");
        assertTrue(tx.commit(txListener));
        IXResponse response = (IXResponse) calls.next("transactionSucceeded")[1];
        assertTrue(response.isVerified());
        assertTrue(response.isOTP());
        // The one-time password is exactly six digits.
        assertTrue(response.getOTP().matches("\\d{6}"));
        // The first history entry is now A2, marked SUCCESSFUL, so the history lists the latest
        // processed first.
        assertEquals("SUCCESSFUL", refresh(0, 1, IXService.IX_OPTION_TRANSACTIONS_HISTORY).get(0).getVerificationResult());
    }

    @Test
    public void verifyWithWrongPinIsRefused() throws Exception {
        enroll("alice", "1234");
        assertEquals(IX_ERROR_COMMIT, refused(pending("A1"), IX_DATA_PIN, "4321").getCode());
        // nothing processed: the transaction waits for another try
        assertNotNull(pending("A1"));
    }

    @Test
    public void verifyWithVoiceSendsTheRecordingAsAnAttachment() throws Exception {
        enroll("alice", "1234");
        IXTransaction tx = pending("A4");
        // 32000 zero bytes at 16-bit mono make 16000 frames, the length passed, and 16000 frames
        // at 8000 Hz last two seconds.
        ByteArrayOutputStream wav = new ByteArrayOutputStream(); // two seconds of silence, 8 kHz
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[32000]), new AudioFormat(8000, 16, 1, true, false), 16000),
                AudioFileFormat.Type.WAVE, wav);
        IXDictionary voice = new IXDictionary();
        // The voice value is an array of recordings, here holding one.
        voice.put(IX_DATA_VOICE, new byte[][] {wav.toByteArray()});
        tx.submit(voice, txListener);
        calls.next("transactionSucceeded");
        assertTrue(tx.commit(txListener));
        assertTrue(((IXResponse) calls.next("transactionSucceeded")[1]).isVerified());
    }

    @Test
    public void declineWithAndWithoutFraud() throws Exception {
        enroll("alice", "1234");
        // decline(false) records DECLINED; decline(true) with a reason records FRAUD, as the
        // history below shows.
        assertTrue(pending("A1").decline(false, txListener));
        calls.next("transactionSucceeded");
        assertTrue(pending("A5").decline(true, txListener, "not me"));
        calls.next("transactionSucceeded");
        // latest first, two of the three (the expired A9 last)
        Vector<IXTransaction> history = refresh(0, 2, IXService.IX_OPTION_TRANSACTIONS_HISTORY);
        assertEquals(2, history.size());
        assertEquals("A5", history.get(0).getServiceProviderTransactionIdentifier());
        assertEquals("FRAUD", history.get(0).getVerificationResult());
        assertEquals("A1", history.get(1).getServiceProviderTransactionIdentifier());
        assertEquals("DECLINED", history.get(1).getVerificationResult());
        assertNotNull(history.get(1).getProcessedTime());
        // a host app that asks for no answer: the decline still reaches the gateway
        assertTrue(pending("A2").decline(false, null));
        TestGateway.awaitIdle();
        assertEquals("A2", refresh(0, 1, IXService.IX_OPTION_TRANSACTIONS_HISTORY).get(0).getServiceProviderTransactionIdentifier());
    }

    @Test
    public void listDevicesBlockOneAndItIsRefused() throws Exception {
        enroll("alice", "1234");
        service.refreshDevices(deviceListener);
        Vector<IXDevice> devices = (Vector<IXDevice>) calls.next("deviceListReceived")[0];
        assertEquals(1, devices.size());
        IXDevice own = devices.get(0);
        assertEquals(IXService.getUniqueID(), own.getIdentifier());
        assertFalse(own.isBlocked());
        assertNotNull(own.getActivationDate());

        // Blocking the own device is reported back with the updated device, already blocked.
        service.updateDevice(own, true, deviceListener);
        assertTrue(((IXDevice) calls.next("deviceUpdated")[0]).isBlocked());
        service.refreshDevices(deviceListener);
        // Once blocked, the device's next request is refused with the blocked-device code and
        // message.
        IXError error = (IXError) calls.next("deviceRequestFailed")[0];
        assertEquals(ServiceActivity.ERROR_DEVICE_BLOCKED, error.getCode());
        assertEquals("Device blocked", error.getMessage());
    }

    @Test
    public void listProvidersAndAddOneByCode() throws Exception {
        enroll("alice", "1234");
        service.refreshProviders(providerListener);
        Vector<IXProvider> providers = (Vector<IXProvider>) calls.next("providerListReceived")[0];
        assertEquals(1, providers.size());
        assertEquals("SP1", providers.get(0).getIdentifier());
        assertEquals("Demo Bank", providers.get(0).getName());
        assertNotNull(providers.get(0).getIcon());

        service.addProvider("SHOP42"); // a merchant code's sc
        // addProvider answers on the service listener with a transaction; its commit is what adds
        // the provider, which is listed second.
        IXTransaction tx = (IXTransaction) calls.next("transactionReceived")[0];
        assertTrue(tx.isAddProvider());
        assertTrue(tx.commit(txListener));
        calls.next("transactionSucceeded");
        service.refreshProviders(providerListener);
        providers = (Vector<IXProvider>) calls.next("providerListReceived")[0];
        assertEquals(2, providers.size());
        assertEquals("Corner Shop", providers.get(1).getName());
    }

    @Test
    public void refreshOfflineKeysAndComputeOneTimePassword() throws Exception {
        enroll("alice", "1234");
        // Before any key refresh there is no key, and getTOTP returns null.
        assertFalse(service.hasOTPKeys());
        assertNull(service.getTOTP("1234"));
        service.refreshOfflineKeys();
        calls.next("keyRefreshComplete");
        assertTrue(service.hasOTPKeys());
        IXTOTP totp = service.getTOTP("1234");
        // The current 30-second step, read after getTOTP, for comparison with the code the service
        // computes.
        long step = System.currentTimeMillis() / 30000;
        String otp = totp.getOTP();
        // The seconds left in the current step, so 1 to 30.
        assertTrue(totp.getTTL() >= 1 && totp.getTTL() <= 30);
        byte[] secret = gateway.sharedSecret("alice");
        // The code may match this step or the next one, which covers a 30-second boundary passing
        // before getOTP computes it.
        assertTrue(otp, otp.equals(totp(secret, step, "1234")) || otp.equals(totp(secret, step + 1, "1234")));
        // The PIN is part of the HMAC input, so another PIN gives another code.
        assertNotEquals(otp, service.getTOTP("0000").getOTP());
    }

    /** The code for a time step and PIN: HMAC-SHA1 keyed with the secret over the step and the PIN, truncated dynamically. */
    private static String totp(byte[] secret, long step, String pin) throws Exception {
        // The message is the step as 8 big-endian bytes followed by the PIN's UTF-8 bytes; PIN
        // 1234 makes a 12-byte input.
        byte[] id = pin.getBytes("UTF-8");
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
        mac.init(new javax.crypto.spec.SecretKeySpec(secret, "HmacSHA1"));
        java.nio.ByteBuffer hash = java.nio.ByteBuffer.wrap(mac.doFinal(java.nio.ByteBuffer.allocate(8 + id.length).putLong(step).put(id).array()));
        // HMAC-SHA1 gives 20 bytes; the low four bits of byte 19 pick an offset from 0 to 15, and
        // four bytes from there form an int. Clearing the sign bit and taking it mod 1000000 gives
        // six digits, so 4213 prints as 004213.
        return String.format("%06d", (hash.getInt(hash.get(19) & 0xf) & 0x7fffffff) % 1000000);
    }

    @Test
    public void requestDeviceCodeGivesCodeAndQrImage() throws Exception {
        enroll("alice", "1234");
        service.requestDeviceCode(deviceListener);
        Object[] received = calls.next("deviceCodeReceived");
        // The device code is eight upper-case letters or digits.
        assertTrue(((String) received[0]).matches("[A-Z0-9]{8}"));
        byte[] png = (byte[]) received[1];
        // Bytes 1 to 3 of a PNG file's signature read PNG.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
    }

    @Test
    public void createTransactionFromVerifyCode() throws Exception {
        enroll("alice", "1234");
        IXQRCodeParser code = new IXQRCodeParser("x://verify?sp=SP1&py=pin&tid=T77&in=Pay%2010.00%20EUR");
        // The verify code's four fields go straight to createTransaction, whose result arrives as
        // transactionReceived.
        service.createTransaction(code.getServiceProvider(), code.getPolicyIdentifier(), code.getTransactionId(), code.getTransactionDescription());
        IXTransaction tx = (IXTransaction) calls.next("transactionReceived")[0];
        assertEquals("T77", tx.getServiceProviderTransactionIdentifier());
        assertEquals("Pay 10.00 EUR", tx.getTransactionDescription());
        assertEquals(actions(IX_DATA_PIN), tx.getRequiredActions());
        // The created transaction is then held on the gateway and listed as pending.
        assertNotNull(pending("T77"));
    }

    @Test
    public void validateSponsorshipCode() throws Exception {
        enroll("alice", "1234");
        IXTransaction tx = pending("S1");
        assertEquals("Sponsorship Request", tx.getTransactionDescription());
        assertEquals(actions(IX_DATA_SPONSOR_CODE), tx.getRequiredActions());
        // A wrong sponsor code is refused at commit, and the same transaction object takes the
        // right code afterwards.
        assertEquals(IX_ERROR_SPONSOR, refused(tx, IX_DATA_SPONSOR_CODE, "000000").getCode());
        submit(tx, IX_DATA_SPONSOR_CODE, "731904");
        calls.next("transactionSucceeded");
        tx.commit(txListener);
        calls.next("transactionSucceeded");
        service.refreshProviders(providerListener);
        // Accepting the sponsorship adds a second provider.
        assertEquals(2, ((Vector<?>) calls.next("providerListReceived")[0]).size());
    }

    @Test
    public void updateProfileThenVerifyIdentityThroughLocalPolicies() throws Exception {
        enroll("alice", "1234");
        IXUpdateProfilePolicy update = new IXUpdateProfilePolicy("pin");
        update.requirePIN();
        // A local update-profile policy that requires a PIN changes alice's PIN to 5678 once
        // committed.
        IXTransaction tx = service.createTransaction(update, "SP1", "Change PIN");
        assertEquals(actions(IX_DATA_PIN), tx.getRequiredActions());
        submit(tx, IX_DATA_PIN, "5678");
        calls.next("transactionSucceeded");
        assertTrue(tx.commit(txListener));
        calls.next("transactionSucceeded");

        IXVerifyIdentityPolicy verify = new IXVerifyIdentityPolicy("pin");
        verify.requirePIN();
        tx = service.createTransaction(verify, "SP1", "Verify Identity");
        // After the change the old PIN is refused, and the same transaction then verifies with the
        // new one.
        assertEquals(IX_ERROR_COMMIT, refused(tx, IX_DATA_PIN, "1234").getCode());
        submit(tx, IX_DATA_PIN, "5678");
        calls.next("transactionSucceeded");
        tx.commit(txListener);
        assertTrue(((IXResponse) calls.next("transactionSucceeded")[1]).isVerified());
    }

    @Test
    public void startLocatorTwiceThenStopLeavesNoLocationListener() throws Exception {
        // the sdk's locator is made for the first app that starts it: this test's
        Field locator = com.qualevik.identityx.sdk.internal.common.Locator.class.getDeclaredField("instance");
        locator.setAccessible(true);
        // The locator is reset so that its instance is made for this test's app.
        locator.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

        service.startLocator();
        service.startLocator();
        // Started twice, the locator has registered at least one location listener.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        service.stopLocator();
        // A single stop leaves no listener, so the second start left none behind.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
