/*
 * Runs a pending transaction whose only required action is a script through IXScriptRunner,
 * stepping it the way the app's script screens do. Each test enrolls alice, picks a verify or
 * enroll option, then calls run and drives the factors with next, nextFactor, submitData or stop.
 * The factor handler's calls, the request listener's calls and the script's end are all Calls
 * proxies on the base class's queue. So each test reads them in the order they happened and checks
 * whether the end came with stopped set.
 */
package com.qualevik.identityx.api;

import static org.junit.Assert.*;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.api.network.RequestListener;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.script.IXDefaultScriptHandler;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorHandler;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXScript;
import com.qualevik.identityx.api.script.IXScriptOption;
import com.qualevik.identityx.api.script.IXScriptRunner;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** A transaction whose policy has a capture script, run through IXScriptRunner as the app's script screens drive it. */
public class IXScriptRunnerTest extends GatewayTestBase {

    /** The end of the run, recorded with the factor handler's calls. */
    public interface ScriptEnd {
        /**
         * Called through a Calls proxy so the script's end is recorded as scriptCompleted, with
         * stopped as its second argument, in order with the factor calls.
         */
        void scriptCompleted(IXScript script, boolean stopped);
    }

    /** A script handler whose factor calls and end are recorded in calls. */
    private IXDefaultScriptHandler recorded() {
        // The anonymous handler passes factor calls to a recording proxy and routes
        // scriptCompleted to the ScriptEnd proxy, so both land in the same queue.
        final ScriptEnd end = calls.as(ScriptEnd.class);
        return new IXDefaultScriptHandler(calls.as(IXFactorHandler.class)) {
            public void scriptCompleted(IXScript script, boolean stopped) {
                end.scriptCompleted(script, stopped);
            }
        };
    }

    @Test
    public void runScriptWithTextFactor() throws Exception {
        enroll("alice", "1234");
        IXTransaction tx = pending("A6");
        assertEquals(Arrays.asList(IXTransaction.IX_DATA_SCRIPT), tx.getRequiredActions());

        IXScriptRunner runner = new IXScriptRunner(tx);
        Vector<IXScriptOption> options = runner.getVerifyOptions();
        assertEquals(2, options.size());
        assertEquals("PIN and voice", options.get(0).getDescription());
        assertEquals("PIN only", options.get(1).getDescription());
        assertTrue(runner.getEnrollOptions().isEmpty());
        // The first argument indexes the enroll options and the second the verify options; -1 goes
        // where the list offers nothing, and 0 picks PIN and voice.
        runner.setOptions(-1, 0);

        runner.run(recorded());

        // the text factor first: prepared, its layout shown, its result submitted, done
        IXFactor text = (IXFactor) calls.next("capturePrepare")[0];
        assertEquals("text", text.getName());
        assertEquals("pin", text.getId());
        runner.next();
        Object[] shown = calls.next("captureLayoutChanged");
        assertEquals("Enter your PIN", ((IXFactorLayout) shown[1]).getTitle());
        assertEquals(Arrays.asList(1, 1), Arrays.asList(shown[2], shown[3]));
        text.setResult("text", "1234");
        // The request listener is another proxy on the same queue, so requestSent and then
        // requestSucceeded arrive in order before the test moves on.
        runner.submitData(calls.as(RequestListener.class));
        calls.next("requestSent");
        // The raw Response is wrapped in IXResponse to read its verification result and processing
        // code.
        IXResponse response = new IXResponse((Response) calls.next("requestSucceeded")[0]);
        assertTrue(response.isVerified());
        assertEquals(IXResponse.IX_OK, response.getProcessingResult());
        runner.next();
        assertSame(text, calls.next("captureFinished")[0]);

        // then the voice factor, which this test skips
        IXFactor voice = (IXFactor) calls.next("capturePrepare")[0];
        assertEquals("voice", voice.getName());
        // Skipping the last factor completes the script with stopped false, so skipping is not
        // stopping.
        runner.nextFactor();
        assertEquals(Boolean.FALSE, calls.next("scriptCompleted")[1]);

        // The commit carries the script's submitted result, so the gateway verifies the
        // transaction with no step submitted directly.
        assertTrue(tx.commit(txListener));
        assertTrue(((IXResponse) calls.next("transactionSucceeded")[1]).isVerified());
    }

    @Test
    public void stopWhileTheFactorStartsEndsTheScript() throws Exception {
        enroll("alice", "1234");
        final IXScriptRunner runner = new IXScriptRunner(pending("A6"));
        // Index 1 picks PIN only, a script with a single factor.
        runner.setOptions(-1, 1);

        // the host stops the script as its first factor starts, before the runner waits for it
        final ScriptEnd end = calls.as(ScriptEnd.class);
        // The factor calls go to a separate Calls, so the only thing this test's queue records is
        // the script's end.
        runner.run(new IXDefaultScriptHandler(new TestGateway.Calls().as(IXFactorHandler.class)) {
            public void scriptCaptureFactor(IXScript script, IXFactor factor) {
                super.scriptCaptureFactor(script, factor);
                // Stopping from inside the factor's start callback, before the runner waits for
                // input, must still end the script with stopped true.
                runner.stop();
            }

            public void scriptCompleted(IXScript script, boolean stopped) {
                end.scriptCompleted(script, stopped);
            }
        });
        assertEquals(Boolean.TRUE, calls.next("scriptCompleted")[1]);
    }

    @Test
    public void runsAgainOnceTheScriptHasCompleted() throws Exception {
        enroll("alice", "1234");
        IXScriptRunner runner = new IXScriptRunner(pending("A6"));
        runner.setOptions(-1, 1);
        IXDefaultScriptHandler handler = recorded();

        // "PIN only" runs to its end: the PIN factor's layout, then done
        runner.run(handler);
        calls.next("capturePrepare");
        runner.next();
        calls.next("captureLayoutChanged");
        runner.next();
        calls.next("captureFinished");
        assertEquals(Boolean.FALSE, calls.next("scriptCompleted")[1]);

        // the host runs it once more
        runner.run(handler);
        assertEquals("pin", ((IXFactor) calls.next("capturePrepare")[0]).getId());
        runner.stop();
        assertEquals(Boolean.TRUE, calls.next("scriptCompleted")[1]);
    }

    @Test
    public void runsAnEnrollmentScriptWhoseFactorsWereNotConverted() throws Exception {
        // Initialized but not enrolled, so the only pending transaction is the enrollment.
        initialize("sam");
        IXTransaction enrollment = pending().get(0);
        assertTrue(enrollment.isEnrollment());
        IXScriptRunner runner = new IXScriptRunner(enrollment);
        // Here the enroll list has an option, so index 0 is picked there and -1 goes to the verify
        // side.
        runner.setOptions(0, -1);

        runner.run(recorded());
        assertEquals("pin", ((IXFactor) calls.next("capturePrepare")[0]).getId());
        runner.nextFactor();
        assertEquals(Boolean.FALSE, calls.next("scriptCompleted")[1]);
    }
}
