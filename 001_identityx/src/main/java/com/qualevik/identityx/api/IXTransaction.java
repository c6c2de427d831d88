package com.qualevik.identityx.api;

import com.qualevik.identityx.api.network.Request;
import com.qualevik.identityx.api.network.RequestAdapter;
import com.qualevik.identityx.api.network.RequestFactory;
import com.qualevik.identityx.api.network.RequestListener;
import com.qualevik.identityx.api.network.RequestManager;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.platform.Locator;
import com.qualevik.identityx.api.platform.speech.SpeechRecognizer;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXScript;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.api.util.StopWatch;
import com.qualevik.identityx.api.util.Strings;
import com.qualevik.identityx.api.util.Validation;

import java.io.DataInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class provides the core methods used in an IdentityX transaction.
 * 
 * <p><strong>Behavior:</strong></p>
 * 
 * <p>Fraudulent use of an IdentityX system can be reported by calling the following method:</p>
 * <ul>
 * <li><code>{@link #decline(boolean, IXTransactionListener)}</code> - Sets both the decline and fraud flags.</li>
 * </ul>
 * 
 */
public class IXTransaction {

	/**
	 * Submits the PIN. 
	 */
	public static final int IX_DATA_PIN = 0x0000;
	
	/**
	 * Submits the duress PIN.
	 */
	public static final int IX_DATA_DURESS_PIN = 0x0001;
	
	/**
	 * Submits photos of the user's face.
	 */
	public static final int IX_DATA_FACE = 0x0002;
	
	/**
	 * Submits photo of the user's palm.
	 */
	public static final int IX_DATA_PALM = 0x0003;
	
	/**
	 * Submits voice sample.
	 */
	public static final int IX_DATA_VOICE = 0x0004;
	
	/**
	 * Creates a commit request.
	 */
	public static final int IX_DATA_COMMIT = 0x0005;
	
	/**
	 * Creates a decline request.
	 */
	public static final int IX_DATA_DECLINE = 0x0006;
	
	/**
	 * Submits the sponsor code.
	 */
	public static final int IX_DATA_SPONSOR_CODE = 0x0007;

	/**
	 * Submits the user ID.
	 */
	public static final int IX_DATA_USERID = 0x0008;
	
	/**
	 * Retrieves the location coordinates.
	 */
	public static final int IX_DATA_LOCATION = 0x0009;
	
	/**
	 * Submits the face liveness video.
	 */
	public static final int IX_DATA_FACELIVENESS = 0x000A;
	
	/**
	 * Creates a verify request.
	 */
	public static final int IX_DATA_VERIFY = 0x000B;
	
	/**
	 * Submits the face captured from video.
	 */
	public static final int IX_DATA_VIDEO = 0x000C;

	/**
	 * Creates a update profile request.
	 */
	public static final int IX_DATA_UPDATE = 0x000D;

	/**
	 * IX Script.
	 */
	public static final int IX_DATA_SCRIPT = 0x000E;

	
	/**
	 * Error code returned through IXTransactionListener if the userID is already in use.<br>
	 */
	public static final int IX_ERROR_USER_EXIST = 0x0065;
	
	/**
	 * Error code returned through IXTransactionListener if the userID format didn't match the user policy requirements.<br>
	 */
	public static final int IX_ERROR_USER_FORMAT = 0x0066;
	
	/**
	 * Error returned through IXTransactionListener if the PIN entered by the user is invalid.<br>
	 */
	public static final int IX_ERROR_PIN = 0x0067;
	
	/**
	 * Error returned through IXTransactionListener if the PIN format didn't match the user policy requirements.<br>
	 */
	public static final int IX_ERROR_PIN_FORMAT = 0x0068;
	
	/**
	 * Error returned through IXTransactionListener if the Voice data is invalid.
	 */
	public static final int IX_ERROR_VOICE = 0x0069;
	
	/**
	 * Error returned through IXTransactionListener if the Palm data is invalid.
	 */
	public static final int IX_ERROR_PALM = 0x006A;
	
	/**
	 * Error returned through IXTransactionListener if the Face data is invalid.
	 */
	public static final int IX_ERROR_FACE = 0x006B;

	/**
	 * Error returned through IXTransactionListener when unable to submit face liveness video.
	 */
	public static final int IX_ERROR_FACE_LIVENESS = 0x006C;
	
	/**
	 * Error returned through IXTransactionListener when unable to retrieve GPS location.
	 */
	public static final int IX_ERROR_LOCATION = 0x006D;
	
	/**
	 * Error returned through IXTransactionListener if we were unable to verify the captured image.
	 */
	public static final int IX_ERROR_IMAGE_VERIFY = 0x006E;
	
	/**
	 * Error returned through IXTransactionListener if we were unable to verify the captured voice sample.
	 */
	public static final int IX_ERROR_VOICE_VERIFY = 0x006F;

	/**
	 * Error returned through IXTransactionListener if we were unable to connect to the IdentityX Server.
	 */
	public static final int IX_ERROR_CONNECT = 0x0072;
	
	/**
	 * Error returned through IXTransactionListener if we were unable to queue the request.
	 */
	public static final int IX_ERROR_REQUEST = 0x0073;
	
	/**
	 * Error returned through IXTransactionListener when an error occurs during commit.
	 */
	public static final int IX_ERROR_COMMIT = 0x0074;
	
	/**
	 * Error returned through IXTransactionListener if we were unable to match the sponsor code.
	 */
	public static final int IX_ERROR_SPONSOR = 0x0075;

	/**
	 * Error returned through IXTransactionListener if we were unable to verify the face.
	 */
	public static final int IX_ERROR_VERIFY_IDTY = 0x0076;

	/**
	 * Error returned through IXTransactionListener if the transaction has been cancelled.
	 */
	public static final int IX_ERROR_CANCEL = 0x0077;

	/**
	 * Error returned through IXTransactionListener when unable to submit video.
	 */
	public static final int IX_ERROR_VIDEO = 0x0078;

	
	private IXBiometrics biometrics;
	private IXPolicy     policy;
	private RequestFactory requestFactory;
	
	/**
	 * Timing starts only on the first canVerifyTransaction call. Every stop in the response
	 * listener checks for null, so transactions that never call it are not timed.
	 */
	private StopWatch stopWatch = null;

	/**
	 * The field starts at 0, which equals IX_DATA_PIN, until a step sets it.
	 */
	private int     action;
	private boolean enrollment          = false;
	private String  transactionCompleteUrl = null;
	private String  script				= null;

	private Object  metadata            = null;


    /**
	 * Returns optional metadata associated with this IXTransaction.
	 * The metadata is not used by the IdentityX SDK. 
	 * 
	 * @return
	 * the optional metadata set by setMetadata, or <code>null</code> 
	 */
	public Object getMetadata() {
		return metadata;
	}
	
	/**
	 * Sets optional metadata associated with this IXTransaction.
	 * The metadata is not used by the IdentityX SDK. 
	 * An example usage would be to attach a state list to the transaction to be used by 
	 * the app to help determine the state of the app: 
	 * <pre>
	 * Vector stateList = new Vector();
	 * stateList.addElement("Transaction received");
	 * transaction.setMetadata(stateList);
	 * transactionListener.transactionReceived(transaction);
	 * . . .
	 * Vector biometricList = (Vector)transaction.getMetadata();
	 * biometricList.addElement("All biometrics collected");
	 * transactionListener.transactionReceived(transaction);
	 * . . .
	 * Vector stateList = (Vector)transaction.getMetadata();
	 * if (stateList != null) {
	 *     if (stateList.contains("All biometrics collected")) {
	 *         . . .
	 *     }
	 *     else {
	 *         . . .
	 *     }
	 * }
	 * </pre>
	 * 
	 * @param data
	 * metadata to be attached to this IXTransaction
	 * 
	 */
	public void setMetadata(Object data) {
		metadata = data;
	}
	

	/**
	 * A no-op.
	 */
	public void collectMetrics() {
	}

	
	/**
	 * Returns the current action being performed by the transaction depending on what step the user is currently on.
	 * The possible values are:
	 * <br> IX_DATA_PIN: the user is prompted with a PIN Control.  </br>
	 * <br> IX_DATA_DURESS_PIN: the user can enter a duress PIN. </br>
	 * <br> IX_DATA_FACE: the user is prompted with a Face Control. </br>
	 * <br> IX_DATA_PALM: the user is prompted with a Palm Control. </br>
	 * <br> IX_DATA_VOICE: the user is prompted with a Voice Control. </br>
	 * <br> IX_DATA_COMMIT: any required biometric has been sent and the identity is being approved by the user. </br>
	 * <br> IX_DATA_DECLINE: the identity is being declined by the user. </br>
	 * <br>	IX_DATA_SPONSOR_CODE: the transaction requires a sponsorship code. </br>
	 * <br>	IX_DATA_USERID: the user is prompted to enter a userID (enrollment only). </br>
	 * <br>	IX_DATA_LOCATION: the GPS location coordinates are retrieved for this transaction. </br>
	 * <br>	IX_DATA_VERIFY: the transaction is making the sequence of requests required to verify an identity. </br>
	 * <br>	IX_DATA_UPDATE: the transaction is sending the update request. </br>
	 */
	public int getAction() {
		return action;
	}
	
	
	/**
	 * Returns 'true' if this transaction is an enrollment transaction, that is, if the policy has no customer identifier.
	 * 
	 * @return
	 * 'true' if the transaction is for enrollment or 'false' if the transaction is not for enrollment. 
	 */
	public boolean isEnrollment() {
		return enrollment;
	}
	
	
	/**
	 * Returns true if the stored policy requires that the user's identity be added to the device.  
	 * 
	 * @return
	 * 'true' if the stored policy requires that the user's identity be added to the device; 'false' if the stored policy does not require that the user's identity be added to the device
	 */
	public boolean isAddDevice() {
		return policy.isAddDevice();
	}


	/**
	 * Returns true if the stored policy requires that the user's identity be added to the service provider.  
	 * 
	 * @return
	 * 'true' if the stored policy requires that the user's identity be added to the service provider; 'false' if the stored policy does not require that the user's identity be added to the service provider
	 */
	public boolean isAddProvider() {
		return policy.isAddProvider();
	}	


	/**
	 * Returns true if the stored policy requires the transaction be processed locally on the device.  
	 * 
	 * @return
	 * 'true' if the stored policy requires that the transaction be processed locally; 'false' if the stored policy allows the transaction to be processed by the IdentityX server
	 */
	public boolean isLocal() {
		return policy.isLocal();
	}	
	
	
	/**
	 * Returns the set of biometrics that have been collected.
	 * 
	 * @return the set of currently collected biometrics
	 */
	public IXBiometrics getBiometrics() {
		return biometrics;
	}

    
	/**
	 * Directs the IdentityX SDK to clear all previously set biometrics.
	 * 
	 */
	public void clear() {
		if (biometrics != null) { 
			biometrics.clear();
		}
		// Recorded speech files are removed together with the biometrics, so a cleared transaction
		// keeps no audio either.
		SpeechRecognizer.removeAudioFiles();
	}
	
	
	/**
	 * Returns 'true' if the transaction can be completed on the device, as determined by an incompatibility with the local policy that is stored in the local storage on the device.
	 * The first call also starts timing the transaction.
	 * 
	 * @return
	 * 'true' if the specified policy is compatible; 'false' if the specified policy is not compatible and the transaction cannot be processed on the device
	 */
	public boolean canVerifyTransaction() {
		// Only the first call creates and starts the stopwatch. Later calls keep the original
		// start time.
		if (stopWatch == null) {
			stopWatch = new StopWatch();
			stopWatch.start();
		}
		return getPolicy().isCompatible();
	}
	
	
	/**
	 * Returns a list of Integers that describe the set of sequenced identity information that **must** be supplied during a transaction.  These include:
	 * <br> IX_DATA_PIN: the user is prompted with a PIN Control.  </br>
	 * <br> IX_DATA_DURESS_PIN: the user can enter a duress PIN. </br>
	 * <br> IX_DATA_FACE: the user is prompted with a Face Control. </br>
	 * <br> IX_DATA_PALM: the user is prompted with a Palm Control. </br>
	 * <br> IX_DATA_VOICE: the user is prompted with a Voice Control. </br>
	 * <br> IX_DATA_SPONSOR_CODE: the user will receive notification </br>
	 * <br> IX_DATA_USERID: the user is prompted to enter a userID (enrollment only). </br>
	 * <br> IX_DATA_LOCATION: the GPS location coordinates are retrieved for this transaction. </br>
	 * <br> IX_DATA_VIDEO: the user's face is captured from video. </br>
	 * <br> IX_DATA_SCRIPT: the policy script is run. </br>
	 * <p> These actions are supplied based on the requirements of the policy stored on the device and received with every transaction. </p>
	 * 
	 * @return
	 * a Vector of Integers identifying the required actions
	 */
	public Vector getRequiredActions() {
		return computeRequiredActions();
	}
	
	
	private Vector computeRequiredActions() {
		Vector selections = new Vector();
		
		if (isEnrollment()) {
			String userID = biometrics.getUserID();
			
			// Enrollment actions
			if (userID == null || "".equals(userID)) {
				selections.addElement(new Integer(IX_DATA_USERID));
			}
			if (getPolicy().isPINRequired()) {
				selections.addElement(new Integer(IX_DATA_PIN));
			}
			if (getPolicy().isDuressPINAllowed()) {
				selections.addElement(new Integer(IX_DATA_DURESS_PIN));
			}
			if (getPolicy().isFaceRequired() || getPolicy().isFaceLivenessRequired()) {
				selections.addElement(new Integer(IX_DATA_FACE));
			}
			if (getPolicy().isPalmRequired()) {
				selections.addElement(new Integer(IX_DATA_PALM));
			}
			if (getPolicy().isVoiceRequired()) {
				selections.addElement(new Integer(IX_DATA_VOICE));
			}
		} 
		else {
			// Approve actions
			if (getPolicy().isPINRequired()) {
				selections.addElement(new Integer(IX_DATA_PIN));
			}
			// Approval asks for a duress PIN only when it is required, while enrollment above
			// offers it whenever it is allowed.
			if (getPolicy().isDuressPINRequired()) {
				selections.addElement(new Integer(IX_DATA_DURESS_PIN));
			}
			
			// Video replaces the face and voice steps only when the device supports it. Palm is
			// still added. Without video support, a standard policy falls back to the individual
			// face, palm and voice steps below.
			if (getPolicy().isVideoRequired() && Device.isVideoSupported()) {
				selections.addElement(new Integer(IX_DATA_VIDEO));
				if (getPolicy().isPalmRequired()) {
					selections.addElement(new Integer(IX_DATA_PALM));
				}
			}
			else if (getPolicy().isStandard()) {
				if (getPolicy().isFaceRequired() || getPolicy().isFaceLivenessRequired()) {
					selections.addElement(new Integer(IX_DATA_FACE));
				}
				if (getPolicy().isPalmRequired()) {
					selections.addElement(new Integer(IX_DATA_PALM));
				}
				if (getPolicy().isVoiceRequired()) {
					selections.addElement(new Integer(IX_DATA_VOICE));
				}
			}
		}
		
		if (getPolicy().isSponsorshipRequest()) {
			selections.addElement(new Integer(IX_DATA_SPONSOR_CODE));
		}
		
		if (getPolicy().isGPSCoordinatesRequired()) {
			selections.addElement(new Integer(IX_DATA_LOCATION));
		}
		
		// A script that collects data runs last. Otherwise it runs first, or second when a user ID
		// must be entered before it. For example, an enrollment with no user ID, a required PIN
		// and a non-collecting script gives [USERID, SCRIPT, PIN]. A script that fails to parse
		// is left out.
		IXScript script = getPolicy().hasScript() ? getScript() : null;
		if (script != null) {
			IXScript.Info info = script.getInfo();
			if (info.hasCollection()) {
				selections.addElement(new Integer(IX_DATA_SCRIPT));
			}
			else {
				int index = 0;
				if (selections.contains(new Integer(IX_DATA_USERID))) {
					index = 1;
				}
				selections.insertElementAt(new Integer(IX_DATA_SCRIPT), index);
			}
		}
		
		return selections;
	}

	
	/**
	 * Returns the IXScript instance.
	 * 
	 * @return script
	 */
	public IXScript getScript() {
		// A new IXScript is parsed from the policy on every call. A parse failure is logged and
		// returns null.
		try {
			return new IXScript(getPolicy().getScript());
		}
		catch (Exception e) {
			Log.exception(e, false);
		}
		return null;
	}

	
	/**
	 * Returns the face liveness instructions as IXCommands, after substituting the $TIU and $TDU tokens 
	 * with the policy utterances.
	 * 
	 * @return the list of IXCommands; empty unless the video type is IX_DATA_VIDEO
	 */
	public Vector getCommandList(int videoType) {
		return getCommandList(videoType, script);
	}
	

	/**
	 * Returns the instructions in the specified script as IXCommands, after substituting the $TIU and $TDU tokens 
	 * with the policy utterances. The script is stored for later calls.
	 * 
	 * @return the list of IXCommands; empty unless the video type is IX_DATA_VIDEO
	 */
	public Vector getCommandList(int videoType, String script) {
		Vector commands = new Vector();
		
		// The script is stored even when the video type is not IX_DATA_VIDEO and an empty list is
		// returned, so it affects later one-argument calls.
		this.script = script;

		String replacementList;
		
		if (script == null) {
			replacementList = null;
		}
		else {
		   // $TIU is replaced before $TDU. The result is split on semicolons, and each piece
		   // becomes one IXCommand. For example, "A;$TIU" gives two commands, the second holding
		   // the policy utterance.
		   replacementList = Strings.replace(
		      Strings.replace(script, "$TIU", policy.getUtterance()), 
		      "$TDU", policy.getEnrollmentUtterance());
		}
		
		if (videoType == IXTransaction.IX_DATA_VIDEO) {
			if (replacementList != null) {
				String[] array = Strings.split(replacementList, ";");
				for (int i = 0; i < array.length; i++) {
					commands.addElement(new IXCommand(array[i]));
				}
			}
		} 

		return commands;
	}

	
	/**
	 * Returns the zero-based index of the first IXCommand with the given command at or after the start index, or -1 if there is none.
	 * 
	 * @param commands
	 * The vector of IXCommands.
	 * 
	 * @return the index of the command
	 */
	private static int findCommandIndex(Vector commands, int startIndex, int command) {
		for (int i = startIndex; i < commands.size(); i++) {
			IXCommand ixc = (IXCommand)commands.elementAt(i);
			if (ixc.getCommand() == command) {
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * Returns the total number of IXCommands of the specified type in the vector.
	 * 
	 * @param commands
	 * a Vector of IXCommands 
	 * 
	 * @param command
	 * the specified command type you are querying
	 * 
	 * @return the number of times the command type appears in the Vector
	 */
	public static int getNumberOfCommands(Vector commands, int command) {
		int count = 0;
		int size = commands.size();
		for (int i = 0; i < size; i++) {
			IXCommand ixc = (IXCommand)commands.elementAt(i);
			if (ixc.getCommand() == command) {
				count += 1;
			}
		}
		return count;
	}

 
   /**
    * Gets the Transaction Complete URL from the IX Transaction object. 
    */
	public String getTransactionCompleteUrl() {
		return transactionCompleteUrl;
	}

	
	/**
	 * Sets the Transaction Complete URL in the IX Transaction object. 
	 */
	public void setTransactionCompleteUrl(String transactionCompleteUrl) {
		this.transactionCompleteUrl = transactionCompleteUrl;
	}

	
	/**
	 * Returns 'true' if the policy of this transaction requires that the user profile be updated. 
	 * 
	 * @return
	 * 'true' if the transaction requires that the updated user profile data be sent; 'false' if this is not an updated user profile transaction
	 */
	public boolean isUpdateProfile() {
		return (policy.isUpdateProfile());
	}
	
	
	/**
	 * Returns 'true' if the transaction is a verify transaction and should be verified.
	 * 
	 * @return
	 * 'true' if the IdentityX Server must verify, or if a custom transaction callback must verify, a user identity; 'false' if the transaction does not need to be verified
	 */
	public boolean isVerifyIdentity() {
		return policy.isVerifyIdentity();
	}
	
	
	/**
	 * Returns the image icon associated with the service provider as a byte array. 
	 * 
	 */
	public byte[] getServiceProviderIcon() {
		return policy.getServiceProviderIcon();
	}
	

	/**
	 * Returns the name associated with the service provider from the specified policy, or the policy identifier 
	 * if the service provider name has not been set.
	 * 
	 */
	public String getServiceProviderName() {
		String name = policy.getServiceProviderName();
		if (name != null) {
			return name;
		}
		return policy.getPolicyIdentifier();
	}

	
	/**
	 * Returns the description for the transaction from the specified policy, or the policy description 
	 * if the transaction description has not been set. Sponsorship requests always return "Sponsorship Request".
	 * 
	 */
	public String getTransactionDescription() {
		// Sponsorship requests take this fixed text before any policy description is looked at.
		if (policy.isSponsorshipRequest()) {
			return "Sponsorship Request";
		}
		String description = policy.getTransactionDescription();
		if (description != null) {
			return description;
		}
		return policy.getPolicyDescription();
	}

	
	public void setTransactionDescription(String description) {
		policy.setTransactionDescription(description);
	}
	
	
	/**
	 * Returns a transaction identifier that is managed by the service provider, and is returned to the service provider when a transaction has completed. 
	 * This value uniquely identifies the transaction on the service provider's ecosystem to the IdentityX system.
	 * 
	 */
	public String getServiceProviderTransactionIdentifier() {
		return policy.getTransactionID();
	}

	
	/**
	 * Returns the service provider identifier that was associated with the specified policy.
	 * 
	 */
	public String getServiceProviderIdentifier() {
		return policy.getServiceProviderIdentifier();
	}

	
	/**
	 * Returns the user identifier associated with the service provider.
	 *
	 */
	public String getCustomerIdentifier() {
		return policy.getServiceProviderUserIdentifier();
	}

	
	/**
	 * Returns the date the transaction was created.
	 * 
	 */
	public Date getCreationTime() {
		// A creation date that cannot be read is returned as null instead of throwing. The
		// expiration and processed dates below behave the same way.
		try {
			return policy.getTransactionCreationDate();
		}
		catch (Exception e) {
			return null;
		}
	}

	
	/**
	 * Returns the date the specified policy expires.
	 * 
	 */
	public Date getExpirationTime() {
		try {
			return policy.getExpirationDate();
		}
		catch (Exception e) {
			return null;
		}
	}
	

	/**
	 * Returns the date the transaction was processed.
	 * 
	 */
	public Date getProcessedTime() {
		try {
			return policy.getProcessedDate();
		}
		catch (Exception e) {
			return null;
		}
	}
	

	/**
	 * Returns the text of the transaction and the result, for display. 
	 * 
	 */
	public String getVerificationResult() {
		return policy.getVerificationResultText();
	}

	
	/**
	 * Returns an array of localised text strings that will be used to prompt users when recording utterances.
	 * The utterances are the specific phrases the user's voice is recorded saying or repeating verbatim.
	 * 
	 * @return
	 * localised strings to be used as prompts in obtaining the utterance
	 */
	public String[] getUtteranceList() {
		// Enrollment and profile updates prompt for the enrollment utterance three times. Voice
		// liveness asks for the enrollment utterance and then the policy utterance. All other
		// cases ask once.
		String enrollmentUtterance = policy.getEnrollmentUtterance();
		if (isEnrollment() || isUpdateProfile()) { 
			String[] utterances = {
					enrollmentUtterance,
					enrollmentUtterance,
					enrollmentUtterance
			};
			return utterances;
		}
		else if (policy.isVoiceLivenessRequired()) {
			String[] utterances = {
					enrollmentUtterance, 
					policy.getUtterance()
			};
			return utterances;
		}
		else {
			String[] utterances = {
					enrollmentUtterance
			};
			return utterances;
		}
	}


	/**
	 * Adds the specified factor to the collected biometrics, or removes the factors without data if none is given.
	 *
	 * @param factor
	 * the factor collected for processing, or <code>null</code>
	 */
	public void submit(IXFactor factor) {
		// The action becomes IX_DATA_SCRIPT on every call. A null factor removes the collected
		// factors that hold no data instead of adding one.
		action = IX_DATA_SCRIPT;
		if (factor != null) {
			biometrics.addFactor(factor);
		}
		else {
			biometrics.removeFactorsWithoutData();
		}
	}
	

	/**
	 * The work runs on a new thread, so listener callbacks arrive off the caller's thread. Only
	 * the first key of the dictionary is handled. An empty dictionary, or a null RequestManager,
	 * ends the thread without calling the listener.
	 */
	public void submit(final IXDictionary dictionary, final IXTransactionListener listener) {
		new Thread(new Runnable() {
			public void run() {
				RequestManager manager = RequestManager.getInstance();
				if (manager != null) {
					Enumeration e = dictionary.keys();
					if (e.hasMoreElements()) {
						Integer key = (Integer)e.nextElement();
						// The action is set before the value is checked, so getAction reports this
						// step even when it then fails validation.
						action = key.intValue();
						switch (action) {
						case IX_DATA_PIN:
						case IX_DATA_DURESS_PIN:
							String pin = dictionary.getString(key);
							if (Validation.isValidPIN(pin)) {
								if (action == IX_DATA_PIN) {
									biometrics.setPIN(pin);
								}
								else {
									biometrics.setDuressPIN(pin);
								}
								// The PIN is already stored at this point. A regular PIN equal to
								// the duress PIN is still reported as IX_ERROR_PIN, and the equal
								// value stays stored until it is replaced.
								if (listener != null) {
									if (!biometrics.getPIN().equals(biometrics.getDuressPIN())) {
										listener.transactionSucceeded(IXTransaction.this, null);
									} 
									else {
										IXError ixerror = new IXError(IX_ERROR_PIN, "Duress and regular PIN cannot be the same.");
										listener.transactionFailed(IXTransaction.this, ixerror);
									}
								}
							}
							else {
								if (listener != null) {
									IXError ixerror = new IXError(IX_ERROR_PIN_FORMAT, "Please enter a valid PIN.");
									listener.transactionFailed(IXTransaction.this, ixerror);
								}
							}
							break;
						case IX_DATA_FACE:
						case IX_DATA_FACELIVENESS:
							byte[][] faceData = dictionary.getByteMatrix(key);
							if (faceData != null) {
								for (int i = 0; i < faceData.length; i++) {
									biometrics.setFaceData(i, faceData[i], 90);
								}
							}
							// When the policy asks for identity verification, faces are only
							// stored here and success is reported without any server request. They
							// are sent later by verify.
							if (policy.isVerifyIdentity()) {
								if (listener != null) {
									listener.transactionSucceeded(IXTransaction.this, null);
								}
							}
							else if ((faceData != null) && (faceData.length > 1) && policy.isFaceLivenessRequired()) {
								// Use the look up liveness service
								Request request = requestFactory.newRequest(RequestFactory.VERIFY_FACE_LIVENESS, biometrics);
								if (request != null) {
									TransactionRequestListener requestListener = new TransactionRequestListener(action, listener);
									manager.addRequest(request, requestListener);
								}
								else {
									if (listener != null) {
										IXError ixerror = new IXError(IX_ERROR_REQUEST, "Unable to create request");
										listener.transactionFailed(IXTransaction.this, ixerror);
									}
								}
							}
							else {
								// Use the normal identity lookup service
								Request request = requestFactory.newRequest(RequestFactory.VERIFY_FACE_QUALITY, biometrics);
								if (request != null) {
									TransactionRequestListener requestListener = new TransactionRequestListener(action, listener);
									manager.addRequest(request, requestListener);
								}
								else {
									if (listener != null) {
										IXError ixerror = new IXError(IX_ERROR_REQUEST, "Unable to create request");
										listener.transactionFailed(IXTransaction.this, ixerror);
									}
								}
							}
							break;
						case IX_DATA_VOICE:
							byte[][] voiceData = dictionary.getByteMatrix(key);
							if (voiceData != null) {
								for (int i = 0; i < voiceData.length; i++) {
									// Every sample must be non-null and longer than 25000 bytes.
									// For example, a 25000-byte sample fails while a 25001-byte
									// one passes. The first bad sample stops processing, and the
									// samples before it stay stored.
									if ((voiceData[i] != null) && (voiceData[i].length > 25000)) {
										biometrics.setVoiceData(i, voiceData[i]);
									}
									else {
										if (listener != null) {
											IXError ixerror = new IXError(IX_ERROR_VOICE_VERIFY, "Unable to verify voice data. Please try again.");
											listener.transactionFailed(IXTransaction.this, ixerror);
										}
										return;
									}
								}
							}
							// The flag is set from the voice liveness setting before the request
							// decision, so the request built below carries it.
							biometrics.ignoreFlag(policy.isVoiceLivenessRequired());
							if (policy.isVoiceLivenessRequired()) {
								// Use the lookup service
								Request request = requestFactory.newRequest(RequestFactory.VERIFY_VOICE_LIVENESS, biometrics);
								if (request != null) {
									TransactionRequestListener requestListener = new TransactionRequestListener(action, listener);
									manager.addRequest(request, requestListener);
								}
								else {
									if (listener != null) {
										IXError ixerror = new IXError(IX_ERROR_REQUEST, "Unable to create request");
										listener.transactionFailed(IXTransaction.this, ixerror);
									}
								}
							}
							else if (listener != null) {
								listener.transactionSucceeded(IXTransaction.this, null);
							}
							break;
						// The user ID is stored before the uniqueness request returns. If the ID
						// is in use, the failure arrives later through TransactionRequestListener
						// as IX_ERROR_USER_EXIST.
						case IX_DATA_USERID:
							String userID = dictionary.getString(key);
							if (Validation.isValidUserID(userID)) {
								biometrics.setUserID(userID);

								// Use the list service to guarantee uniqueness
								Request request = requestFactory.newRequest(RequestFactory.VERIFY_USERID, biometrics);
								if (request != null) {
									TransactionRequestListener requestListener = new TransactionRequestListener(action, listener);
									manager.addRequest(request, requestListener);
								}
								else {
									if (listener != null) {
										IXError ixerror = new IXError(IX_ERROR_REQUEST, "Unable to create request");
										listener.transactionFailed(IXTransaction.this, ixerror);
									}
								}
							}
							else {
								if (listener != null) {
									IXError ixerror = new IXError(IX_ERROR_USER_FORMAT, "The User ID cannot be empty and may only contain characters A through Z, 0 through 9, the @, -, _ symbols and periods.");
									listener.transactionFailed(IXTransaction.this, ixerror);
								}
							}
							break;
						case IX_DATA_PALM:
							break;
						case IX_DATA_LOCATION:
							Vector location = dictionary.getList(key);
							// The first two elements are read as latitude and then longitude, and
							// they must be Double values. Any further elements are ignored.
							if (location.size() > 1) {
								Double lat = (Double)location.elementAt(0);
								Double lon = (Double)location.elementAt(1);
								biometrics.setLatitude(lat.doubleValue());
								biometrics.setLongitude(lon.doubleValue());
								if (listener != null) {
									listener.transactionSucceeded(IXTransaction.this, null);
								}
							}
							else {
								if (listener != null) {
									IXError ixerror = new IXError(IX_ERROR_LOCATION, "Missing coordinates.");
									listener.transactionFailed(IXTransaction.this, ixerror);
								}
							}
							break;
						case IX_DATA_SPONSOR_CODE:
							String code = dictionary.getString(key);
							if (Validation.isValidSponsorCode(code)) {
								biometrics.setAuthenticationCode(code);
								if (listener != null) {
									listener.transactionSucceeded(IXTransaction.this, null);
								}
							}
							else {
								if (listener != null) {
									IXError ixerror = new IXError(IX_ERROR_SPONSOR, "Invalid authentication code.");
									listener.transactionFailed(IXTransaction.this, ixerror);
								}
							}
							break;
						case IX_DATA_VIDEO:
							Vector frames = dictionary.getList(key);
							if (frames != null) {
								Vector selectedFrames = new Vector();
								int size = frames.size();
								// With three or more frames, the first frame is kept as the front
								// view, then the frame just after each of the first two face
								// commands. For example, commands [A, FACE, B, FACE] with five
								// frames give start 2 and end 4, so frames 0, 2 and 4 are kept.
								// With two or fewer frames an empty list is stored and success is
								// still reported.
								if ((frames != null) && (size > 2)) {
									// The commands come from the stored script. That is the face
									// liveness instructions unless a two-argument getCommandList
									// call has replaced them.
									Vector commands = getCommandList(IX_DATA_VIDEO);
									selectedFrames.addElement(frames.firstElement()); // front
									int start = findCommandIndex(commands, 0, IX_DATA_FACE) + 1;
									if ((start > 0) && (start < size)) {
										selectedFrames.addElement(frames.elementAt(start)); // right
									}
									int end = findCommandIndex(commands, start, IX_DATA_FACE) + 1;
									if ((end > 0) && (end < size)) {
										selectedFrames.addElement(frames.elementAt(end)); // left
									}
								}
								biometrics.setVideo(selectedFrames);

								if (listener != null) {
									listener.transactionSucceeded(IXTransaction.this, null);
								}
							}
							else {
								if (listener != null) {
									IXError ixerror = new IXError(IX_ERROR_VIDEO, "Unable to submit video");
									listener.transactionFailed(IXTransaction.this, ixerror);
								}
							}
							break;
						case IX_DATA_SCRIPT:
							break;
						default:
							break;
						}
					}
				}
			}
		}).start();
	}
	

	public Request createChunkRequest(IXFactor factor, DataInputStream input, int blockIdentifier, RequestListener listener) {
		
		if (requestFactory != null) {
			// The chunk wraps the current biometrics and the stream, and is tagged with the block
			// identifier. The request is returned without being queued. It is null when there is
			// no request factory.
			IXChunk chunk = new IXChunk(biometrics, input);
			chunk.addFactor(factor);
			chunk.addMetadata("data_block_identifier", String.valueOf(blockIdentifier));
			return requestFactory.newRequest(RequestFactory.DATA_BLOCK, chunk);
		}
		return null;
	}
	

	public void submitData(IXFactor factor, RequestListener listener) {
		// With a null listener or factor, no RequestManager, or no request, this returns without
		// doing anything or calling back.
		if (listener != null && factor != null) {
			// The factor goes onto a new IXBiometrics instance instead of this transaction's own
			// set. Only the returned Token, if any, is written back as the authentication code,
			// and that happens before the caller's listener hears of success.
			IXBiometrics modBiometrics = new IXBiometrics(biometrics);
			modBiometrics.addFactor(factor);
			RequestManager manager = RequestManager.getInstance();
			if (manager != null) {
				Request request = requestFactory.newRequest(isEnrollment() ? RequestFactory.UAP_DATA_BLOCK : RequestFactory.UAP_TRANSACTION_DATA_BLOCK, modBiometrics);
				if (request != null) {
					manager.addRequest(request, new RequestAdapter(listener) {
						public void requestSucceeded(Response response) {
							String code = response.getString("Token");
							if (code != null) {
								biometrics.setAuthenticationCode(code);
							}
							super.requestSucceeded(response);		
						}
					});
				}
			}
		}
	}


	private void updateLocation() {
		Locator locator = Locator.getInstance();
		if (locator != null) {
			// Coordinates already submitted through IX_DATA_LOCATION are kept. The locator only
			// fills them in when the current location is not valid.
			if (!biometrics.isValidLocation()) {
				biometrics.setLatitude(locator.getLatitude());
				biometrics.setLongitude(locator.getLongitude());
			}
		}
	}

	
    /**
     * Declines the transaction, optionally flagging it as fraud.
     *
     * @return
     * true if the request was successfully created
     */
	public boolean decline(boolean isFraud, IXTransactionListener listener) {
	   return decline(isFraud, listener, null);	
	}

	
    /**
     * Declines the transaction, optionally flagging it as fraud with the given message.
     *
     * @return
     * true if the request was successfully created
     */
	public boolean decline(boolean isFraud, IXTransactionListener listener, String message) {
		action = IX_DATA_DECLINE;

		// The fraud flag and message are set before the request is built, so the decline request
		// carries them.
		biometrics.setFraud(isFraud, message);		
		
		updateLocation();
		
		Request request = requestFactory.newRequest(RequestFactory.DECLINE, biometrics);
		if (request != null) {
			RequestManager manager = RequestManager.getInstance();
			if (manager != null) {
				RequestListener requestListener = new TransactionRequestListener(action, listener);
				manager.addRequest(request, requestListener);
				return true;
			}
		}
		if (listener != null) {
			IXError ixerror = new IXError(IX_ERROR_REQUEST, "Unable to create request");
			listener.transactionFailed(this, ixerror);
		}
		return false;
	}
	
	
    /**
     * Commits the transaction biometrics to the IdentityX Server for processing after all transaction biometrics have been supplied.
     *
     * @return
     * 'true' if the commit request was added to the RequestManager; 'false' if an error occurred preventing the request from being added to the request queue
     */
	public boolean commit(IXTransactionListener listener) {
		// The location is filled in before any branch, so verify and update requests carry it as
		// well.
		updateLocation();

		// Verification takes precedence over profile update, and profile update over a plain
		// commit.
		if (isVerifyIdentity()) {
			return verify(listener);
		}
		else if (isUpdateProfile()) {
			return update(listener);
		}
        else {
        	Request request;
    		// A sponsor code round keeps its action so that the response is checked as a sponsor
    		// code. Every other round becomes a commit, sent as an enrollment or as an approval.
    		if (action == IX_DATA_SPONSOR_CODE) {
    			request = requestFactory.newRequest(RequestFactory.VERIFY_SPONSORSHIP, biometrics);
    		}
    		else {
    			action = IX_DATA_COMMIT;
    	        request = requestFactory.newRequest(isEnrollment() ? RequestFactory.ENROLL : RequestFactory.COMMIT, biometrics);
    		}
			if (request != null) {
				RequestManager manager = RequestManager.getInstance();
				if (manager != null) {
					RequestListener requestListener = new TransactionRequestListener(action, listener);
					manager.addRequest(request, requestListener);
					return true;
				}
			}
			if (listener != null) {
				IXError ixerror = new IXError(IX_ERROR_REQUEST, "Unable to create request");
				listener.transactionFailed(this, ixerror);
			}
			return false;
		}
	}
	
	
    /**
     * Verifies the transaction after all transaction biometrics have been supplied.
     * 
     * @return
     * true if the request was successfully created
     * 
     */
	public boolean verify(IXTransactionListener listener) {
		action = IX_DATA_VERIFY;
		Request request = requestFactory.newRequest(RequestFactory.VERIFY_IDENTITY, biometrics);
		if (request != null) {
			RequestManager manager = RequestManager.getInstance();
			if (manager != null) {
				RequestListener requestListener = new TransactionRequestListener(action, listener);
				manager.addRequest(request, requestListener);
				return true;
			}
		}
		if (listener != null) {
			IXError ixerror = new IXError(IX_ERROR_REQUEST, "Unable to create request");
			listener.transactionFailed(this, ixerror);
		}
		return false;
	}

	
	public boolean update(IXTransactionListener listener, String authenticationCode, String spn, String transactionID) {
		action = IX_DATA_UPDATE;
		// Null or empty arguments leave the current values untouched. update(listener) passes
		// empty strings, so the identifiers copied from the policy at construction are kept.
		if (authenticationCode != null && !"".equals(authenticationCode)) {
			biometrics.setAuthenticationCode(authenticationCode);
		}
		if (spn != null && !"".equals(spn)) {
			biometrics.setProviderID(spn);
		}
		if (transactionID != null && !"".equals(transactionID)) {
			biometrics.setTransactionID(transactionID);
		}
		Request request = requestFactory.newRequest(RequestFactory.UPDATE, biometrics);
		
		if (request != null) {
			RequestManager manager = RequestManager.getInstance();
			if (manager != null) {
				RequestListener requestListener = new TransactionRequestListener(action, listener);
				manager.addRequest(request, requestListener);
				return true;
			}
		}
		
		if (listener != null) {
			IXError ixerror = new IXError(IX_ERROR_REQUEST, "Unable to create request");
			listener.transactionFailed(this, ixerror);
		}
		return false;
	}

	
    /**
     * Updates the user identity associated with the user transaction request with the supplied 'modified' biometric templates.
     * <p>
     * See {@link #update(IXTransactionListener, String, String, String)} for more information.
     * </p> 
     * @return
     * 'true' if the update request was created and added to the RequestManager, 'false' if an error occurred preventing creation of the request.
     */	
	public boolean update(IXTransactionListener listener) {
		return update(listener, "", "", "");
	}

	
	/**
	 * Returns the current policy that is associated with this transaction.
	 * 
	 */
	public IXPolicy getPolicy() {
		return policy;
	}

	
	/**
	 * Returns a description of the actions in this transaction. 
	 */
	private static String describeActions(IXTransaction transaction) {
		String str = "Actions:";
		// The actions are recomputed from the policy, so the text lists what the policy requires,
		// not the steps that actually ran. Values without a name are appended as numbers.
		Vector actions = transaction.computeRequiredActions();
		Enumeration e = actions.elements();
		while (e.hasMoreElements()) {
			Integer flag = (Integer)e.nextElement();
			str += " ";
			switch (flag.intValue()) {
			case IX_DATA_SCRIPT:
				str += "Script";
				break;
			case IX_DATA_USERID: 
				str += "UserID";
				break;
			case IX_DATA_DURESS_PIN:
				str += "DuressPIN";
				break;
			case IX_DATA_PIN:
				str += "Pin";
				break;
			case IX_DATA_PALM:
				str += "Palm";
				break;
			case IX_DATA_FACE:
			case IX_DATA_FACELIVENESS:
				str += "Face";
				break;
			case IX_DATA_VOICE:
				str += "Voice";
				break;
			case IX_DATA_COMMIT:
			case IX_DATA_VERIFY:
				if (transaction.isEnrollment()) {
					str += "Enroll";
				}
				else {
					str += "Approve";
				}
				break;
			case IX_DATA_DECLINE:
				str += "Decline";
				break;
			default:
				str += String.valueOf(flag.intValue());
				break;
			}
		}
		return str;
	}

	
	/**
	 * The following class handles responses to various transaction requests.
	 */
	final class TransactionRequestListener implements RequestListener {

		private IXTransactionListener listener;
		private int action;
		private IXTransaction transaction;
		
		
		/**
		 * The action is captured here, so later changes to the transaction's action field do not
		 * change how this response is judged.
		 */
		public TransactionRequestListener(int action, IXTransactionListener listener) {
			transaction = IXTransaction.this;
			this.listener = listener;
			this.action = action;
		}

		/**
		 * Each validation failure reports transactionFailed and returns, so the listener gets
		 * exactly one of failed or succeeded per response.
		 */
		public final void requestSucceeded(Response response) {
			IXResponse ixresponse = new IXResponse(response);
			
			switch (action) {
			case IX_DATA_PIN:
			case IX_DATA_DURESS_PIN:
				break;
			case IX_DATA_FACE: 
			case IX_DATA_PALM: 
			case IX_DATA_FACELIVENESS: {
					if (!ixresponse.isValidImage()) {
						IXError ixerror = new IXError(IX_ERROR_IMAGE_VERIFY, "Unable to verify image. Please try again.");
						failed(ixerror);
						return;
					}
					break;				
				}
			case IX_DATA_VOICE: {
					if (!ixresponse.isValidVoiceSample()) {
						IXError ixerror = new IXError(IX_ERROR_VOICE_VERIFY, "Unable to verify voice data. Please try again.");
						failed(ixerror);
						return;
					}
					break;				
				}
			case IX_DATA_USERID: {
					if (!ixresponse.isValidUserID()) {
						IXError ixerror = new IXError(IX_ERROR_USER_EXIST, "User ID is in use. Please choose another user ID.");
						failed(ixerror);
						return;
					}
					break;
				}
			// A rejected sponsor code also clears the biometrics, so a retry starts from an empty
			// set.
			case IX_DATA_SPONSOR_CODE: {
					if (!ixresponse.isValidSponsorCode()) {
						IXError ixerror = new IXError(IX_ERROR_SPONSOR, "Unable to match sponsor code. Please try again.");
						failed(ixerror);
						transaction.clear();
						return;
					}
					break;				
				}
			case IX_DATA_COMMIT: {
					// An enrollment commit is not checked for verification. Only an approval must
					// come back verified before it counts as approved.
					if (!transaction.isEnrollment()) {
						if (!ixresponse.isVerified()) {
							IXError ixerror = new IXError(IX_ERROR_COMMIT, "Failed to establish trust.");
							failed(ixerror);
							transaction.clear();
							if (transaction.stopWatch != null) {
								transaction.stopWatch.stop("Transaction", "Failed", describeActions(transaction));
							}
							return;
						}
						if (transaction.stopWatch != null) {
							transaction.stopWatch.stop("Transaction", "Approve", describeActions(transaction));
						}
					}
					else if (transaction.stopWatch != null) {
						transaction.stopWatch.stop("Transaction", "Enroll", describeActions(transaction));
					}
					break;
				}
			case IX_DATA_VERIFY: {
					if (!ixresponse.isVerified()) {
						IXError ixerror = new IXError(IX_ERROR_COMMIT, "Unable to verify transaction.");
						failed(ixerror);
						transaction.clear();
						return;
					}
					break;
				}
			case IX_DATA_DECLINE: {
					if (transaction.stopWatch != null) {
						transaction.stopWatch.stop("Transaction", transaction.biometrics.isFraud() ? "Fraud" : "Decline", describeActions(transaction));
					}
					break;
				}
			case IX_DATA_LOCATION: 
			default:
				break;
			}

			// The listener is told of success before the biometrics are cleared, so during this
			// callback it can still read the PIN, factors and codes that were sent. Moving the
			// clear above this call would hand the listener an empty set.
			if (listener != null) {
				listener.transactionSucceeded(transaction, ixresponse);
			}
			// Biometrics are cleared after a successful commit, sponsor code check or verify,
			// since each of these ends a round with the server. Per-step successes such as face or
			// user ID checks keep what was collected.
			if (action == IX_DATA_COMMIT || action == IX_DATA_SPONSOR_CODE || action == IX_DATA_VERIFY) {
				transaction.clear();
			}
		}		
		
		public final void requestFailed(Response response) {
			IXError ixerror;
			// A null response means no answer came back at all, so it is reported as
			// IX_ERROR_CONNECT. Otherwise the server's own code and message are passed through.
			if (response == null) {
				ixerror = new IXError(IX_ERROR_CONNECT, "No data");
			}
			else {
				ixerror = new IXError(response.getCode(), response.getMessage());
			}
			Log.error(ixerror.toString());
			failed(ixerror);
			// On failure only commit and sponsor code rounds are cleared. A failed verify keeps
			// the collected biometrics.
			if (action == IX_DATA_COMMIT || action == IX_DATA_SPONSOR_CODE) {
				transaction.clear();
			}
			if (transaction.stopWatch != null) {
				transaction.stopWatch.stop("Transaction", "Failed", ixerror.getMessage());
			}
		}
		
		public final void requestStatus(String status)
		{
		}
		
		public final void requestCancelled()
		{
		}
		
		/** Tells the listener, when there is one, that the transaction failed. */
		private void failed(IXError ixerror) {
			if (listener != null) {
				listener.transactionFailed(transaction, ixerror);
			}
		}

		public final void requestSent()
		{
			if (listener != null) {
				listener.transactionSubmitted(transaction);
			}
		}		
	}


	IXTransaction(IXBiometrics biometrics, IXDictionary dictionary, RequestFactory requestFactory, Object context) {
		this(biometrics, new IXPolicy(dictionary), requestFactory, context);
	}


	/**
	 * The policy must be assigned before the identifier getters below are called, because they all
	 * read it. The transaction counts as an enrollment when the policy has no customer identifier.
	 * The stored script starts as the face liveness instructions.
	 */
	IXTransaction(IXBiometrics biometrics, IXPolicy policy, RequestFactory requestFactory, Object context) {
		
		this.biometrics = biometrics;
		this.requestFactory = requestFactory;
		
		this.policy = policy;
		biometrics.setTransactionID(getServiceProviderTransactionIdentifier());
		biometrics.setProviderID(getServiceProviderIdentifier());
		biometrics.setCustomerID(getCustomerIdentifier());
		biometrics.setPolicyID(policy.getPolicyIdentifier());
		biometrics.setAuthenticationCode(policy.getSponsorCode());

		enrollment = getCustomerIdentifier() == null; 
		
		// Get the face liveness instructions from the policy
		script = policy.getFaceLivenessInstructions();
	}
}
