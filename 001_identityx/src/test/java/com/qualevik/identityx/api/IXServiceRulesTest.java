package com.qualevik.identityx.api;

import static com.qualevik.identityx.api.IXTransaction.*;
import static org.junit.Assert.*;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.gateway.DeviceGatewayServer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

/** The rules the core's jobs rest on, against the gateway stand-in. */
public class IXServiceRulesTest extends GatewayTestBase {

    @Test
    public void nonZeroReturnCodeReachesListenerWithCodeAndMessage() throws Exception {
        enroll("alice", "1234");
        // a transaction step: Verified false (ReturnCode 0) twice, then the gateway's refusal
        IXTransaction tx = pending("A1");
        for (int i = 1; i <= 3; i++) {
            IXError error = refused(tx, IX_DATA_PIN, "0000");
            assertEquals(i < 3 ? IX_ERROR_COMMIT : IXResponse.MAX_RETRIES_ERROR, error.getCode());
            if (i == 3) {
                assertEquals("Maximum retry attempts reached", error.getMessage());
            }
        }
        // a service request; its failure cancels every request in flight, so the commit's
        // request thread must have ended
        TestGateway.awaitIdle();
        service.requestTransaction("Z9", "SP1");
        IXError error = (IXError) calls.next("initializeFailed")[0];
        assertEquals(651, error.getCode());
        assertEquals("Transaction not found", error.getMessage());
    }

    @Test
    public void recordsBecomeItems() throws Exception {
        enroll("dana", "1234"); // the gateway's data holds dana's tablet
        service.refreshDevices(deviceListener);
        Vector<IXDevice> devices = (Vector<IXDevice>) calls.next("deviceListReceived")[0];
        assertEquals(2, devices.size());
        assertEquals(IXService.getUniqueID(), devices.get(0).getIdentifier());
        assertFalse(devices.get(0).isBlocked());
        assertNotNull(devices.get(0).getLastUsedDate());
        assertEquals("UID-DANA-TABLET", devices.get(1).getIdentifier());
        assertEquals("Acme Tab 10", devices.get(1).getDescription());
        assertFalse(devices.get(1).isBlocked());
        assertNull(devices.get(1).getLastUsedDate());
    }

    @Test
    public void failedKeyManagerStepLetsTheNextInitializeRun() throws Exception {
        // no certificate request can be made here, so the key manager step fails at once
        service.initialize("alice", gateway.url(), gateway.url(), serviceListener, true);
        assertEquals(IXService.IX_ERROR_CERTIFICATE_DOWNLOAD, ((IXError) calls.next("initializeFailed")[0]).getCode());
        assertEquals(Boolean.FALSE, initialize("alice")[1]);
    }

    @Test
    public void indentedRepliesAreRead() throws Exception {
        // a gateway whose SOAP stack pretty-prints its replies
        DeviceGatewayServer indented = DeviceGatewayServer.start(0);
        indented.setIndented(true);
        try {
            service.initialize("alice", "", indented.getGatewayUrl(), serviceListener, true);
            assertEquals(Boolean.FALSE, calls.next("initializeComplete")[1]);
            assertEquals("enroll", service.getEnrollPolicy().getPolicyIdentifier());
        } finally {
            TestGateway.awaitIdle();
            indented.stop();
        }
    }

    @Test
    public void unreachableGatewayGivesMinusOne() throws Exception {
        // a port held by a socket that does not listen: nothing answers there, and no gateway
        // started meanwhile (in this JVM or another) can take it
        try (Socket held = new Socket()) {
            held.bind(new InetSocketAddress("127.0.0.1", 0));
            String url = "http://127.0.0.1:" + held.getLocalPort() + DeviceGatewayServer.PATH;
            service.initialize("alice", "", url, serviceListener, true);
            assertEquals(IXService.IX_ERROR_NETWORK, ((IXError) calls.next("initializeFailed")[0]).getCode());
        }
    }

    @Test
    public void requiredActionsFollowPolicyFlags() throws Exception {
        enroll("alice", "1234");
        assertEquals(actions(IX_DATA_PIN), pending("A1").getRequiredActions());
        assertEquals(actions(IX_DATA_FACE), pending("A3").getRequiredActions());
        assertEquals(actions(IX_DATA_VOICE), pending("A4").getRequiredActions());
        assertEquals(actions(IX_DATA_PIN, IX_DATA_DURESS_PIN), pending("A5").getRequiredActions());

        IXLocalPolicy local = new IXLocalPolicy("local");
        assertEquals(actions(), service.createTransaction(local, "SP1", "Local").getRequiredActions());
        local.requirePIN();
        local.requireDuressPIN();
        local.requireFace();
        local.requirePalm();
        local.requireVoice();
        local.requireLocation();
        assertEquals(actions(IX_DATA_PIN, IX_DATA_DURESS_PIN, IX_DATA_FACE, IX_DATA_PALM, IX_DATA_VOICE, IX_DATA_LOCATION),
                service.createTransaction(local, "SP1", "Local").getRequiredActions());
    }
}
