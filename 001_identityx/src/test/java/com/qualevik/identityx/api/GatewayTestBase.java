package com.qualevik.identityx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.qualevik.identityx.TestGateway;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test: a fresh app (so a new device id), a fresh IXService and its own gateway stand-in.
 * All listeners record into one Calls, so a test reads the callbacks in the order they came.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTestBase {
    protected TestGateway gateway;
    protected IXService service;
    protected final TestGateway.Calls calls = new TestGateway.Calls("progress", "cancel", "transactionSubmitted");
    protected final IXServiceListener serviceListener = calls.as(IXServiceListener.class);
    protected final IXTransactionListener txListener = calls.as(IXTransactionListener.class);
    protected final IXTransactionRefreshListener refreshListener = calls.as(IXTransactionRefreshListener.class);
    protected final IXDeviceListener deviceListener = calls.as(IXDeviceListener.class);
    protected final IXProviderListener providerListener = calls.as(IXProviderListener.class);

    /** Steps as getRequiredActions lists them. */
    protected static Vector<Integer> actions(Integer... steps) {
        return new Vector<Integer>(Arrays.asList(steps));
    }

    @Before
    public void startService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // CM reads the device id (TelephonyManager) on every initialize.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // IXService is a process-wide singleton: drop the one an earlier test made for its app.
        Field instance = IXService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        service = IXService.getInstance(app);
        gateway = TestGateway.start();
        // Worker threads an earlier test left running (one that cancelled rather than waited)
        // end first: a late failure's cancel() would stop this test's requests.
        TestGateway.awaitIdle();
    }

    /**
     * The test's last callback comes while its worker thread still runs: waits for the threads
     * to end, rather than cancel the requests as they leave, before the gateway stops.
     */
    @After
    public void stopService() throws Exception {
        try {
            TestGateway.awaitIdle();
        } finally {
            gateway.stop();
        }
    }

    /** Initializes as the app does with an enrollment code (no key manager); initializeComplete's arguments. */
    protected Object[] initialize(String user) throws Exception {
        TestGateway.awaitDown("initializing");
        service.initialize(user, "", gateway.url(), serviceListener, true);
        return calls.next("initializeComplete");
    }

    /** The transactions of a refresh (a copy: the service reuses its vector). */
    protected Vector<IXTransaction> refresh(int offset, int length, int options) throws Exception {
        TestGateway.awaitDown("transactionsRefreshing");
        assertTrue(service.refreshTransactions(refreshListener, offset, length, options));
        return new Vector<IXTransaction>((Vector<IXTransaction>) calls.next("transactionRefreshComplete")[0]);
    }

    protected Vector<IXTransaction> pending() throws Exception {
        return refresh(0, 0, IXService.IX_OPTION_TRANSACTIONS_PENDING);
    }

    /** Submits one step's value; the transaction listener's call comes back. */
    protected void submit(IXTransaction tx, int step, String value) {
        IXDictionary d = new IXDictionary();
        d.put(step, value);
        tx.submit(d, txListener);
    }

    /** Submits one step's value, then commits: the commit's refusal, as transactionFailed gives it. */
    protected IXError refused(IXTransaction tx, int step, String value) throws Exception {
        submit(tx, step, value);
        calls.next("transactionSucceeded");
        assertTrue(tx.commit(txListener));
        return (IXError) calls.next("transactionFailed")[1];
    }

    /** Enrolls user on this device with pin, as a new user does, and initializes the enrolled device. */
    protected void enroll(String user, String pin) throws Exception {
        initialize(user);
        IXTransaction enrollment = pending().get(0);
        submit(enrollment, IXTransaction.IX_DATA_PIN, pin);
        calls.next("transactionSucceeded");
        enrollment.commit(txListener);
        calls.next("transactionSucceeded");
        assertEquals(Boolean.TRUE, initialize(user)[1]);
    }

    /** The pending transaction with that id. */
    protected IXTransaction pending(String id) throws Exception {
        for (IXTransaction tx : pending()) {
            if (id.equals(tx.getServiceProviderTransactionIdentifier())) {
                return tx;
            }
        }
        throw new AssertionError("no pending " + id);
    }
}
