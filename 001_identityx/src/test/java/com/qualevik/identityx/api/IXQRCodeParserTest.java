/*
 * Checks each scanned-code form that IXQRCodeParser tells apart, and the fields it reads from
 * each. Every case asserts the whole list of kind flags that hold, so a code that raised two flags
 * at once would fail as surely as one that raised the wrong one. Values are read percent-decoded,
 * and a code whose whole text is encoded is read like a plain one.
 */
package com.qualevik.identityx.api;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Each kind of code the app scans, as IXQRCodeParser reads it. */
public class IXQRCodeParserTest {

    /**
     * Collects a label for each kind query that answers true, in a fixed order, so a list equality
     * checks all six flags in one assertion.
     */
    static List<String> kinds(IXQRCodeParser p) {
        List<String> kinds = new ArrayList<String>();
        if (p.isEnrollment()) kinds.add("enroll");
        if (p.isVerifyTransaction()) kinds.add("verify");
        if (p.isAddMerchant()) kinds.add("merchant");
        if (p.isSponsoredEnrollment()) kinds.add("sponsor");
        if (p.isAddDevice()) kinds.add("device");
        if (p.isConfigurationCode()) kinds.add("config");
        return kinds;
    }

    @Test
    public void parseEachKind() throws Exception {
        // No km parameter here, so the key manager URL stays null; the sponsor code below shows it
        // filled.
        IXQRCodeParser p = new IXQRCodeParser("x://enroll?dg=http://127.0.0.1:8080/DeviceGateway&id=alice");
        assertEquals(Arrays.asList("enroll"), kinds(p));
        assertEquals("http://127.0.0.1:8080/DeviceGateway", p.getDeviceGatewayUrl());
        assertEquals("alice", p.getUserId());
        assertNull(p.getKeyManagerUrl());

        // The in parameter's %20 escapes come back as spaces: Pay%2010.00%20EUR reads as Pay 10.00
        // EUR.
        p = new IXQRCodeParser("x://verify?sp=SP1&py=pin&tid=T77&in=Pay%2010.00%20EUR");
        assertEquals(Arrays.asList("verify"), kinds(p));
        assertEquals(Arrays.asList("SP1", "pin", "T77", "Pay 10.00 EUR"),
                Arrays.asList(p.getServiceProvider(), p.getPolicyIdentifier(), p.getTransactionId(), p.getTransactionDescription()));

        p = new IXQRCodeParser("x://merchant?SC=SHOP42"); // keys in any case
        assertEquals(Arrays.asList("merchant"), kinds(p));
        assertEquals("SHOP42", p.getCode());

        p = new IXQRCodeParser("x%3A%2F%2Fsponsor%3Fsc%3DK7M2P9QX%26km%3Dhttps%3A%2F%2Fkm.example%2Fca"); // encoded whole
        assertEquals(Arrays.asList("sponsor"), kinds(p));
        assertEquals("K7M2P9QX", p.getCode());
        assertEquals("https://km.example/ca", p.getKeyManagerUrl());

        p = new IXQRCodeParser("x://device?sc=K7M2P9QX");
        assertEquals(Arrays.asList("device"), kinds(p));
        assertEquals("K7M2P9QX", p.getCode());

        p = new IXQRCodeParser("x://config?tc=http://terms.example/");
        assertEquals(Arrays.asList("config"), kinds(p));
        assertEquals("http://terms.example/", p.getTermsAndConditionUrl());

        // A code with its kind but no parameters counts as none of the kinds.
        assertEquals(Arrays.asList(), kinds(new IXQRCodeParser("x://enroll")));
    }
}
