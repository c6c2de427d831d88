package com.qualevik.identityx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.network.RequestManager;
import com.qualevik.identityx.gateway.DeviceGatewayServer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * For tests: the device gateway stand-in (stubs) on a free 127.0.0.1 port in the test's JVM, and
 * a way to wait for listener calls that arrive on worker threads while Robolectric's main looper
 * keeps running (posts to it, e.g. a script factor's capturePrepare, run on the test thread), or
 * for the core's worker threads to end.
 */
public final class TestGateway {

    public static final long TIMEOUT_MS = 30000;

    private final DeviceGatewayServer server;

    private TestGateway(DeviceGatewayServer server) {
        this.server = server;
    }

    public static TestGateway start() throws Exception {
        return new TestGateway(DeviceGatewayServer.start(0));
    }

    /** The device gateway URL (an enrollment code's dg). */
    public String url() {
        return server.getGatewayUrl();
    }

    /** The enrollment code the stand-in prints. */
    public String enrollmentCode() {
        return server.getEnrollmentCode();
    }

    public void stop() {
        server.stop();
    }

    /** The offline-key secret that the gateway gave the profile (RefreshKeys), decoded. */
    public byte[] sharedSecret(String profile) throws Exception {
        Field profiles = DeviceGatewayServer.class.getDeclaredField("profiles");
        profiles.setAccessible(true);
        Object record = ((Map<?, ?>) profiles.get(server)).get(profile);
        Field secret = record.getClass().getDeclaredField("sharedSecret");
        secret.setAccessible(true);
        return Base64.getDecoder().decode((String) secret.get(record));
    }

    /** The push token that the gateway holds for a device of the profile (UpdatePushToken), or null. */
    public String pushToken(String profile) throws Exception {
        Field devices = DeviceGatewayServer.class.getDeclaredField("devices");
        devices.setAccessible(true);
        for (Object record : ((Map<?, ?>) devices.get(server)).values()) {
            Field owner = record.getClass().getDeclaredField("profile");
            Field token = record.getClass().getDeclaredField("pushToken");
            owner.setAccessible(true);
            token.setAccessible(true);
            if (profile.equals(owner.get(record)) && token.get(record) != null) {
                return (String) token.get(record);
            }
        }
        return null;
    }

    /**
     * Runs the main looper until poll gives a non-null value, and returns it; fails after
     * TIMEOUT_MS. Call on the test thread.
     */
    public static <T> T await(Callable<T> poll) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = poll.call();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** IXService's static busy flags: up while an initialize, a refresh of the transactions or of the offline keys runs. */
    private static final String[] FLAGS = {"initializing", "transactionsRefreshing", "offlineKeysRefreshing"};

    /** Whether one of IXService's static busy flags named is up. */
    private static boolean up(String... flags) throws Exception {
        for (String name : flags) {
            Field flag = IXService.class.getDeclaredField(name);
            flag.setAccessible(true);
            if (flag.getBoolean(null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a thread that IXService started (an initialize, or a refresh) still runs: an
     * initialize may call back after its flag is down.
     */
    private static boolean coreThreadRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(IXService.class.getName() + "$") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the main looper until IXService's static busy flag is down: it drops only after the
     * listener call that the test has already seen returns, and a call made before that is
     * dropped. Call on the test thread.
     */
    public static void awaitDown(String flag) throws Exception {
        await(() -> up(flag) ? null : Boolean.TRUE);
    }

    /**
     * Runs the main looper until the core has no work in flight: no AsyncTask running or queued
     * (the push registration's sends a request), no request in RequestManager, none of
     * IXService's static busy flags up and none of its threads running. A request thread leaves
     * RequestManager only after its listener call returns, and a busy flag drops after that call,
     * so a test that has seen its last callback still has worker threads running; they would call
     * into the next test's singletons. Call on the test thread once an IXService exists (RequestManager reads the
     * network state of its context).
     */
    public static void awaitIdle() throws Exception {
        Field field = RequestManager.class.getDeclaredField("requests");
        field.setAccessible(true);
        final Vector<?> requests = (Vector<?>) field.get(RequestManager.getInstance());
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && !up(FLAGS) && requests.isEmpty() && !coreThreadRunning() ? Boolean.TRUE : null);
        } catch (AssertionError e) {
            throw new AssertionError("core still busy: " + requests.size() + " request(s) in flight");
        }
    }

    /**
     * Records the calls made, from any thread, on the listeners that as() hands out, in the order
     * they come; calls to the methods named at construction are left out.
     */
    public static final class Calls implements InvocationHandler {
        private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
        private final List<String> ignored;

        public Calls(String... ignored) {
            this.ignored = Arrays.asList(ignored);
        }

        /** A listener of that interface type whose calls are recorded. */
        public <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
            }
            if (!ignored.contains(method.getName())) {
                Object[] call = new Object[args == null ? 1 : args.length + 1];
                call[0] = method.getName();
                if (args != null) {
                    System.arraycopy(args, 0, call, 1, args.length);
                }
                calls.add(call);
            }
            return null;
        }

        /**
         * Waits for the next recorded call, which must be one to method, and returns its
         * arguments (args[0] is the first).
         */
        public Object[] next(String method) throws Exception {
            Object[] call;
            try {
                call = await(() -> calls.poll());
            } catch (AssertionError e) {
                throw new AssertionError("no call to " + method);
            }
            assertEquals(Arrays.toString(call), method, call[0]);
            return Arrays.copyOfRange(call, 1, call.length);
        }
    }
}
