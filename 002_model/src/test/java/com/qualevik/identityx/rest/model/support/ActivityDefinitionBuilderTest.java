/*
 * JUnit 4 checks of the JSON string that ActivityDefinitionBuilder builds, compared as exact text.
 * Each group gets a random UUID, so normalise swaps every id for ID before comparing. The expected
 * strings fix the layout: AND puts every option into one group in call order, OR gives each option
 * its own group, and a threshold appears as a quoted FMR value or an unquoted FMR range.
 */
package com.qualevik.identityx.rest.model.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ActivityDefinitionBuilderTest {

    /**
     * Lower-case hex in the 8-4-4-4-12 layout, the form the builder's random group ids take.
     */
    private static final Pattern UUID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * Every result begins with this fixed text: a single "none" enrollment option, then the list
     * of verification groups.
     */
    private static final String HEAD = "{\"enrollmentOptions\": [{\"_id\": \"none\"}],\"verificationOptions\": [";

    /** Replaces each random group id with ID. */
    private static String normalise(String json) {
        return UUID.matcher(json).replaceAll("ID");
    }

    @Test
    public void noOptionsGiveTheNoneOption() {
        // With no options, the list holds only the "none" option, which has no random id, so the
        // output is compared without normalising.
        assertEquals(HEAD + "{\"_id\": \"none\"}]}", ActivityDefinitionBuilder.createORGroup().build());
    }

    @Test
    public void andGroupHoldsEveryOptionInOneGroupInCallOrder() {
        // Without thresholds, face, voice and keystrokes each nest an empty object under their own
        // name, while the passcode shows up as "pin": {}.
        String json = ActivityDefinitionBuilder.createANDGroup()
                .withFace().withPasscode().withVoice().withKeystrokes().build();
        assertEquals(HEAD + "{\"_id\": \"ID\", \"face\": {\"face\": {}},\"pin\": {},"
                + "\"voice\": {\"voice\": {}},\"keystrokes\": {\"keystrokes\": {}}}]}", normalise(json));
    }

    @Test
    public void orGroupGivesEachOptionItsOwnGroupAndId() {
        String json = ActivityDefinitionBuilder.createORGroup().withFace(0.0001).withPasscode().build();
        // Each option gets a group of its own; 0.0001 is printed as Double.toString gives it,
        // 1.0E-4, and quoted as a string.
        assertEquals(HEAD + "{\"_id\": \"ID\", \"face\": {\"face\": {\"match\": {\"threshold\": "
                + "{\"type\": \"fmr\",\"value\": \"1.0E-4\"}}}}},{\"_id\": \"ID\", \"pin\": {}}]}", normalise(json));
        // The two groups must carry different ids, a check that normalising would hide.
        Matcher ids = UUID.matcher(json);
        ids.find();
        String first = ids.group();
        ids.find();
        assertNotEquals(first, ids.group());
    }

    @Test
    public void voiceAndKeystrokesThresholdsAreQuotedFmrValues() {
        String json = ActivityDefinitionBuilder.createANDGroup().withVoice(0.01).withKeystrokes(0.5).build();
        assertEquals(HEAD + "{\"_id\": \"ID\", "
                + "\"voice\": {\"voice\": {\"match\": {\"threshold\": {\"type\": \"fmr\",\"value\": \"0.01\"}}}},"
                + "\"keystrokes\": {\"keystrokes\": {\"match\": {\"threshold\": {\"type\": \"fmr\",\"value\": \"0.5\"}}}}}]}",
                normalise(json));
    }

    @Test
    public void voiceOptionsCombineThresholdMinSpeechDurationAndFmrRange() {
        // Each withVoice call adds another "voice" key to the same group. A null part is left out,
        // minSpeechDuration comes first and unquoted, and the range text is copied in as a raw
        // array with type fmr-range.
        String json = ActivityDefinitionBuilder.createANDGroup()
                .withVoice(0.01, 3).withVoice(null, 5).withVoice(0.2, null).withVoice(null, null)
                .withVoiceFmrRange("[0.1,0.2]").build();
        String match = "\"match\": {\"threshold\": {\"type\": ";
        assertEquals(HEAD + "{\"_id\": \"ID\", "
                + "\"voice\": {\"voice\": {\"minSpeechDuration\": 3, " + match + "\"fmr\",\"value\": \"0.01\"}}}},"
                + "\"voice\": {\"voice\": {\"minSpeechDuration\": 5}},"
                + "\"voice\": {\"voice\": {" + match + "\"fmr\",\"value\": \"0.2\"}}}},"
                + "\"voice\": {\"voice\": {}},"
                + "\"voice\": {\"voice\": {" + match + "\"fmr-range\",\"value\": [0.1,0.2]}}}}}]}", normalise(json));
    }
}
