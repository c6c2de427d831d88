package com.qualevik.identityx.rest.model.support;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Helper class used to construct activity definitions.
 * <p>
 * <code>
 * <pre>
 String activityDefinition = ActivityDefinitionBuilder.createANDGroup()
 .withFace()
 .withPasscode()
 .withVoice()
 .withKeystrokes()
 .build();
 * </pre>
 * </code>
 * </p>
 */
public class ActivityDefinitionBuilder {

		//Takes options as formatted string parameter
		private static final String BASE_ACTIVITY_DEFINITION = "{\"enrollmentOptions\": [{\"_id\": \"none\"}],"
						+ "\"verificationOptions\": [%s]}";
		/**
		 * The fmr value sits inside quotes, so thresholds go out as JSON strings. Double.toString
		 * gives 0.01 as "0.01" but 0.0001 as "1.0E-4".
		 */
		private static final String FACE_OPTION_WITH_THRESHOLD = "\"face\": {\"face\": {\"match\": {\"threshold\": "
						+ "{\"type\": \"fmr\",\"value\": \"%s\"}}}}";
		private static final String VOICE_OPTION_WITH_THRESHOLD = "\"voice\": {\"voice\": {\"match\": {\"threshold\": "
			+ "{\"type\": \"fmr\",\"value\": \"%s\"}}}}";
		/**
		 * This %s is unquoted, so the range text is inserted verbatim and must already be valid
		 * JSON.
		 */
		private static final String VOICE_OPTION_WITH_THRESHOLD_RANGE = "\"voice\": {\"voice\": {\"match\": {\"threshold\": "
			+ "{\"type\": \"fmr-range\",\"value\": %s}}}}";
		private static final String VOICE_OPTION_WITH_THRESHOLD_AND_MIN_SPEECH_DURATION = "\"voice\": {\"voice\": "
			+ "{\"minSpeechDuration\": %s, \"match\": {\"threshold\": "
			+ "{\"type\": \"fmr\",\"value\": \"%s\"}}}}";
		private static final String FACE_OPTION = "\"face\": {\"face\": {}}";
		private static final String PASSCODE_OPTION = "\"pin\": {}";
		private static final String VOICE_OPTION = "\"voice\": {\"voice\": {}}";
		private static final String KEYSTROKES_OPTION = "\"keystrokes\": {\"keystrokes\": {}}";
		private static final String KEYSTROKES_OPTION_WITH_THRESHOLD = "\"keystrokes\": "
				+ "{\"keystrokes\": {\"match\": {\"threshold\": "
			+ "{\"type\": \"fmr\",\"value\": \"%s\"}}}}";
		private static final String VOICE_OPTION_WITH_MIN_SPEECH_DURATION = "\"voice\": {\"voice\": {\"minSpeechDuration\": %s}}";

		//Takes UUID and options as formatted string parameters.
		private static final String OPTION = "{\"_id\": \"%s\", %s}";

		private boolean orGroup;
		/**
		 * Fragments keep call order and are never deduplicated; calling withFace twice yields two
		 * face entries.
		 */
		private List<String> options = new ArrayList<>();

		/**
		 * Private, so instances come only from createORGroup or createANDGroup, which fix orGroup.
		 */
		private ActivityDefinitionBuilder() {
		}

		/**
		 * Builds the activity definition JSON.
		 *
		 * @return the activity definition
		 */
		public String build() {
				StringBuffer sb = new StringBuffer();
				//If empty define as none.
				if (options.isEmpty()) {
						// With no options the result is one verification option with _id none,
						// whichever group type was chosen.
						sb.append(String.format(BASE_ACTIVITY_DEFINITION, "{\"_id\": \"none\"}"));

				}  else if (orGroup){
						//If group is OR, then define a separate group for each option.
						StringBuffer groupsSb = new StringBuffer();
						for (String option : options) {
								// Each group gets a fresh random id, so repeated build() calls
								// never give identical output. An OR of face and pin gives
								// [{"_id": "<uuid1>", "face": {"face": {}}},{"_id": "<uuid2>",
								// "pin": {}}].
								String groupId = UUID.randomUUID().toString(); //Generate unique UUID for each group
								groupsSb.append(String.format(OPTION, groupId, option));
								groupsSb.append(",");
						}
						// Relies on options being non-empty in this branch; on an empty list
						// deleteCharAt(-1) would throw StringIndexOutOfBoundsException.
						groupsSb.deleteCharAt(groupsSb.length() - 1);    //strip comma
						sb.append(String.format(BASE_ACTIVITY_DEFINITION, groupsSb.toString()));
				} else {
						//When group is AND then define a single group holding all options.
						StringBuffer groupSb = new StringBuffer();
						String groupId = UUID.randomUUID().toString();              //Generate unique UUID for group
						for (String option : options) {
								groupSb.append(option);
								groupSb.append(",");
						}
						groupSb.deleteCharAt(groupSb.length() - 1);     //strip comma
						// An AND of face and pin gives one group: [{"_id": "<uuid>", "face":
						// {"face": {}},"pin": {}}].
						sb.append(String.format(BASE_ACTIVITY_DEFINITION, String.format(OPTION, groupId,
								groupSb.toString())));
				}

				return sb.toString();
		}

		/**
		 * Used to combine all options defined in the next call using an OR operation.
		 *
		 * @return the activity definition builder
		 */
		public static ActivityDefinitionBuilder createORGroup() {
				ActivityDefinitionBuilder b = new ActivityDefinitionBuilder();
				b.orGroup = true;
				return b;
		}

		/**
		 * Used to combine all options defined in the next call using an AND operation.
		 *
		 * @return the activity definition builder
		 */
		public static ActivityDefinitionBuilder createANDGroup() {
				ActivityDefinitionBuilder b = new ActivityDefinitionBuilder();
				b.orGroup = false;
				return b;
		}

		/**
		 * Adds <code>face</code> option.
		 *
		 * @return the activity definition builder
		 */
		public ActivityDefinitionBuilder withFace() {
				return withFace(null);
		}

		/**
		 * Adds <code>keystrokes</code> option.
		 *
		 * @return the activity definition builder
		 */
		public ActivityDefinitionBuilder withKeystrokes() {
				return withKeystrokes(null);
		}

		/**
		 * Adds <code>voice</code> option.
		 *
		 * @return the activity definition builder
		 */
		public ActivityDefinitionBuilder withVoice() {
				return withVoice(null);
		}

		/**
		 * Adds <code>voice</code> option with FMR threshold.
		 *
		 * @return the activity definition builder
		 */
		public ActivityDefinitionBuilder withVoice(Double threshold) {
				if (threshold != null) {
						addOption(VOICE_OPTION_WITH_THRESHOLD, threshold.toString());
				} else {
						addOption(VOICE_OPTION);
				}
				return this;
		}

		/**
		 * Adds <code>voice</code> option with FMR threshold range.
		 *
		 * @param fmrRangeValue min and max FMR thresholds to be used for voice fragment match.
		 *
		 * @return the activity definition builder
		 */
		public ActivityDefinitionBuilder withVoiceFmrRange(String fmrRangeValue) {
				// A null argument is formatted as the bare word null inside the JSON.
				addOption(VOICE_OPTION_WITH_THRESHOLD_RANGE, fmrRangeValue);
				return this;
		}

		/**
		 * Adds <code>voice</code> option with FMR threshold and minimum speech duration.
		 *
		 * @param threshold the threshold to be used for voice fragment match.
		 * @param minSpeechDuration the minimum speech duration.
		 *
		 * @return the activity definition builder
		 */
		public ActivityDefinitionBuilder withVoice(Double threshold, Integer minSpeechDuration) {
				if (threshold != null) {
						if (minSpeechDuration != null) {
								// Duration is passed before threshold to match the placeholder
								// order in the format.
								addOption(VOICE_OPTION_WITH_THRESHOLD_AND_MIN_SPEECH_DURATION, minSpeechDuration.toString(), threshold.toString());
						} else {
								addOption(VOICE_OPTION_WITH_THRESHOLD, threshold.toString());
						}
				} else {
						if (minSpeechDuration != null) {
								addOption(VOICE_OPTION_WITH_MIN_SPEECH_DURATION, minSpeechDuration.toString());
						} else {
								addOption(VOICE_OPTION);
						}
				}
				return this;
		}

		/**
		 * Adds <code>face</code> option with FMR threshold.
		 *
		 * @return the activity definition builder
		 */
		public ActivityDefinitionBuilder withFace(Double threshold) {
				if (threshold != null) {
						addOption(FACE_OPTION_WITH_THRESHOLD, threshold.toString());
				} else {
						addOption(FACE_OPTION);
				}
				return this;
		}

		/**
		 * Adds <code>pin</code> option.
		 *
		 * @return the activity definition builder
		 */
		public ActivityDefinitionBuilder withPasscode() {
				addOption(PASSCODE_OPTION);
				return this;
		}

		/**
		 * Adds <code>keystrokes</code> option with FMR threshold.
		 *
		 * @return the activity definition builder
		 */
		public ActivityDefinitionBuilder withKeystrokes(Double threshold) {
				if (threshold != null) {
						addOption(KEYSTROKES_OPTION_WITH_THRESHOLD, threshold.toString());
				} else {
						addOption(KEYSTROKES_OPTION);
				}
				return this;
		}

		/**
		 * Adds the option.
		 *
		 * @param format format of the value.
		 * @param parameters arguments referenced by the format specifiers.
		 */
		protected void addOption(String format, Object... parameters) {
				// Runs String.format even with no parameters, so a literal % in the format would
				// be parsed as a specifier.
				options.add(String.format(format, parameters));
		}

		/**
		 * Adds the option.
		 *
		 * @param format format of the value.
		 */
		protected void addOption(String format) {
				// One-argument calls resolve to this overload. The fragment is stored unformatted,
				// so % needs no escaping.
				options.add(format);
		}
}
