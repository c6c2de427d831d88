package com.qualevik.identityx.api.script;

import android.os.Handler;
import android.os.Looper;

import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.platform.speech.RecognitionListener;
import com.qualevik.identityx.api.platform.speech.SpeechRecognizer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * One entry of a script's capture list:
 * {"name": type, "id": activity id, "option": option id, "timeout": ms,
 *  "properties": {...IXFactorProperties}, "layouts": [{...IXFactorLayout}]}.
 * "name" and "id" are required.
 *
 * The runner calls capture() and then waits on the script's monitor. capturePrepare comes on the
 * main thread; each complete() shows the next layout (captureLayoutChanged, on the caller's
 * thread), and the complete() after the last layout finishes the factor and wakes the runner, as
 * interrupt() does.
 */
public class IXFactor implements RecognitionListener {

    /**
     * Partial speech reported to captureSpeechDetected for layouts that use ASR.
     */
    public static class Speech {
    }

    /**
     * Started by capture() on its own thread. Once the runner waits on the script, it hands
     * capturePrepare (PrepareStep) to the main thread, so a factor that ends at once still
     * wakes the runner, and the handler's fragment commit runs after capturePrepare returns.
     */
    static class Preparer implements Runnable {
        final IXFactor factor;
        private final Thread runner;

        Preparer(IXFactor factor, Thread runner) {
            this.factor = factor;
            this.runner = runner;
        }

        public void run() {
            while (runner.isAlive() && (runner.getState() != Thread.State.WAITING)
                    && (runner.getState() != Thread.State.TIMED_WAITING)) {
                try {
                    Thread.sleep(2);
                }
                catch (InterruptedException e) {
                    return;
                }
            }
            new Handler(Looper.getMainLooper()).post(new PrepareStep(this));
        }
    }

    /**
     * The prepare step that Preparer posts to the main thread.
     */
    static final class PrepareStep implements Runnable {
        private Preparer preparer;

        PrepareStep(Preparer preparer) {
            this.preparer = preparer;
        }

        /**
         * Match data is fetched only when the image match settings ask to send results only. Otherwise
         * capturePrepare gets null.
         */
        public final void run() {
        	byte[] matchData = null;
        	IXFactorMatchSettings settings = this.preparer.factor.properties.getImageMatchSettings();

        	if (settings != null && settings.isSendResultOnly())
        		matchData = this.preparer.factor.matchDataSource.getMatchData(settings.getDataKey());

            this.preparer.factor.handler.capturePrepare(this.preparer.factor, this.preparer.factor.properties, matchData);
        }
    }

    /**
     * Timer task that reports silence to the factor's handler when one is set.
     */
    static final class SilenceTask extends TimerTask {
        private IXFactor factor;

        SilenceTask(IXFactor factor) {
            this.factor = factor;
        }

        public final void run() {
        	if(factor.handler != null) {
                factor.handler.captureSpeechSilenceDetected(factor);
        	}
        }
    }

    // Read by SilenceTask and PrepareStep
    IXFactorHandler handler = null;
    IXFactorProperties properties;
    IXScript matchDataSource;

    private IXScript script;
    private String name;
    private String id;
    private String optionId;
    private int index = 0;
    private Vector layouts = new Vector();
    private Hashtable result = new Hashtable();
    private Hashtable metadata = new Hashtable();

    // Layout shown; -1 until the first complete() after capture()
    private int step = -1;
    private boolean finished = false;

    private SpeechRecognizer recognizer = null;
    private boolean listening = false;
    private boolean recognizerAlwaysOn = false;
    private String audioResultKey = "audio";
    private long silenceThreshold = 2000L;
    private boolean silenceDetection = true;
    private Timer timer = null;
    private TimerTask silenceTask = null;

    /**
     * Cheap: factors are rebuilt on every IXScript.getFactors call. The flag (true from
     * getAllFactors, false for look-ups) changes nothing here.
     */
    public IXFactor(IXScript script, JSONObject json, boolean forCapture) throws JSONException {
        this.script = script;
        this.matchDataSource = script;
        name = json.getString("name");
        id = json.getString("id");
        optionId = json.optString("option");
        properties = new IXFactorProperties(json.optJSONObject("properties"));

        long timeout = json.optInt("timeout");
        JSONArray jLayouts = json.optJSONArray("layouts");
        if (jLayouts != null) {
            for (int i = 0; i < jLayouts.length(); i++) {
                layouts.addElement(new IXFactorLayout(jLayouts.optJSONObject(i), timeout));
            }
        }
        // The factor UIs start in their layout update, so every factor has at least one layout.
        if (layouts.isEmpty()) {
            layouts.addElement(new IXFactorLayout(null, timeout));
        }
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getOptionId() {
        return optionId;
    }

    /**
     * Matches the activity strings of IXScriptOption: "id_option" in version 3.2 scripts with a
     * defined option id, else the id.
     */
    public String getUniqueId() {
        if (script.getVersion().startsWith("3.2")
                && (optionId.length() != 0) && (!optionId.startsWith("undefined"))) {
            return id + "_" + optionId;
        }
        return id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Vector getLayouts() {
        return layouts;
    }

    public IXScript getScript() {
        return script;
    }

    //- Match ---------------------------------------------------------------------

    public boolean isLocalImageMatch() {
        IXFactorMatchSettings settings = properties.getImageMatchSettings();
        return (settings != null) && settings.isSendResultOnly();
    }

    /**
     * The factor's match settings: the top-level "match", else the image's.
     */
    private IXFactorMatchSettings getLocalMatchSettings() {
        IXFactorMatchSettings settings = properties.getMatchSettings();
        if (settings == null) {
            settings = properties.getImageMatchSettings();
        }
        return settings;
    }

    public boolean isLocalMatching() {
        IXFactorMatchSettings settings = getLocalMatchSettings();
        return (settings != null) && settings.isSendResultOnly();
    }

    public byte[] getChallenge() {
        IXFactorMatchSettings settings = getLocalMatchSettings();
        if (settings != null) {
            return settings.getChallenge();
        }
        return null;
    }

    /**
     * The factor name, as the enrollment keys are made under the alias "image".
     */
    public String getChallengeKeyName() {
        return name;
    }

    public boolean hasVoiceLiveness() {
        return !properties.getAudioLivenessSettings().isEmpty();
    }

    //- Results and metadata ------------------------------------------------------

    /**
     * The live table: String values, or DataInputStreams for captured media.
     */
    public Hashtable getResult() {
        return result;
    }

    public void setResult(String key, String value) {
        if ((key != null) && (value != null)) {
            result.put(key, value);
        }
    }

    public void setResult(DataInputStream data) {
        if (data != null) {
            result.put(name, data);
        }
    }

    public void clearResult() {
        result.clear();
    }

    public void clearResult(String key) {
        if (key != null) {
            result.remove(key);
        }
    }

    public Hashtable getMetadata() {
        return metadata;
    }

    public void addMetadata(String key, String value) {
        if ((key != null) && (value != null)) {
            metadata.put(key, value);
        }
    }

    public void addMetadata(Hashtable data) {
        if (data != null) {
            metadata.putAll(data);
        }
    }

    //- Control -------------------------------------------------------------------

    /**
     * Returns at once; capturePrepare follows on the main thread. Called on the runner's thread,
     * which then waits on the script.
     */
    public void capture(IXFactorHandler handler) {
        this.handler = handler;
        synchronized (this) {
            step = -1;
            finished = false;
        }
        new Thread(new Preparer(this, Thread.currentThread())).start();
    }

    /**
     * Shows the next layout, or after the last one ends the factor and wakes the runner.
     */
    public void complete() {
        IXFactorLayout layout = null;
        int shown;
        synchronized (this) {
            if (finished) {
                return;
            }
            step++;
            if (step < layouts.size()) {
                layout = (IXFactorLayout) layouts.elementAt(step);
            }
            else {
                finished = true;
            }
            shown = step;
        }

        IXFactorHandler h = handler;
        if (layout != null) {
            if (h != null) {
                h.captureLayoutChanged(this, layout, shown + 1, layouts.size());
            }
            return;
        }

        endSpeech();
        if (h != null) {
            h.captureFinished(this, false);
        }
        synchronized (script) {
            script.notifyAll();
        }
    }

    /**
     * Ends the factor without reporting it and wakes the runner (pause, retry, skip).
     */
    public void interrupt() {
        synchronized (this) {
            finished = true;
        }
        endSpeech();
        synchronized (script) {
            script.notifyAll();
        }
    }

    //- Speech --------------------------------------------------------------------

    public void setSpeechSilenceThreshold(long ms) {
        silenceThreshold = ms;
    }

    public void disableSilenceDetection() {
        synchronized (this) {
            silenceDetection = false;
            cancelSilence();
        }
    }

    public void setRecognizerAlwaysOn(boolean alwaysOn) {
        recognizerAlwaysOn = alwaysOn;
    }

    public void setRecognizerAudioResultKey(String key) {
        audioResultKey = key;
    }

    public void startRecognizer() {
        synchronized (this) {
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer();
            }
            if (recognizer != null) {
                recognizer.setRecognitionListener(this);
                recognizer.start();
                listening = true;
                return;
            }
        }
        IXFactorHandler h = handler;
        if (h != null) {
            h.captureFailed(this, new IXError(-1));
        }
    }

    /**
     * The recorded audio comes afterwards through onRecognizerDone.
     */
    public void stopRecognizer() {
        synchronized (this) {
            listening = false;
            cancelSilence();
            if (recognizer != null) {
                recognizer.shutdown();
                recognizer = null;
            }
        }
    }

    /**
     * At the factor's end: no more results, no timer thread left.
     */
    private void endSpeech() {
        synchronized (this) {
            listening = false;
            cancelSilence();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (recognizer != null) {
                recognizer.setRecognitionListener(null);
                recognizer.shutdown();
                recognizer = null;
            }
        }
    }

    // Caller holds the lock
    private void cancelSilence() {
        if (silenceTask != null) {
            silenceTask.cancel();
            silenceTask = null;
        }
    }

    public void onRecognizerStartListening() {
    }

    /**
     * A recognizer timeout counts as silence; the recognizer then shuts down and hands over its
     * audio.
     */
    public void onRecognizerTimedOut() {
        IXFactorHandler h = handler;
        if (h != null) {
            h.captureSpeechSilenceDetected(this);
        }
    }

    /**
     * Levels go to the handler noise first. A buffer at or above the noise level is speech and
     * restarts the silence countdown.
     */
    public void onRecognizerSpeechDetected(int noiseLevel, int signalLevel) {
        IXFactorHandler h = handler;
        if (h != null) {
            h.captureSpeechDetected(this, noiseLevel, signalLevel);
        }

        if (signalLevel >= noiseLevel) {
            synchronized (this) {
                if (listening && silenceDetection) {
                    cancelSilence();
                    if (timer == null) {
                        timer = new Timer(true);
                    }
                    silenceTask = new SilenceTask(this);
                    timer.schedule(silenceTask, silenceThreshold);
                }
            }
        }
    }

    public void onRecognizerPartialResults(String hyp, long utteranceStartTime, long utteranceLength) {
        IXFactorLayout layout = null;
        synchronized (this) {
            if ((step >= 0) && (step < layouts.size())) {
                layout = (IXFactorLayout) layouts.elementAt(step);
            }
        }
        IXFactorHandler h = handler;
        if ((h != null) && (layout != null) && layout.useASR()) {
            h.captureSpeechDetected(this, layout, new Speech());
        }
    }

    public void onRecognizerResults(String hyp) {
    }

    public void onRecognizerError(int errCode) {
        IXFactorHandler h = handler;
        if (h != null) {
            h.captureFailed(this, new IXError(errCode));
        }
    }

    /**
     * The WAV audio goes into the results under the audio result key ("audio" unless set).
     */
    public void onRecognizerDone(InputStream audioStream) {
        if (audioStream != null) {
            result.put(audioResultKey, new DataInputStream(audioStream));
        }
        IXFactorHandler h = handler;
        if (h != null) {
            h.captureSpeechResultAvailable(this);
        }
    }
}
