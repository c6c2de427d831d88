/*
 * Stand-in for the device gateway server, the sign-in service that the app's core talks to
 * (SOAP over HTTP POST to the URL in an enrollment code's "dg" parameter). That service can't be
 * had here; this plain server answers each operation the core's RequestFactory builds, from the
 * requests and the state they build, held in memory, and from the data file gateway-data.xml.
 *
 * Start (README): mvn -q -pl stubs compile exec:java
 *   -Dexec.mainClass=com.qualevik.identityx.gateway.DeviceGatewayServer -Dexec.args=PORT
 * It binds 127.0.0.1 and prints the enrollment code to scan.
 *
 * Replies are compact XML (no whitespace between tags), or indented after setIndented(true),
 * ReturnCode 0 on success; refusals carry a non-zero ReturnCode and a Message.
 */
package com.qualevik.identityx.gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DeviceGatewayServer {

    public static final String PATH = "/DeviceGateway";

    static final int MAX_ATTEMPTS = 3;

    // Refusal codes. The app knows 222, 651, 659, 692 and 698 (ServiceActivity) and 101
    // (IXTransaction.IX_ERROR_USER_EXIST); 600 is this stand-in's code for an unknown code,
    // policy or operation.
    static final int ERROR_USER_EXISTS = 101;
    static final int ERROR_NON_EXISTING_IDENTITY = 222;
    static final int ERROR_UNKNOWN = 600;
    static final int ERROR_TRANSACTION_EXPIRED = 651;
    static final int ERROR_MAX_RETRY_ATTEMPTS = 659;
    static final int ERROR_DEVICE_NOT_FOUND = 692;
    static final int ERROR_DEVICE_BLOCKED = 698;

    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;

        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Profile {
        String id;
        String pin;
        String duressPin;
        String sharedSecret;
        Set<String> providers = new LinkedHashSet<String>();
    }

    static final class DeviceRecord {
        String id;
        String profile;
        String make;
        String model;
        String os;
        Date activated;
        Date lastUsed;
        boolean blocked;
        String pushToken;
    }

    /** A transaction; one with a sponsor code is a sponsorship. */
    static final class Transaction {
        String id;
        String profile;
        String provider;
        String policy;
        String description;
        String sponsorCode;
        Date created;
        Date expires;
        Date processed;
        /** Y, N, D or F once processed. */
        String result;
        String reason;
        int attempts;
        boolean facePassed;
        boolean scriptMatched;
    }

    private final GatewayData data;
    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private volatile boolean indented;

    private final Map<String, Profile> profiles = new HashMap<String, Profile>();
    private final Map<String, DeviceRecord> devices = new HashMap<String, DeviceRecord>();
    private final List<Transaction> transactions = new ArrayList<Transaction>();
    /** Device codes from SponsorDeviceForProfile: code to profile id. */
    private final Map<String, String> deviceCodes = new HashMap<String, String>();
    /** ProcessData tokens: token to the enrollment's text value. */
    private final Map<String, String> enrollTokens = new HashMap<String, String>();
    /** Accepted ProcessTransactionDataBlock steps, as profile id and transaction id, for VerifyIdentity. */
    private final Set<String> acceptedBlocks = new HashSet<String>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        DeviceGatewayServer gateway = start(port);
        System.out.println("Device gateway stand-in at " + gateway.getGatewayUrl());
        System.out.println("Enrollment code to scan: " + gateway.getEnrollmentCode());
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static DeviceGatewayServer start(int port) throws Exception {
        return new DeviceGatewayServer(port);
    }

    private DeviceGatewayServer(int port) throws Exception {
        data = GatewayData.load();
        Date now = new Date();
        for (GatewayData.Item item : data.transactions) {
            transactions.add(fromItem(item, now, null));
        }
        for (GatewayData.Item item : data.sponsorships) {
            transactions.add(fromItem(item, now, item.code));
        }
        for (GatewayData.Device item : data.devices) {
            DeviceRecord d = new DeviceRecord();
            d.id = item.id;
            d.profile = item.profile;
            d.make = item.make;
            d.model = item.model;
            d.activated = now;
            devices.put(d.id, d);
        }

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "device-gateway");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getGatewayUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    /** The code to scan: enroll action and this gateway. */
    public String getEnrollmentCode() {
        return "x://enroll?dg=" + getGatewayUrl();
    }

    /** Whether replies put each tag on a line of its own, as a SOAP stack that pretty-prints does. */
    public void setIndented(boolean indented) {
        this.indented = indented;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static Transaction fromItem(GatewayData.Item item, Date now, String sponsorCode) {
        Transaction t = new Transaction();
        t.id = item.id;
        t.profile = item.profile;
        t.provider = item.provider;
        t.policy = item.policy;
        t.description = item.description;
        t.sponsorCode = sponsorCode;
        t.created = new Date(now.getTime() - item.age * 60000L);
        t.expires = new Date(now.getTime() + item.expires * 60000L);
        return t;
    }

    // -- HTTP ---------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            SoapRequest request;
            try {
                request = SoapRequest.parse(body, exchange.getRequestHeaders().getFirst("SOAPAction"),
                        exchange.getRequestHeaders().getFirst("Content-Type"));
            } catch (Exception e) {
                byte[] text = ("Unreadable request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(400, text.length);
                exchange.getResponseBody().write(text);
                return;
            }
            String reply = answer(request);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private synchronized String answer(SoapRequest request) {
        String name = request.operation == null ? "Unknown" : request.operation;
        StringBuilder body = new StringBuilder();
        int code = 0;
        String message = null;
        try {
            operation(name, request, body);
        } catch (Refusal r) {
            code = r.code;
            message = r.getMessage();
        }
        StringBuilder reply = new StringBuilder();
        reply.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        reply.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
        reply.append('<').append(name).append("Response>");
        element(reply, "ReturnCode", String.valueOf(code));
        if (code == 0) {
            reply.append(body);
        } else {
            element(reply, "Message", message);
        }
        reply.append("</").append(name).append("Response>");
        reply.append("</soap:Body></soap:Envelope>");
        System.out.println("[device gateway] " + name + " profile=" + request.profile() + " -> " + code
                + (message != null ? " " + message : ""));
        return indented ? reply.toString().replace("><", ">\n  <") : reply.toString();
    }

    private void operation(String name, SoapRequest request, StringBuilder out) throws Refusal {
        // A blocked device is refused whatever it asks.
        DeviceRecord device = devices.get(request.deviceId());
        if (device != null && device.blocked) {
            throw new Refusal(ERROR_DEVICE_BLOCKED, "Device blocked");
        }

        if ("CheckDeviceStatus".equals(name)) {
            checkDeviceStatus(request, out);
        } else if ("CheckProfileStatus".equals(name)) {
            element(out, "ProfileExists", String.valueOf(profiles.containsKey(request.profile())));
        } else if ("EnrollProfile".equals(name)) {
            enrollProfile(request);
        } else if ("ListTransaction".equals(name)) {
            listTransaction(request, out, false);
        } else if ("ListSponsorship".equals(name)) {
            listTransaction(request, out, true);
        } else if ("GetTransaction".equals(name)) {
            Profile profile = enrolled(request);
            record(out, find(profile, decoded(request.transactionId())));
        } else if ("InitTransaction".equals(name)) {
            initTransaction(request, out);
        } else if ("ValidateSponsorshipCode".equals(name)) {
            validateSponsorshipCode(request, out);
        } else if ("CheckFaceQuality".equals(name)) {
            faceCheck(request, out, request.elements("Face"));
        } else if ("VerifyFace".equals(name)) {
            faceCheck(request, out, request.elements("FaceSamples"));
        } else if ("CheckVoiceLiveness".equals(name)) {
            boolean passed = request.data(request.element("textDependentVoice")) != null
                    && request.data(request.element("textIndependentVoice")) != null;
            element(out, "VoiceLivenessCheckPassed", String.valueOf(passed));
        } else if ("VerifyTransaction".equals(name)) {
            verifyTransaction(request, out);
        } else if ("VerifyIdentity".equals(name)) {
            verifyIdentity(request, out);
        } else if ("UpdateProfileDetails".equals(name)) {
            Profile profile = enrolled(request);
            setPins(profile, request.text("Pin"), request.text("DuressPin"));
        } else if ("DeclineTransaction".equals(name)) {
            Profile profile = enrolled(request);
            Transaction t = pending(profile, request.transactionId());
            boolean fraud = "true".equalsIgnoreCase(request.text("Fradulent"));
            t.reason = request.text("Reason");
            process(t, fraud ? "F" : "D");
        } else if ("RefreshKeys".equals(name)) {
            Profile profile = enrolled(request);
            if (profile.sharedSecret == null) {
                byte[] secret = new byte[20];
                random.nextBytes(secret);
                profile.sharedSecret = Base64.getEncoder().encodeToString(secret);
            }
            element(out, "SharedSecret", profile.sharedSecret);
        } else if ("ListDevices".equals(name)) {
            listDevices(request, out);
        } else if ("SponsorDeviceForProfile".equals(name)) {
            Profile profile = enrolled(request);
            String code = newCode();
            deviceCodes.put(code, profile.id);
            element(out, "Token", code);
            try {
                element(out, "QRCode", QRCodeImage.png("x://device?sc=" + code + "&km=" + getGatewayUrl()));
            } catch (IOException e) {
                throw new Refusal(ERROR_UNKNOWN, "No QR code image: " + e.getMessage());
            }
        } else if ("UpdateDeviceInfo".equals(name)) {
            Profile profile = enrolled(request);
            DeviceRecord target = devices.get(request.text("BlockedDeviceIdentifier"));
            if (target == null || !profile.id.equals(target.profile)) {
                throw new Refusal(ERROR_DEVICE_NOT_FOUND, "Device not found");
            }
            target.blocked = "true".equalsIgnoreCase(request.text("BlockedIndicator"));
        } else if ("UpdatePushToken".equals(name)) {
            enrolled(request);
            devices.get(request.deviceId()).pushToken = request.text("Token");
        } else if ("ListServiceProviders".equals(name)) {
            Profile profile = enrolled(request);
            for (String id : profile.providers) {
                out.append("<ServiceProviderInfo>");
                providerFields(out, id);
                out.append("</ServiceProviderInfo>");
            }
        } else if ("ProcessTransactionDataBlock".equals(name)) {
            processTransactionDataBlock(request, out);
        } else if ("ProcessData".equals(name)) {
            String token = newCode();
            enrollTokens.put(token, scriptText(request));
            element(out, "Token", token);
            Boolean script = scriptMatches(request, null);
            matchResult(out, script != null && script.booleanValue(), -1);
        } else {
            throw new Refusal(ERROR_UNKNOWN, "Unknown operation " + name);
        }
    }

    // -- Operations ---------------------------------------------------------------------------

    private void checkDeviceStatus(SoapRequest request, StringBuilder out) throws Refusal {
        DeviceRecord device = devices.get(request.deviceId());
        String profileId = profileId(request, device);
        boolean bound = device != null && profiles.containsKey(profileId) && profileId.equals(device.profile);
        String token = request.text("DeviceToken");

        if (token != null) {
            GatewayData.Merchant merchant = data.merchants.get(token);
            if (merchant != null) {
                // Adding a provider: the enrolled device gets that provider's enrollment policy,
                // carrying the code back to EnrollProfile as its sponsor code.
                if (!bound) {
                    throw new Refusal(ERROR_DEVICE_NOT_FOUND, "Device not found");
                }
                device.lastUsed = new Date();
                offer(out, true, profileId, merchant.policy, merchant.provider, token);
                return;
            }
            String owner = deviceCodes.get(token);
            if (owner != null) {
                // Adding a device to owner's profile.
                GatewayData.Enrollment standard = data.enrollment("");
                offer(out, false, owner, standard.policy, standard.provider, token);
                return;
            }
            throw new Refusal(ERROR_UNKNOWN, "Unknown code");
        }

        if (bound) {
            device.lastUsed = new Date();
            element(out, "DeviceBound", "true");
            element(out, "ProfileIdentifier", profileId);
        } else {
            element(out, "DeviceBound", "false");
            GatewayData.Enrollment enrollment = data.enrollment(profileId);
            policyFields(out, enrollment.policy, enrollment.provider);
        }
    }

    /** A code's answer: the profile, and the policy to enroll through, carrying the code back. */
    private void offer(StringBuilder out, boolean bound, String profileId, String policy, String provider, String token) {
        element(out, "DeviceBound", String.valueOf(bound));
        element(out, "ProfileIdentifier", profileId);
        out.append("<TransactionInfo>");
        policyFields(out, policy, provider);
        element(out, "SponsorCode", token);
        out.append("</TransactionInfo>");
    }

    private void enrollProfile(SoapRequest request) throws Refusal {
        String profileId = request.profile();
        String deviceId = request.deviceId();
        String token = SoapRequest.text(request.element("EnrollData"), "Value");
        String pin = request.text("Pin");
        if (pin == null) {
            pin = scriptText(request);
        }
        if (pin == null && token != null) {
            pin = enrollTokens.get(token);
        }

        for (Element voice : request.elements("Voice")) {
            if (!audio(request.data(voice))) {
                throw new Refusal(ERROR_UNKNOWN, "Unreadable voice data");
            }
        }

        boolean addDevice = false;
        if (token != null) {
            GatewayData.Merchant merchant = data.merchants.get(token);
            if (merchant != null) {
                enrolled(request).providers.add(merchant.provider);
                return;
            }
            String owner = deviceCodes.remove(token);
            if (owner != null) {
                profileId = owner;
                addDevice = true;
            }
        }
        if (profileId.length() == 0) {
            throw new Refusal(ERROR_UNKNOWN, "No profile identifier");
        }

        Profile profile = profiles.get(profileId);
        DeviceRecord device = devices.get(deviceId);
        if (profile != null && !addDevice && (device == null || !profileId.equals(device.profile))) {
            throw new Refusal(ERROR_USER_EXISTS, "User ID is in use");
        }
        if (profile == null) {
            profile = new Profile();
            profile.id = profileId;
            profile.providers.add(data.enrollment(profileId).provider);
            profiles.put(profileId, profile);
        }
        setPins(profile, pin, request.text("DuressPin"));

        Element info = request.element("DeviceInfo");
        if (device == null) {
            device = new DeviceRecord();
            device.id = deviceId;
            devices.put(deviceId, device);
        }
        device.profile = profileId;
        device.make = SoapRequest.text(info, "DeviceMake");
        device.model = SoapRequest.text(info, "DeviceModel");
        device.os = SoapRequest.text(info, "DeviceOSVersion");
        device.activated = new Date();
        device.lastUsed = device.activated;
        device.blocked = false;
    }

    private void listTransaction(SoapRequest request, StringBuilder out, boolean sponsorships) throws Refusal {
        Profile profile = enrolled(request);
        boolean historic = "true".equalsIgnoreCase(request.text("IncludeHistoric"));
        int offset = number(request.text("ReturnOffset"));
        int count = number(request.text("NumberToReturn"));

        List<Transaction> list = new ArrayList<Transaction>();
        Date now = new Date();
        for (Transaction t : transactions) {
            if (t.profile.equals(profile.id) && (t.sponsorCode != null) == sponsorships) {
                boolean done = t.result != null || t.expires.before(now);
                if (done == historic) {
                    list.add(t);
                }
            }
        }
        if (historic) {
            // Latest first: by processing time, or expiry for those never processed.
            Collections.sort(list, new Comparator<Transaction>() {
                public int compare(Transaction a, Transaction b) {
                    return ended(b).compareTo(ended(a));
                }
            });
        }
        int end = count > 0 ? Math.min(list.size(), offset + count) : list.size();
        for (int i = offset; i < end; i++) {
            record(out, list.get(i));
        }
    }

    private void initTransaction(SoapRequest request, StringBuilder out) throws Refusal {
        Profile profile = enrolled(request);
        String id = decoded(request.transactionId());
        if (id == null) {
            id = newCode();
        }
        if (lookup(profile, id) != null) {
            record(out, pending(profile, id));
            return;
        }
        String policy = request.text("PolicyIdentifier");
        if (policy == null || !data.policies.containsKey(policy)) {
            throw new Refusal(ERROR_UNKNOWN, "Unknown policy " + policy);
        }
        Transaction t = new Transaction();
        t.id = id;
        t.profile = profile.id;
        t.provider = request.text("ServiceProviderIdentifier");
        t.policy = policy;
        t.description = request.text("TransactionDescription");
        t.created = new Date();
        t.expires = new Date(t.created.getTime() + 60 * 60000L);
        transactions.add(t);
        record(out, t);
    }

    private void validateSponsorshipCode(SoapRequest request, StringBuilder out) throws Refusal {
        Profile profile = enrolled(request);
        String id = request.text("SponsorshipIdentifier");
        Transaction t = pending(profile, id != null ? id : request.transactionId());
        if (t.sponsorCode == null) {
            throw new Refusal(ERROR_TRANSACTION_EXPIRED, "Not a sponsorship");
        }
        boolean matched = t.sponsorCode.equals(request.text("SponsorshipCode"));
        attempt(t, matched);
        if (matched) {
            profile.providers.add(t.provider);
            process(t, "Y");
        }
        element(out, "Matched", String.valueOf(matched));
    }

    private void faceCheck(SoapRequest request, StringBuilder out, List<Element> images) {
        boolean passed = !images.isEmpty();
        for (Element image : images) {
            passed &= request.data(image) != null;
        }
        String id = request.transactionId();
        if (passed && id != null) {
            for (Transaction t : transactions) {
                if (t.id.equals(id) && t.profile.equals(request.text("CustomerIdentifier"))) {
                    t.facePassed = true;
                }
            }
        }
        element(out, "Passed", String.valueOf(passed));
        element(out, "Verified", String.valueOf(passed));
    }

    private void verifyTransaction(SoapRequest request, StringBuilder out) throws Refusal {
        Profile profile = enrolled(request);
        Transaction t = pending(profile, request.transactionId());
        GatewayData.Policy policy = data.policies.get(t.policy);

        boolean verified = true;
        if (policy != null) {
            if (policy.flag("IsPINRequired")) {
                verified &= pinMatches(profile, request.text("Pin"));
            }
            if (policy.flag("IsFaceRequired") || policy.flag("IsFaceLivenessRequired")) {
                verified &= t.facePassed;
            }
            if (policy.flag("IsVoiceRequired")) {
                verified &= audio(request.data(request.element("Voice")));
            }
            if (policy.fields.containsKey("CaptureScript") && !t.scriptMatched) {
                Boolean script = scriptMatches(request, profile);
                verified &= script != null && script.booleanValue();
            }
        }
        attempt(t, verified);
        if (verified) {
            process(t, "Y");
        }
        element(out, "Verified", String.valueOf(verified));
        if (verified && policy != null && "OTP".equals(policy.returnType)) {
            element(out, "TransactionReturnType", "OTP");
            element(out, "AuthenticationCode", String.format("%06d", random.nextInt(1000000)));
        }
    }

    private void verifyIdentity(SoapRequest request, StringBuilder out) throws Refusal {
        Profile profile = enrolled(request);
        // Verified when something was sent and all that was sent checks out.
        boolean any = false;
        boolean verified = true;
        String pin = request.text("Pin");
        if (pin != null) {
            any = true;
            verified &= pinMatches(profile, pin);
        }
        String[] media = {"Face", "Palm", "Voice", "Video"};
        for (String name : media) {
            Element e = request.element(name);
            if (e != null) {
                any = true;
                verified &= "Voice".equals(name) ? audio(request.data(e)) : request.data(e) != null;
            }
        }
        Boolean script = scriptMatches(request, profile);
        if (script != null) {
            any = true;
            verified &= script.booleanValue();
        }
        // A step accepted earlier by ProcessTransactionDataBlock, whose data the app then drops.
        String id = request.transactionId();
        if (id != null && acceptedBlocks.remove(profile.id + "/" + id)) {
            any = true;
        }
        element(out, "Verified", String.valueOf(any && verified));
    }

    private void listDevices(SoapRequest request, StringBuilder out) throws Refusal {
        Profile profile = enrolled(request);
        List<DeviceRecord> list = new ArrayList<DeviceRecord>();
        list.add(devices.get(request.deviceId()));
        for (DeviceRecord d : devices.values()) {
            if (profile.id.equals(d.profile) && !list.contains(d)) {
                list.add(d);
            }
        }
        for (DeviceRecord d : list) {
            out.append("<DeviceInfo>");
            element(out, "DeviceIdentifier", d.id);
            element(out, "DeviceMake", d.make);
            element(out, "DeviceModel", d.model);
            element(out, "DeviceOSVersion", d.os);
            element(out, "ActivationDate", date(d.activated));
            element(out, "LastUsed", date(d.lastUsed));
            element(out, "IsDeviceBlocked", String.valueOf(d.blocked));
            out.append("</DeviceInfo>");
        }
    }

    private void processTransactionDataBlock(SoapRequest request, StringBuilder out) throws Refusal {
        Profile profile = enrolled(request);
        // An id the gateway never issued (a local verify-identity policy makes one up) is
        // answered without counting attempts; an accepted block of any id counts for a later
        // VerifyIdentity.
        String id = request.transactionId();
        Transaction t = (id != null && lookup(profile, id) != null) ? pending(profile, id) : null;
        Boolean script = scriptMatches(request, profile);
        boolean matched = script == null || script.booleanValue();
        if (id != null && script != null && matched) {
            acceptedBlocks.add(profile.id + "/" + id);
        }
        if (t == null) {
            matchResult(out, matched, -1);
            return;
        }
        if (matched) {
            t.scriptMatched = true;
        }
        attempt(t, matched);
        matchResult(out, matched, MAX_ATTEMPTS - t.attempts);
    }

    // -- Helpers ------------------------------------------------------------------------------

    /** The request's profile id; a request that names none is taken as from its device's profile. */
    private static String profileId(SoapRequest request, DeviceRecord device) {
        String profileId = request.profile();
        return profileId.length() == 0 && device != null ? device.profile : profileId;
    }

    /** The request's profile (see profileId), which must exist, asked from one of its devices. */
    private Profile enrolled(SoapRequest request) throws Refusal {
        DeviceRecord device = devices.get(request.deviceId());
        Profile profile = profiles.get(profileId(request, device));
        if (profile == null) {
            throw new Refusal(ERROR_NON_EXISTING_IDENTITY, "Unknown identity");
        }
        if (device == null || !profile.id.equals(device.profile)) {
            throw new Refusal(ERROR_DEVICE_NOT_FOUND, "Device not found");
        }
        device.lastUsed = new Date();
        return profile;
    }

    private Transaction lookup(Profile profile, String id) {
        for (Transaction t : transactions) {
            if (t.profile.equals(profile.id) && t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private Transaction find(Profile profile, String id) throws Refusal {
        Transaction t = lookup(profile, id);
        if (t == null) {
            throw new Refusal(ERROR_TRANSACTION_EXPIRED, "Transaction not found");
        }
        return t;
    }

    /** The profile's transaction id, still open: not processed, not expired. */
    private Transaction pending(Profile profile, String id) throws Refusal {
        Transaction t = find(profile, id);
        if (t.result != null) {
            throw new Refusal(ERROR_TRANSACTION_EXPIRED, "Transaction already processed");
        }
        if (t.expires.before(new Date())) {
            throw new Refusal(ERROR_TRANSACTION_EXPIRED, "Transaction expired");
        }
        return t;
    }

    /** Counts a failed attempt; the last one allowed fails the transaction with 659. */
    private void attempt(Transaction t, boolean passed) throws Refusal {
        if (passed) {
            return;
        }
        t.attempts++;
        if (t.attempts >= MAX_ATTEMPTS) {
            process(t, "N");
            throw new Refusal(ERROR_MAX_RETRY_ATTEMPTS, "Maximum retry attempts reached");
        }
    }

    private static void process(Transaction t, String result) {
        t.result = result;
        t.processed = new Date();
    }

    private static Date ended(Transaction t) {
        return t.processed != null ? t.processed : t.expires;
    }

    private static boolean pinMatches(Profile profile, String pin) {
        return pin != null && (pin.equals(profile.pin) || pin.equals(profile.duressPin));
    }

    private static void setPins(Profile profile, String pin, String duressPin) {
        if (pin != null) {
            profile.pin = pin;
        }
        if (duressPin != null) {
            profile.duressPin = duressPin;
        }
    }

    /**
     * Checks the script step results: a "text" data item must hold the PIN (or duress PIN; with
     * no profile, for enrollment data, any value), a "fingerprint" item MATCH (the device's
     * identification), an audio item's data must read as audio, any other item needs some data or
     * metadata. Null when the request holds no data item.
     */
    private Boolean scriptMatches(SoapRequest request, Profile profile) {
        List<Element> items = request.elements("DataItem");
        if (items.isEmpty()) {
            return null;
        }
        boolean matched = true;
        for (Element item : items) {
            byte[] bytes = request.data(item);
            String id = SoapRequest.text(item, "Identifier");
            if ("text".equalsIgnoreCase(id)) {
                matched &= bytes != null && (profile == null || pinMatches(profile, new String(bytes, StandardCharsets.UTF_8)));
            } else if ("fingerprint".equalsIgnoreCase(id)) {
                matched &= bytes != null && "MATCH".equals(new String(bytes, StandardCharsets.UTF_8));
            } else if (bytes != null && id != null && id.toLowerCase().contains("audio")) {
                matched &= audio(bytes);
            } else {
                matched &= bytes != null || SoapRequest.child(item, "MetaData") != null;
            }
        }
        return Boolean.valueOf(matched);
    }

    /** Whether the data reads as audio, as the app's voice recordings (WAV) should; null does not. */
    private static boolean audio(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        try {
            AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes)).close();
            return true;
        } catch (UnsupportedAudioFileException | IOException e) {
            return false;
        }
    }

    /** The value of the first "text" data item, or null. */
    private String scriptText(SoapRequest request) {
        for (Element item : request.elements("DataItem")) {
            if ("text".equalsIgnoreCase(SoapRequest.text(item, "Identifier"))) {
                byte[] bytes = request.data(item);
                return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void matchResult(StringBuilder out, boolean matched, int remaining) {
        metaDataItem(out, "ProcessingResult", "0");
        metaDataItem(out, "MatchResult", matched ? "MATCH" : "NO_MATCH");
        if (remaining >= 0) {
            metaDataItem(out, "RemainingAttempts", String.valueOf(remaining));
        }
    }

    private static void metaDataItem(StringBuilder out, String name, String value) {
        out.append("<MetaDataItem>");
        element(out, "Name", name);
        element(out, "Value", value);
        out.append("</MetaDataItem>");
    }

    private void record(StringBuilder out, Transaction t) {
        String tag = t.sponsorCode != null ? "SponsorshipTransactionInfo" : "TransactionInfo";
        out.append('<').append(tag).append('>');
        element(out, t.sponsorCode != null ? "SponsorshipTransactionID" : "ServiceProviderTransactionID", t.id);
        element(out, "ServiceProviderUserIdentifier", t.profile);
        element(out, "TransactionDescription", t.description);
        element(out, "TransactionCreationTimestamp", date(t.created));
        element(out, "ExpirationTimestamp", date(t.expires));
        if (t.processed != null) {
            element(out, "ProcessedTimestamp", date(t.processed));
            element(out, "VerificationResult", t.result);
        }
        policyFields(out, t.policy, t.provider);
        out.append("</").append(tag).append('>');
    }

    private void policyFields(StringBuilder out, String policyId, String providerId) {
        providerFields(out, providerId);
        GatewayData.Policy policy = policyId == null ? null : data.policies.get(policyId);
        if (policy != null) {
            element(out, "PolicyIdentifier", policy.id);
            element(out, "PolicyDescription", policy.description);
            for (Map.Entry<String, String> field : policy.fields.entrySet()) {
                element(out, field.getKey(), field.getValue());
            }
        }
    }

    private void providerFields(StringBuilder out, String providerId) {
        GatewayData.Provider provider = data.providers.get(providerId);
        element(out, "ServiceProviderIdentifier", providerId);
        element(out, "ServiceProviderName", provider != null ? provider.name : providerId);
        if (provider != null) {
            element(out, "ServiceProviderIcon", provider.icon);
        }
    }

    /** Appends <name>value</name>, escaped; nothing for a null or empty value. */
    private static void element(StringBuilder out, String name, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        out.append('<').append(name).append('>');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            default: out.append(c);
            }
        }
        out.append("</").append(name).append('>');
    }

    private static String date(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * The app URL-encodes the id it sends in InitTransaction and GetTransaction but matches the
     * reply against the plain id, so those ids are decoded.
     */
    private static String decoded(String id) {
        try {
            return id == null ? null : URLDecoder.decode(id, "UTF-8");
        } catch (Exception e) {
            return id;
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Eight letters and digits, as the app's token check accepts. */
    private String newCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(chars.charAt(random.nextInt(chars.length())));
        }
        return code.toString();
    }
}
