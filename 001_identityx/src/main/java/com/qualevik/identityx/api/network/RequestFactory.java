/*
 * Builds the network requests for the client's operations. A caller picks a type code, and
 * newRequest returns an anonymous WebServiceRequest bound to the device gateway. Its onWriteBody
 * override writes that operation's fields from an IXBiometrics in a fixed order. newInstance gives
 * a fresh factory whose gateways must be set before requests are built, since each request takes
 * the gateway value when it is constructed. Certificate requests are built separately, against the
 * authentication gateway.
 */
package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.IXBiometrics;

import java.io.IOException;
import java.io.OutputStream;

public class RequestFactory {

	/**
	 * The protocol value passed to newInstance does not affect which factory is returned.
	 */
	public static final int PROTOCOL_SOAP = 0;

	/**
	 * Operation codes for newRequest, each matched by one case of its switch. GET_CERTIFICATE has
	 * no case, so passing it gives null; certificate requests come from newCertificateRequest.
	 */
	public static final int GET_DEVICE_STATUS = 0;
	public static final int VERIFY_FACE_QUALITY = 1;
	public static final int VERIFY_PALM_QUALITY = 2;
	public static final int VERIFY_FACE_LIVENESS = 3;
	public static final int VERIFY_VOICE_LIVENESS = 4;
	public static final int GET_TRANSACTIONS = 5;
	public static final int GET_SPONSORSHIPS = 6;
	public static final int COMMIT = 7;
	public static final int DECLINE = 8;
	public static final int ENROLL = 9;
	public static final int GET_CERTIFICATE = 10;
	public static final int VERIFY_SPONSORSHIP = 11;
	public static final int VERIFY_USERID = 12;
	public static final int GET_KEYS = 13;
	public static final int VERIFY_IDENTITY = 14;
	public static final int UPDATE = 15;
	public static final int GET_DEVICES = 16;
	public static final int GET_DEVICE_CODE = 17;
	public static final int UPDATE_DEVICE = 18;
	/**
	 * DATA_BLOCK and UAP_TRANSACTION_DATA_BLOCK both call the ProcessTransactionDataBlock
	 * operation. They differ only in writing a script data chunk rather than the script result.
	 */
	public static final int DATA_BLOCK = 19;
	public static final int GET_TRANSACTION_BYID = 20;
	public static final int INIT_TRANSACTION = 21;
	public static final int GET_PROVIDERS = 22;
	public static final int UAP_TRANSACTION_DATA_BLOCK = 23;
	public static final int UAP_DATA_BLOCK = 24;
	public static final int UPDATE_PUSH_TOKEN = 25;
	
	/**
	 * Endpoint for every newRequest case; it is null until setDeviceGateway runs.
	 */
	private String deviceGateway;
	/**
	 * Endpoint used only by newCertificateRequest.
	 */
	private String authenticationGateway;
	
	/**
	 * Each call returns a new factory with both gateways unset.
	 */
	public static RequestFactory newInstance(int protocol) {
		
		return new RequestFactory();
	}
	
	/**
	 * Private constructor
	 */
	private RequestFactory() {}
	
	/**
	 * Read only by newCertificateRequest, at the moment it builds the request.
	 */
	public void setAuthenticationGateway(String authenticationGateway) {
		this.authenticationGateway = authenticationGateway;
	}
	
	public String getAuthenticationGateway() {
		return authenticationGateway;
	}
	
	/**
	 * Requests already built keep the gateway they were created with, because the value is passed
	 * to their constructor at creation.
	 */
	public void setDeviceGateway(String deviceGateway) {
		this.deviceGateway = deviceGateway;
	}
	
	public String getDeviceGateway() {
		return deviceGateway;
	}
	
	/**
	 * Overrides write itself rather than onWriteBody, so the whole body comes from
	 * writeCertificateRequest, using the certificate and token captured at this call.
	 */
	public Request newCertificateRequest(final byte[] certificate, final String token) {
		
		return new WebServiceRequest(authenticationGateway, "Certificate") {			
			@Override
			public final void write(OutputStream os) throws IOException {
				writeCertificateRequest(os, certificate, token);
			}
		};
	}
	
	/**
	 * Returns null for a code with no case. Each anonymous request keeps a reference to biometrics
	 * and calls its getters only inside onWriteBody. Values changed after creation but before the
	 * body is written are therefore the ones sent, and a null biometrics fails only when the body
	 * is written.
	 */
	public Request newRequest(int type, final IXBiometrics biometrics) {		
		
		Request req = null;
		
		switch (type) {
		
			// Sends user data and then the authentication code as the device code, with no
			// transaction fields.
			case GET_DEVICE_STATUS:
				req = new WebServiceRequest(deviceGateway, "CheckDeviceStatus") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writeDeviceCode(os, biometrics.getAuthenticationCode());
					}
				};
				break;
				
			// The quality checks send transaction data plus one sample. getFaceData is called with
			// 0 here, while VERIFY_FACE_LIVENESS uses the no-argument getFaceData.
			case VERIFY_FACE_QUALITY:
				req = new WebServiceRequest(deviceGateway, "CheckFaceQuality", true) {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID());
						writeFaceData(os, biometrics.getFaceData(0));
					}
				};
				break;
				
			case VERIFY_PALM_QUALITY:
				req = new WebServiceRequest(deviceGateway, "CheckPalmQuality", true) {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID());
						writePalmData(os, biometrics.getPalmData(0));	
					}
				};
				break;
			
			// Writes transaction data before user data. Every case that writes both keeps that
			// order.
			case VERIFY_FACE_LIVENESS:
				req = new WebServiceRequest(deviceGateway, "VerifyFace", true) {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID());
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writeFaceLivenessData(os, biometrics.getFaceData());
					}
				};
				break;
			
			case VERIFY_VOICE_LIVENESS:
				req = new WebServiceRequest(deviceGateway, "CheckVoiceLiveness", true) {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID());
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writeVoiceLivenessData(os, biometrics.getVoiceData());
					}
				};				
				break;
			
			// Besides user data, writeListTransactionsFilter receives the whole biometrics object
			// rather than single fields.
			case GET_TRANSACTIONS:
				req = new WebServiceRequest(deviceGateway, "ListTransaction") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writeListTransactionsFilter(os, biometrics);
					}
				};
				break;

			// ListSponsorship, CheckProfileStatus, RefreshKeys, ListDevices,
			// SponsorDeviceForProfile and ListServiceProviders send only user data.
			case GET_SPONSORSHIPS:
				req = new WebServiceRequest(deviceGateway, "ListSponsorship") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
					}
				};
				break;

			// Commit writes, in this order: transaction and user data, the PIN, voice data from
			// getVoiceData(0), the video, then the script result.
			case COMMIT:
				req = new WebServiceRequest(deviceGateway, "VerifyTransaction", true) {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID());
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writePin(os, biometrics.getPIN());
						writeVoiceData(os, biometrics.getVoiceData(0));
						writeVideoData(os, biometrics.getVideo());
						writeScriptResult(os, biometrics);
					}
				};				
				break;

				
			// Decline carries a fraud flag and a reason through writeDeclineData in place of any
			// biometric sample.
			case DECLINE:
				req = new WebServiceRequest(deviceGateway, "DeclineTransaction") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID());
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writeDeclineData(os, biometrics.isFraud(), biometrics.getDeclineReason());
					}
				};
				break;

			// Enrollment writes no transaction data and sends the authentication code through
			// writeEnrollData. It sends both the PIN and the duress PIN. Voice uses the
			// no-argument getVoiceData, while face and palm pass 0.
			case ENROLL:
				req = new WebServiceRequest(deviceGateway, "EnrollProfile", true) {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writeEnrollData(os, biometrics.getAuthenticationCode());
						writePin(os, biometrics.getPIN());
						writeDuressPin(os, biometrics.getDuressPIN());
						writeFaceData(os, biometrics.getFaceData(0));
						writePalmData(os, biometrics.getPalmData(0));
						writeVoiceData(os, biometrics.getVoiceData());
						writeScriptResult(os, biometrics);
					}
				};				
				break;
				
			// The transaction id is written twice: once in the transaction data and again, with
			// the authentication code, in writeSponsorshipData.
			case VERIFY_SPONSORSHIP:
				req = new WebServiceRequest(deviceGateway, "ValidateSponsorshipCode") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID());
						writeSponsorshipData(os, biometrics.getTransactionID(), biometrics.getAuthenticationCode());
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
					}
				};
				break;
				
			case VERIFY_USERID:
				req = new WebServiceRequest(deviceGateway, "CheckProfileStatus") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
					}
				};
				break;	
				
			case GET_KEYS:
				req = new WebServiceRequest(deviceGateway, "RefreshKeys") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
					}
				};
				break;
				
			// Uses the five-argument writeTransactionData with the policy id and a null
			// description. INIT_TRANSACTION is the only case that passes a description.
			case VERIFY_IDENTITY:
				req = new WebServiceRequest(deviceGateway, "VerifyIdentity", true) {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID(), 
								biometrics.getPolicyID(), null);
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writePin(os, biometrics.getPIN());
						writeFaceData(os, biometrics.getFaceData(0));
						writePalmData(os, biometrics.getPalmData(0));
						writeVoiceData(os, biometrics.getVoiceData(0));
						writeVideoData(os, biometrics.getVideo());
						writeScriptResult(os, biometrics);						
					}
				};
				break;
				
			// Update uses the writeUpdate variants for face, palm and voice. It sends the
			// authentication code as token data before the script result.
			case UPDATE:				
				req = new WebServiceRequest(deviceGateway, "UpdateProfileDetails", true) {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID());
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writePin(os, biometrics.getPIN());
						writeDuressPin(os, biometrics.getDuressPIN());
						writeUpdateFaceData(os, biometrics.getFaceData(0));
						writeUpdatePalmData(os, biometrics.getPalmData(0));
						writeUpdateVoiceData(os, biometrics.getVoiceData());
						writeTokenData(os, biometrics.getAuthenticationCode());
						writeScriptResult(os, biometrics);
					}
				};
				break;	
				
			case GET_DEVICES:
				req = new WebServiceRequest(deviceGateway, "ListDevices") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
					}
				};
				break;
				
			case GET_DEVICE_CODE:
				req = new WebServiceRequest(deviceGateway, "SponsorDeviceForProfile") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
					}
				};
				break;
				
			// writeUpdateDevice, like the list filter, takes the whole biometrics object.
			case UPDATE_DEVICE:
				req = new WebServiceRequest(deviceGateway, "UpdateDeviceInfo") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writeUpdateDevice(os, biometrics);
					}
				};			
				break;

			// Writes the authentication code through writeTokenData, the same call that UPDATE and
			// UAP_DATA_BLOCK use.
			case UPDATE_PUSH_TOKEN:
				req = new WebServiceRequest(deviceGateway, "UpdatePushToken") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writeTokenData(os, biometrics.getAuthenticationCode());
					}
				};
				break;
				
			// Fetches one transaction by sending its transaction data and the user data, using the
			// three-argument writeTransactionData.
			case GET_TRANSACTION_BYID:
				req = new WebServiceRequest(deviceGateway, "GetTransaction") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID());
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
					}
				};
				break;
				
			case INIT_TRANSACTION:
				req = new WebServiceRequest(deviceGateway, "InitTransaction") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID(), 
								biometrics.getPolicyID(), biometrics.getDescription());
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
					}
				};
				break;	
				
			case GET_PROVIDERS:
				req = new WebServiceRequest(deviceGateway, "ListServiceProviders") {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
					}
				};
				break;
				
			// Writes a script data chunk from biometrics rather than the full script result.
			case DATA_BLOCK:
				req = new WebServiceRequest(deviceGateway, "ProcessTransactionDataBlock", true) {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID(),
								biometrics.getPolicyID(), null);
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writeScriptDataChunk(os, biometrics);	
					}
				};				
				break;

			case UAP_TRANSACTION_DATA_BLOCK:
				req = new WebServiceRequest(deviceGateway, "ProcessTransactionDataBlock", true) {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID(),
								biometrics.getPolicyID(), null);
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writeScriptResult(os, biometrics);	
					}
				};
				break;	
				
			// ProcessData is the only case that writes token data after the script result rather
			// than before it.
			case UAP_DATA_BLOCK:
				req = new WebServiceRequest(deviceGateway, "ProcessData", true) {
					protected final void onWriteBody(OutputStream os) throws IOException {
						writeTransactionData(os, biometrics.getTransactionID(), biometrics.getProviderID(), biometrics.getCustomerID(),
								biometrics.getPolicyID(), null);
						writeUserData(os, biometrics.getUserID(), biometrics.getLatitude(), biometrics.getLongitude());
						writeScriptResult(os, biometrics);
						writeTokenData(os, biometrics.getAuthenticationCode());
					}
				};				
				break;
		}
		
		// Stays null when type matched no case, so callers receive null rather than an exception.
		return req;
	}	
}
