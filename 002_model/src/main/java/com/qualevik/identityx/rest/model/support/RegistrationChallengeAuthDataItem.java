/*
 * Mutable holder for one item of registration challenge data: a response code and message, a
 * creation time, face and voice sample arrays, a FIDO registration response string, and
 * validation, quality assessment and match results. It has no logic, and each field is read and
 * written through its own getter and setter with no checks and no required order of calls.
 */
package com.qualevik.identityx.rest.model.support;

import java.util.Date;

public class RegistrationChallengeAuthDataItem {

    /**
     * Boxed, so it stays null until set, and unboxing an unset code into an int throws
     * NullPointerException.
     */
    private Integer responseCode;
    private String responseMessage;
    /**
     * The Date is kept by reference, so later changes to the caller's Date object show through
     * getCreated.
     */
    private Date created;
    /**
     * The face and voice arrays are stored and returned as the same references, so callers share
     * their elements.
     */
    private FaceData[] face;
    private VoiceData[] voice;
    private String fidoRegistrationResponse;
    private ValidationResult validationResult;
    private QualityAssessmentResult qualityAssessmentResult;
    private MatchResult matchResult;
    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public void setValidationResult(ValidationResult validationResult) {
        this.validationResult = validationResult;
    }

    public QualityAssessmentResult getQualityAssessmentResult() {
        return qualityAssessmentResult;
    }

    public void setQualityAssessmentResult(QualityAssessmentResult qualityAssessmentResult) {
        this.qualityAssessmentResult = qualityAssessmentResult;
    }

    public MatchResult getMatchResult() {
        return matchResult;
    }

    public void setMatchResult(MatchResult matchResult) {
        this.matchResult = matchResult;
    }

    public String getFidoRegistrationResponse() {
        return fidoRegistrationResponse;
    }

    public void setFidoRegistrationResponse(String fidoRegistrationResponse) {
        this.fidoRegistrationResponse = fidoRegistrationResponse;
    }

    public VoiceData[] getVoice() {
        return voice;
    }

    public void setVoice(VoiceData[] voice) {
        this.voice = voice;
    }

    public FaceData[] getFace() {
        return face;
    }

    public void setFace(FaceData[] face) {
        this.face = face;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date value) {
        this.created = value;
    }

    public Integer getResponseCode() {
        return this.responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return this.responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

}
