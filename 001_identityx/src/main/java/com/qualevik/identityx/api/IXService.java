package com.qualevik.identityx.api;

import com.qualevik.identityx.api.network.Request;
import com.qualevik.identityx.api.network.RequestFactory;
import com.qualevik.identityx.api.network.RequestListener;
import com.qualevik.identityx.api.network.RequestManager;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.platform.CM;
import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.platform.Locator;
import com.qualevik.identityx.api.platform.OTPKM;
import com.qualevik.identityx.api.platform.speech.SpeechRecognizer;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.api.util.Validation;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class IXService {
	public static final String IX_VERSION_1_3 = "V1_3";
	public static final String IX_VERSION_1_4 = "V1_4";
	public static final String IX_VERSION_1_5 = "V1_5";
	public static final String IX_VERSION_2_0 = "V2_0";
	public static final String IX_VERSION_2_1 = "V2_1";
	public static final String IX_VERSION_2_2 = "V2_2";
	public static final String IX_VERSION_2_3 = "V2_3";
	public static final String IX_VERSION_3_0 = "V3_0";
	public static final String IX_VERSION_3_1 = "V3_1";
	public static final String IX_VERSION_3_2 = "V3_2";
	public static final String IX_VERSION_3_2_1 = "V3_2_1";
	public static final String IX_VERSION_LATEST = IX_VERSION_3_2_1;
	
	/**
	 * Network failures use a negative code so they cannot collide with the positive service codes.
	 */
	public static final int IX_ERROR_SERVICE = 1;
	public static final int IX_ERROR_REQUEST = 2;
	public static final int IX_ERROR_OTP = 3;
	public static final int IX_ERROR_OTP_INSTALL = 4;
	public static final int IX_ERROR_CERTIFICATE = 5;
	public static final int IX_ERROR_CERTIFICATE_DOWNLOAD = 6;
	public static final int IX_ERROR_CERTIFICATE_INSTALL = 7;
	public static final int IX_ERROR_NOT_SUPPORTED = 8;
	public static final int IX_ERROR_NETWORK = -1;
	
	public static final int IX_OPTION_TRANSACTIONS_PENDING = 0;
	public static final int IX_OPTION_TRANSACTIONS_HISTORY = 1;

	public static final String IX_SETTING_KEYMANAGER = "identityx.keymanager";
	public final static String IX_SETTING_DEVICEGATEWAY = "identityx.devicegateway";
	
	public static final boolean DEBUG_BUILD = false;

	private String serviceVersion = IX_VERSION_LATEST;
	private static IXService instance = null;
	private String user = "";
	private boolean enrolled = false;
	private boolean initialized = false;
	private boolean sponsorshipsEnabled = true;
	private IXTracker tracker = null;
	private RequestFactory requestFactory;
	protected IXServiceListener listener;
	private IXPolicy enrollPolicy = null;
	private Vector transactions = new Vector();
	private CM certificateManager;
	private OTPKM otpKeyManager;
	private Object context = null;
	/**
	 * These flags are static and are shared by every caller in the process.
	 */
	private static boolean transactionsRefreshing = false;
	private static boolean offlineKeysRefreshing = false;
	private static boolean initializing = false;
	private static boolean deviceLocked = false;
	private static boolean loggingEnabled = false;
	private boolean delegateUser = false;
	private Hashtable transactionCompletedUrls = null;
	private IXCapabilities capabilities = new IXCapabilities();
	private static boolean closeHttpConnectionAfterRequest = false;
	
	private static String customString1 = "";
	
	/**
	 * Returns the single instance of IXService. Must only be called after the static getInstance(Object context) method has been called
	 * @return IXService
	 * @throws IOException
	 */
	public static IXService getInstance() throws IOException {
		// Throws until getInstance(Object) has created the instance.
		if (instance != null) {
			return instance;
		}
		
		throw new IOException("IXService.getInstance(context) must be called before using IXService.getInstance()");
	}

	/**
	 * Configures the SDK to lock the device's unique id using the given prefix
	 *
	 * @param prefix String to use as the prefix in the device locked unique id 
	 */
	public void setDeviceLockedUniqueId(String prefix) {
		Device.setUniqueIDPrefix(prefix);
		
		deviceLocked = true;
	}

	/**
	 * Configures the SDK to lock the device's unique id to an E111 prefix
	 */
	public void setDeviceLockedUniqueId() {
		Device.setUniqueIDPrefix("E111");
		
		deviceLocked = true;
	}
	
	/**
	 * Returns whether the unique id has been locked to the device
	 * 
	 * @return True if the unique id starts with the E111 prefix
	 */
	public boolean isDeviceLockedUniqueId(){
		// Tests the text of getUniqueID(), not the deviceLocked flag. After
		// setDeviceLockedUniqueId(prefix) the result depends on whether that id starts with E111.
		return getUniqueID().startsWith("E111");
	}

	/**
	 * Configures the SDK to NOT lock the device's unique id to an E111 or other prefix
	 */
	public void setApplicationLockedUniqueId() {
		Device.setUniqueIDPrefix("UID");

		deviceLocked = false;
	}

	/**
	 * Returns the single instanced IXService
	 * @param context 
	 *            This is an android.content.Context object
	 * @return IXService
	 */
	public static IXService getInstance(Object context) {
		// The context is used only on the first call. Later calls return the existing instance and
		// ignore their argument.
		if (instance == null) {
			instance = new IXService(context);
		}
		
		return instance;
	}
	
	/**
	 * The context is handed to Device before the managers are built and the URL table is read. If
	 * reading fails, even with an Error, transactionCompletedUrls stays null and the completed-URL
	 * methods do nothing.
	 */
	protected IXService(Object context) {
		this.context = context;
		Device.setContext(context);
		certificateManager = new CM(context);
		otpKeyManager = new OTPKM(context);

		try {
			transactionCompletedUrls = Device.read();
		}
		catch (Exception e) {
			Log.error(e.getMessage());
		}
		catch (Error e) {
			Log.error(e.getMessage());
		}
		
		// high capability is the default
		getCapabilities().high();
	}
	
	/**
	 * Imports a trusted certificate for establishing the secure communications channel
	 * 
	 * @param certificate 
	 *            Byte array containing the certificate
	 * @throws Exception
	 */
	public void setTrustedCertificate(byte[] certificate) throws Exception {
		certificateManager.setTrustedCertificate(certificate);
	}
	
	/**
	 * Sets IXService version to enable/disable certain features that are only present in
	 * certain service versions. The default setting is the latest version
	 * 
	 * @param serviceVersion 
	 *            Use one of IX_VERSION_X constants 
	 */
	public void setServiceVersion(String serviceVersion) {
		// Any string is accepted and stored as given. The IX_VERSION_ constants are the expected
		// values.
		this.serviceVersion = serviceVersion;
	}

	/**
	 * Returns IXService version
	 * 
	 */
	public String getServiceVersion() {
		return serviceVersion;
	}
	
	/**
	 * Enables or disables IXfD SDK logging
	 * 
	 * @param enable 
	 *            Set to true to enable logging, false to disable
	 */
	public void enableLogging(boolean enable) {
		loggingEnabled = enable;
	}
	
	/**
	 * Indicates whether IXfD SDK logging has been turned on using enableLogging(boolean) 
	 * 
	 */
	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}
	
	/**
	 * Indicates that the IXService is being used as a delegate user
	 * 
	 * @param isDelegateUser
	 *            If true then a different unique id is used to manage the certificate
	 * 			 installation to allow for multiple concurrent user requests to the device gateway
	 */
	public void setAsDelegateUser(boolean isDelegateUser) {
		delegateUser = isDelegateUser;
	}
	
	/**
	 * Indicates whether the IXService is being used as a delegate user
	 * 
	 * @return True if used as a delegate user
	 */
	public boolean isDelegateUser() {
		return delegateUser;
	}
	
	/**
	 * Indicates whether the HTTP connection should be closed after a HTTP request has been sent or gets to the server.
	 * The default value is false
	 * 
	 * @return true to close the connection, false otherwise
	 */
	public static boolean isCloseHttpConnectionAfterRequest() {
		return closeHttpConnectionAfterRequest;
	}
	
	/**
	 * Set true if the HTTP connection should be closed after a HTTP request has been sent or gets to the server.
	 * The default value is false
	 */
	public static void setCloseHttpConnectionAfterRequest(boolean closeHttpConnectionAfterRequest) {
		IXService.closeHttpConnectionAfterRequest = closeHttpConnectionAfterRequest;
	}
	
	/**
	 * Null unless delegating. That selects the shared unique id and certificate rather than
	 * per-user ones.
	 */
	private String getDelegateUser() {
		return isDelegateUser() ? getUser() : null;
	}
	
	/**
	 * Get the authentication gateway
	 * 
	 * @return authentication gateway
	 */
	public String getKeyManager() {
		return this.readSetting(IX_SETTING_KEYMANAGER);
	}
	
	/**
	 * Get the device gateway
	 * 
	 * @return device gateway
	 */
	public String getDeviceGateway() {
		return this.readSetting(IX_SETTING_DEVICEGATEWAY);
	}
	
	/**
	 * Clears the cached device gateway URL
	 */
	public void clearDeviceGateway() {
		this.writeSetting(IX_SETTING_DEVICEGATEWAY, "");
	}
	
	/**
	 * Any read failure is logged and returned as null, the same as a setting that was never
	 * written.
	 */
	protected String readSetting(String name) {
		String retValue = null;
		
		try {
			retValue = (String) Device.read(name);
		}
		catch (Exception e) {
			Log.error(e.getMessage());
		}
		
		return retValue;
	}
	
	protected void writeSetting(String name, String value) {
		try {
			Device.write(name, value);
		}
		catch (Exception e) {
			Log.error(e.getMessage());
		}
	}

	/**
	 *  Set tracker for logging requests
	 *  
	 * @param tracker
	 *            IXTracker
	 */
	public void setTracker(IXTracker tracker) {
		this.tracker = tracker;
	}
	
	public static IXTracker getTracker()  {
		if (instance != null) {
			return instance.tracker;
		}
		
		return null;
	}
	
	/**
	 * Starts location tracking using native platform location
	 */
	public void startLocator() {
		Locator locator;
		
		if ((locator = Locator.getInstance()) != null) {
			locator.locate(context);
		}
	}

	/**
	 * Stops native platform location tracking
	 */
	public void stopLocator() {
		Locator locator;
		
		if ((locator = Locator.getInstance()) != null) {
			locator.stop();
		}
	}

	/**
	 * Clears native platform location tracking
	 */
	public void clearLocation() {
		Locator locator;
		
		if ((locator = Locator.getInstance()) != null) {
			locator.clear();
		}
	}
	
	/**
	 * Creates an identity asynchronously and enrolls the identity
	 * @param sponsorToken Token passed on for user enrollment
	 * @param keymanager The URL of the authentication gateway
	 * @param listener
	 *            IXServiceListener for receiving initialization status and user's enrollment status
	 *            Not all service listener methods are called
	 */
	public void initialize(String sponsorToken, String keymanager, IXServiceListener listener) {
		// Only the authentication gateway is persisted here. The device gateway passed on is null,
		// so one returned with a certificate is what gets stored.
		this.writeSetting(IX_SETTING_KEYMANAGER, keymanager);
		this.initialize(null, keymanager, null, sponsorToken, listener, true);
	}

	public void initialize(String profile, boolean enrollProvider, IXServiceListener listener) {
		// Both gateways come from storage, so earlier initialize or certificate calls must have
		// saved them.
		this.initialize(profile, this.readSetting(IX_SETTING_KEYMANAGER), this.readSetting(IX_SETTING_DEVICEGATEWAY), null, listener, enrollProvider);
	}
	
	public void initialize(String profile, String keymanager, boolean enrollProvider, IXServiceListener listener) {
		this.initialize(profile, keymanager, this.readSetting(IX_SETTING_DEVICEGATEWAY), null, listener, enrollProvider);
	}
	
	/**
	 * Carries out all necessary service operations to query the user's enrollment status.
	 * If the user is not already enrolled the this method will download an SSL certificate and enroll the user. 
	 * Optionally pass a valid sponsor token to enroll the. If no sponsor token is required then passing a null value 
	 * will cause a default service provider id to be used for enrollment.
	 * 
	 * @param profile The name of the profile used for the identity
	 * @param keymanager The URL of the authentication gateway
	 * @param devicegateway The URL of the device gateway
	 * @param listener
	 *            IXServiceListener for receiving initialization status and user's enrollment status
	 *            Not all service listener methods are called
	 */
	public void initialize(String profile, String keymanager, String devicegateway, IXServiceListener listener) {
		this.initialize(profile, keymanager, devicegateway, listener, true);
	}

	/**
	 * Carries out all necessary service operations to query the user's enrollment status.
	 * If the user is not already enrolled the this method will download an SSL certificate and enroll the user. 
	 * Optionally pass a valid sponsor token to enroll the. If no sponsor token is required then passing a null value 
	 * will cause a default service provider id to be used for enrollment.
	 * 
	 * @param profile The name of the profile used for the identity
	 * @param keymanager The URL of the authentication gateway
	 * @param devicegateway The URL of the device gateway
	 * @param sponsorToken 
	 * 			Token supplied to the user as necessary for user enrollment. Can be null if no sponsor token is 
	 * 			needed. The user can enroll themselves using these authetication requirements.
	 * @param listener
	 *            IXServiceListener for receiving initialization status and user's enrollment status
	 *            Not all service listener methods are called
	 */
	public void initialize(String profile, String keymanager, String devicegateway, String sponsorToken, IXServiceListener listener) {
		this.writeSetting(IX_SETTING_DEVICEGATEWAY, devicegateway);
		this.initialize(profile, keymanager, devicegateway, sponsorToken, listener, true);
	}
	
	/**
	 * Carries out all necessary service operations to query the user's enrollment status.
	 * If the user is not already enrolled the this method will download an SSL certificate and enroll the user. 
	 * Optionally pass a valid sponsor token to enroll the. If no sponsor token is required then passing a null value 
	 * will cause a default service provider id to be used for enrollment.
	 * 
	 * @param profile The name of the profile used for the identity
	 * @param keymanager The URL of the authentication gateway
	 * @param devicegateway The URL of the device gateway
	 * @param listener
	 *            IXServiceListener for receiving initialization status and user's enrollment status
	 *            Not all service listener methods are called
	 * @param authenticationReq
	 *            Whether authentication is required
	 *            Not all service listener methods are called
	 */
	public void initialize(String profile, String keymanager, String devicegateway, IXServiceListener listener, boolean authenticationReq) {
		this.writeSetting(IX_SETTING_DEVICEGATEWAY, devicegateway);
		this.initialize(profile, keymanager, devicegateway, null, listener, authenticationReq);
	}
	
	/**
	 * Carries out all necessary service operations to query the user's enrollment status.
	 * If the user is not already enrolled the this method will download an SSL certificate and enroll the user. 
	 * Optionally pass a valid sponsor token to enroll the. If no sponsor token is required then passing a null value 
	 * will cause a default service provider id to be used for enrollment.
	 * 
	 * @param profile The name of the profile used for the identity
	 * @param keymanager The URL of the authentication gateway
	 * @param devicegateway The URL of the device gateway
	 * @param sponsorToken 
	 *            Token supplied to the user as necessary for user enrollment. Can be null if no sponsor token is 
	 *            needed. The user can enroll themselves using these authetication requirements.
	 * @param listener
	 *            IXServiceListener for receiving initialization status and user's enrollment status
	 *            Not all service listener methods are called
	 * @param authenticationReq
	 *            Whether authentication is required
	 *            Not all service listener methods are called
	 */
	public void initialize(final String profile, final String keymanager, final String devicegateway, final String sponsorToken, IXServiceListener listener, final boolean authenticationReq) {
		// initializing is static and shared by all callers. A call made while an initialization is
		// in progress returns at once and no listener is notified. The flag is cleared by a
		// successful status reply, by the branch with no authentication, when no certificate
		// request can be made, or by cancel().
		if (initializing) {
			return;
		}
		
		user = profile != null ? profile : "";
		this.listener = listener;
		initialized = false;
		initializing = true;
		// Every initialize() replaces the request factory with new gateway settings. Requests
		// started afterwards use the new gateways, and enrollPolicy is reset until the status
		// reply arrives.
		requestFactory = RequestFactory.newInstance(RequestFactory.PROTOCOL_SOAP);
		requestFactory.setAuthenticationGateway(keymanager);
		requestFactory.setDeviceGateway(devicegateway);
		enrollPolicy = null;

		new Thread(new Runnable() {
			public void run() {
				// install the speech recognizer if available
				SpeechRecognizer.install(context, false);
				
				// Whether a certificate is installed is looked up per delegate user (null when not
				// delegating) and per device gateway. Changing either one can force a new
				// download.
				boolean installed = certificateManager.isInstalled(getDelegateUser(), devicegateway);

				if(authenticationReq){
					// The certificate step runs only with a non-empty authentication gateway and
					// no certificate installed. In every other case the status is fetched
					// directly.
					if (keymanager != null && !"".equals(keymanager) && !installed) {
						// download and install a certificate before getting the enrollment status
						RequestManager requestManager;
						
						if ((requestManager = RequestManager.getInstance()) != null && requestFactory != null) {
							try {
								byte[] csr;
								
								if ((csr = certificateManager.createRequest()) != null) {
									Request request = null;
									
									if ((request = requestFactory.newCertificateRequest(csr, sponsorToken)) != null) {
										if (IXService.this.listener != null) {
											IXService.this.listener.progress("Installing certificate...");
										}
										
										requestManager.addRequest(request, new CertificateInstallListener(sponsorToken));
										
										// On this path the status refresh is started later by
										// CertificateInstallListener, after installation succeeds.
										// It must not run here as well.
										return;
									}
								}
							}
							catch (Exception e) {
								Log.exception(e, true);
							}
						}
						
						initializing = false;
						if (IXService.this.listener != null) {
							IXService.this.listener.initializeFailed(new IXError(IX_ERROR_CERTIFICATE_DOWNLOAD, "Unable to download certificate"));
						}
					}
					else {
						refreshStatus(sponsorToken);
					}
				}
				else{
					// Without authentication no server call is made. The user counts as
					// initialized and enrolled as soon as a network is available.
					initializing = false;
					
					if (!Device.isNetworkAvailable()) {
						if (IXService.this.listener != null) {
							IXService.this.listener.initializeFailed(new IXError(IX_ERROR_NETWORK, "No network"));
						}
					}
					else {
						initialized = true;
						enrolled = true;
						
						if (IXService.this.listener != null) {
							IXService.this.listener.initializeComplete(getUser(), enrolled);
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Removes the delegate user ID. If there is a certificate stored against this ID
	 * then this is removed
	 */
	public void removeCertificate() {
		// The unique id is removed first. The certificate is removed only once initialize has
		// created a factory, and then for that factory's device gateway.
		Device.removeUniqueID(instance.getDelegateUser());
		
		if (requestFactory != null) {
			certificateManager.remove(getDelegateUser(), requestFactory.getDeviceGateway());
		}
	}
	
	/**
	 * Removes the certificate and unique ID associated to a device gateway
	 * @param deviceGateway
	 *            The URL of the device gateway
	 */
	public boolean removeCertificate(String deviceGateway) {
		return certificateManager.remove(getDelegateUser(), deviceGateway);
	}
	
	/**
	 * Removes the any certificates issued for a device gateway and resets the application locked unique id.
	 */
	public void reset(){
		// After reset, unique ids use the UID prefix and both status flags read false until the
		// next initialize.
		this.removeCertificate();
		this.setApplicationLockedUniqueId();
		
		this.initialized = false;
		this.enrolled = false;
	}
	
	/**
	 * Returns the IXfD SDK version
	 * 
	 * @return IXfD SDK version
	 */
	public static String getVersion() {
		return "3.2.1.0";
	}
	
	/**
	 * Enables/disables sponsorships for the user
	 * @param enableSponsorships
	 *            Enable sponsorships for the user
	 */
	public void enableSponsorShips(boolean enableSponsorships) {
		this.sponsorshipsEnabled = enableSponsorships;
	}
	
	/**
	 * Indicates the high/low IXService capabilities. By default high capabilities is returned.
	 * @return IXcapabilities
	 */
	public IXCapabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Associates a transaction completed url to a service provider transaction identifier so that
	 * a callback can be made to the service provider website once the transaction
	 * has been completed. Transaction completed urls are persisted
	 * @param transactionId
	 *            Service provider transaction identifier
	 * @param url
	 *            Transaction completed URL
	 */
	public void addTransactionCompletedUrl(String transactionId, String url) {
		try {
			if (transactionCompletedUrls != null) {
				// Hashtable rejects null keys and values with NullPointerException. Here that is
				// caught and logged, and nothing is stored or written.
				transactionCompletedUrls.put(transactionId, url);
				Device.write(transactionCompletedUrls);
			}
		}
		catch (Exception e) {
			Log.error(e.getMessage());
		}
	}
	
	/**
	 * The previously set transaction completed url can be viewed by passing the service
	 * provider transaction identifier
	 * @param transactionId
	 *            Service provider transaction identifier
	 * @return Transaction completed URL
	 */
	public String getTransactionCompletedUrl(String transactionId) {
		String url = null;
		
		// The null check avoids Hashtable.get throwing on a null key.
		if (transactionCompletedUrls != null && transactionId != null) {
			url = (String) transactionCompletedUrls.get(transactionId);
		}
		
		return url;
	}
	
	/**
	 * Removes the previously set transaction completed url when it is no longer required
	 * @param transactionId
	 *            Service provider transaction identifier
	 */
	public void removeTransactionCompletedUrl(String transactionId) {
		try {
			if (transactionCompletedUrls != null) {
				transactionCompletedUrls.remove(transactionId);
				Device.write(transactionCompletedUrls);
			}
		}
		catch (Exception e) {
			Log.error(e.getMessage());
		}
	}
	
	public static String getUniqueID() {
		// deviceLocked is static, so a locked id applies to every caller, delegate users included.
		// Only the unlocked path takes the delegate user into account.
		if (deviceLocked ) {
			return new String(Device.getDLUID());
		}
		else{
			return Device.getUniqueID(instance != null ? instance.getDelegateUser() : null);
		}
	}
	
	/**
	 * Sets the IXServiceListener
	 * @param listener
	 *            IXServiceListener
	 */
	public void setListener(IXServiceListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns user id
	 * @return User id
	 */
	public String getUser() {
		return user;
	}
	
	/**
	 * Updates the current user. The newly set user has to be initialised and enrolled
	 * @param user
	 *            The new user
	 */
	public void setUser(String user) {
		this.user = user;
		
		refreshStatus(null);
	}
	
	/**
	 * Indicates whether the user is enrolled for IX services
	 * Not valid until after the listener has received a initializationComplete message.
	 * @return True if user is enrolled
	 */
	public boolean isEnrolled() {
		return enrolled;
	}

	/**
	 * Indicates whether IXService has been initialised with the back end
	 * @return True if user is initialised
	 */
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Indicates whether the user is adding a new device
	 * @return True if user is adding a new device
	 */
	public boolean isNewDeviceEnrollment() {
		if (enrolled != true && enrollPolicy != null && enrollPolicy.isAddDevice()) {
			return true;
		}		
		return false;
	}
	
	/**
	 * Returns the enroll policy for the user containing enrollment instructions
	 * @return Enroll policy
	 */
	public IXPolicy getEnrollPolicy() {
		return enrollPolicy;
	}
	
	/**
	 * When encoding throws, the raw value is sent unencoded.
	 */
	private static String encodeValue(String value) {
		try {
			return Device.encode(value);
		}
		catch (Exception e) {}
		
		return value;
	}
	
	/**
	 * Creates a new transaction object belonging to the user
	 * @param policy
	 *            IXPolicy for the transaction
	 * @param identifier
	 *            Service provider identifier
	 * @param description
	 *            Transaction description
	 * @return IXTransaction
	 */
	public IXTransaction createTransaction(IXPolicy policy, String identifier, String description) {
		policy.setServiceProviderName(identifier);
		policy.setTransactionDescription(description);
		
		if (policy.isVerifyIdentity()) {
			policy.setServiceProviderIdentifier(identifier);
			// Only identity verification gets a provider identifier and a random transaction id.
			// The id is the decimal form of a SecureRandom int, for example "-1480932171", and may
			// be negative.
			policy.setServiceProviderTransactionID("" + (new SecureRandom()).nextInt());
		}	
		
		return new IXTransaction(new IXBiometrics(getUser()), policy, requestFactory, context);
	}
	
	/**
	 * Creates a new transaction object belonging to the user
	 * @param providerID
	 *            Service provider identifier
	 * @param policyID
	 *            Policy identifier
	 * @param transactionIdentifier
	 *            Transaction id
	 * @param description
	 *            Transaction description
	 */
	public void createTransaction(String providerID, String policyID, String transactionIdentifier, String description) {
		IXBiometrics request = new IXBiometrics(getUser());
		
		request.setTransactionID(encodeValue(transactionIdentifier));
		request.setProviderID(providerID);
		request.setPolicyID(policyID);
		request.setDescription(description);
		
		startRequest(RequestFactory.INIT_TRANSACTION, request, new TransactionMatchListener(transactionIdentifier));
	}
	
	/**
	 * Make a sponsorship request
	 * @param code
	 *            Sponsorship code
	 *            
	 */
	public void addProvider(String code) {
		IXBiometrics request = new IXBiometrics(getUser());
		
		request.setAuthenticationCode(code);
		
		startRequest(RequestFactory.GET_DEVICE_STATUS, request, new EnrollmentStatusListener(code, true));
	}
	
	/**
	 * Make a get sponsorship providers request
	 * 
	 * @param listener IXProviderListener
	 */
	public void refreshProviders(IXProviderListener listener) {
		IXBiometrics request = new IXBiometrics(getUser());

		startRequest(RequestFactory.GET_PROVIDERS, request, new ProvidersRequestListener(listener));
	}
	
	private void refreshStatus(String code) {
		enrolled = false;
		
		if (listener != null) {
			listener.progress("Getting status...");
		}

		IXBiometrics request = new IXBiometrics(getUser());
		
		// The code is attached to the request only when it passes token validation. The listener
		// still receives the raw value, so a null token and a rejected token lead to different
		// enrollment policies.
		if (Validation.isValidToken(code)) {
			request.setAuthenticationCode(code);
		}
		
		startRequest(RequestFactory.GET_DEVICE_STATUS, request, new EnrollmentStatusListener(code));
	}
	
	/**
	 * Requests the device's enrollment status
	 * @param listener
	 *            RequestListener for receiving device status response
	 */
	public void checkDeviceStatus(final RequestListener listener) {
		IXBiometrics request = new IXBiometrics(getUser());

		startRequest(RequestFactory.GET_DEVICE_STATUS, request, listener);
	}
	
	/**
	 * Refreshes the device list
	 * @param listener IXDeviceListener
	 */
	public void refreshDevices(IXDeviceListener listener) {
		IXBiometrics request = new IXBiometrics(getUser());

		startRequest(RequestFactory.GET_DEVICES, request, new DeviceListListener(listener));
	}
	
	/**
	 * Requests a device code
	 * @param listener IXDeviceListener
	 */
	public void requestDeviceCode(IXDeviceListener listener) {
		IXBiometrics request = new IXBiometrics(getUser());

		startRequest(RequestFactory.GET_DEVICE_CODE, request, new DeviceCodeListener(listener));
	}
	
	/**
	 * Updates a device's status
	 * @param device IXDevice
	 * @param block Updates the devices status (blocked vs. unblocked)
	 * @param listener IXDeviceListener
	 */
	public void updateDevice(IXDevice device, boolean block, IXDeviceListener listener) {
		IXBiometrics request = new IXBiometrics(getUser());
		
		// The state change is applied to a new IXDevice built from the argument. That new object
		// is sent and later handed to deviceUpdated.
		device = new IXDevice(device);
		
		if (block) {
			device.block();
		}
		else {
			device.unblock();
		}
		
		request.setDevice(device);
		
		startRequest(RequestFactory.UPDATE_DEVICE, request, new DeviceUpdateListener(device, listener));
	}
	
	/**
	 * Updates the device's push token
	 * 
	 * @param token New push token
	 * @param listener IXDeviceListener
	 */
	public void updateDevicePushToken(String token, IXDeviceListener listener) {
		IXBiometrics request = new IXBiometrics(getUser());
		
		// The push token travels in the authentication code field of the request.
		request.setAuthenticationCode(token);
		
		startRequest(RequestFactory.UPDATE_PUSH_TOKEN, request, new PushTokenUpdateListener(listener));
	}

	/**
	 * Downloads offline keys
	 */
	public void refreshOfflineKeys() {
		this.refreshOfflineKeys(true);
	}
	
	/**
	 * Downloads new offline keys
	 * 
	 * @param refresh Option to force a refresh
	 */
	public void refreshOfflineKeys(final boolean refresh) {
		// The busy flag is set on the calling thread, so a second call made meanwhile returns at
		// once. With refresh false and keys already present, nothing is sent, no callback is made
		// and the worker clears the flag.
		if (offlineKeysRefreshing) {
			return;
		}
		
		offlineKeysRefreshing = true;
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (refresh || !hasOTPKeys()) {
					startRequest(RequestFactory.GET_KEYS, new IXBiometrics(getUser()), new OfflineKeysListener());
				}
				else {
					offlineKeysRefreshing = false;
				}
			}
		});
		
		thread.start();
	}
	
	/**
	 * Creates a new TOTP object
	 * @param id
	 *            Identifier
	 * @return IXTOTP null if there are no offline keys available
	 */
	public IXTOTP getTOTP(String id) {
		byte[] key;
		
		if ((key = otpKeyManager.getKey()) == null) {
			return null;
		}
		
		return new IXTOTP(id, key);
	}
	
	/**
	 * Checks whether there are offline keys available
	 * @return True if keys are available
	 */
	public boolean hasOTPKeys() {
		if (otpKeyManager.getKey() != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Refreshes the transactions
	 * @param listener IXTransactionRefreshListener
	 * @return True if a refresh request has been created
	 */
	public boolean refreshTransactions(IXTransactionRefreshListener listener) {
		return refreshTransactions(listener, 0, 0, 0);
	}
	
	/**
	 * Refreshes the transactions, using a range of transactions denoted by offset and length
	 * @param listener IXTransactionRefreshListener
	 * @param offset The 0 based offset of transactions to refresh
	 * @param length The number of transactions to refresh starting from offset
	 * @param options Use combinations of constants prefixed with IX_OPTION_
	 * @return True if a refresh request has been created
	 */
	public boolean refreshTransactions(final IXTransactionRefreshListener listener, final int offset, final int length, final int options) {
		// The busy flag is static and is checked and set on the calling thread. A second call made
		// while a refresh runs returns false and gets no callback. The flag is cleared at the end
		// of the worker thread or by cancel().
		if (transactionsRefreshing) {
			return false;
		}
		
		transactionsRefreshing = true;
		
		Thread processThread = new Thread(new Runnable() {
			public void run() {
				boolean cancelled = false;
				
				// The shared vector is emptied before any request starts. The list handed to an
				// earlier listener is this same object, so its contents change under that
				// listener.
				transactions.removeAllElements();
				
				if (isEnrolled()) {
					Thread transactionsThread = null;
					Thread sponsorshipsThread = null;
					TransactionRefreshListener transactionRefreshListener = new TransactionRefreshListener(listener);
					IXBiometrics request = new IXBiometrics(getUser());
					
					request.setRange(offset, length);
					request.setOptions(options);
					
					transactionsThread = startRequest(RequestFactory.GET_TRANSACTIONS, request, transactionRefreshListener);
					
					// fetch sponsored transactions if this is enabled; history pages hold
					// transactions only (ListSponsorship carries no history filter)
					if (sponsorshipsEnabled && (options & IX_OPTION_TRANSACTIONS_HISTORY) == 0) {
						// The same request object is sent twice. Both replies go to one
						// TransactionRefreshListener and accumulate in transactions.
						sponsorshipsThread = startRequest(RequestFactory.GET_SPONSORSHIPS, request, transactionRefreshListener);
					}
					
					try {
						if (transactionsThread != null) {
							transactionsThread.join();
						}
						
						if (sponsorshipsThread != null) {
							sponsorshipsThread.join();
						}
					}
					catch (Exception e) {
						Log.error(e.getMessage());
					}
					
					// Cancellation of either transaction request suppresses the completion
					// callback below.
					if (RequestManager.isCancelled(transactionsThread) || RequestManager.isCancelled(sponsorshipsThread)) {
						cancelled = true;
					}

					// set the transaction completed urls for each transaction returned
					if (transactions.size() == 0) {
						try {
							if (transactionCompletedUrls != null) {
								transactionCompletedUrls.clear();
								Device.write(transactionCompletedUrls);
							}
						}
						catch (Exception e) {
							Log.error(e.getMessage());
						}
					}
					else {
						if (transactionCompletedUrls != null) {
							for (int i = 0; i < transactions.size(); i++) {
								IXTransaction trans = (IXTransaction) transactions.elementAt(i);
								String id = trans.getServiceProviderTransactionIdentifier();
								
								if (id != null) {
									String url = (String) transactionCompletedUrls.get(id);
									
									if (url != null) {
										trans.setTransactionCompleteUrl(url);
									}
								}							
							}
						}
					}
				}
				else {
					// A user who is not enrolled gets at most one transaction, built from the
					// enroll policy of the last status refresh. With no policy the list stays
					// empty.
					if (enrollPolicy != null) {
						IXTransaction transaction = new IXTransaction(new IXBiometrics(getUser()), enrollPolicy, requestFactory, context);
						
						transactions.addElement(transaction);
					}
				}
				
				// Here listener is the refresh-listener parameter, not the service listener field.
				// A cancelled run reports nothing, not even a failure.
				if (listener != null && !cancelled) {
					listener.transactionRefreshComplete(transactions);
				}
				
				transactionsRefreshing = false;
			}
		});
		
		processThread.start();
		
		return true;
	}
	
	/**
	 * Retrieves a transaction
	 * @param identifier Transaction identifier
	 * @param providerID Provider identifier
	 * @return IXTransaction
	 * @throws Exception
	 */
	public IXTransaction getTransaction(String identifier, String providerID) throws Exception {
		// Blocks the calling thread until the request finishes. Returns null if it was cancelled
		// or the reply had no transaction. A server error is thrown as an Exception whose message
		// is only the decimal code, for example "-1" for IX_ERROR_NETWORK.
		SingleTransactionListener transactionListener = new SingleTransactionListener();
		IXBiometrics request = new IXBiometrics(getUser());
		
		request.setTransactionID(encodeValue(identifier));
		request.setProviderID(providerID);
		
		Thread thread;
		
		if ((thread = startRequest(RequestFactory.GET_TRANSACTION_BYID, request, transactionListener)) != null) {
			thread.join();
		}
		
		if (RequestManager.isCancelled(thread)) {
			return null;
		}
		
		IXError error;
		
		if ((error = transactionListener.getResultError()) != null) {
			throw new Exception("" + error.getCode());
		}
		
		return transactionListener.getResultTransaction();
	}
	
	/**
	 * Request a transaction from the identity server using the identity server transaction id
	 * The transaction will be returned to the IXServiceListener if available
	 * @param identifier Transaction identifier
	 * @param providerID Provider identifier
	 */
	public void requestTransaction(String identifier, String providerID){
		IXBiometrics request = new IXBiometrics(getUser());

		request.setTransactionID(encodeValue(identifier));
		request.setProviderID(providerID);
		
		startRequest(RequestFactory.GET_TRANSACTION_BYID, request, new TransactionMatchListener(identifier));
	}
	
	/**
	 * Cancels the current transaction if it is still executing
	 */
	public void cancel() {
		RequestManager requestManager;
		
		if ((requestManager = RequestManager.getInstance()) != null) {
			requestManager.cancel();
		}
		
		// The flags are cleared even if worker threads are still running, so new refreshes or
		// initializations can start immediately.
		initializing = false;
		transactionsRefreshing = false;
		offlineKeysRefreshing = false;
		
		if (listener != null) {
			listener.cancel();
		}
	}
	
	/**
	 * This is the single path for server commands. It returns the request thread, or null when
	 * there is no RequestManager, no factory (initialize has not run) or the factory builds no
	 * request. On any of these failures the service listener gets initializeFailed with
	 * IX_ERROR_REQUEST, whichever operation asked, so callers must null-check before join().
	 */
	private Thread startRequest(int command, IXBiometrics request, RequestListener listener) {
		RequestManager requestManager;
		Request requestItem = null;
		
		if ((requestManager = RequestManager.getInstance()) != null && this.requestFactory != null) {
			if ((requestItem = requestFactory.newRequest(command, request)) != null) {
				return requestManager.addRequest(requestItem, listener);
			}
		}
		
		if (this.listener != null) {
			this.listener.initializeFailed(new IXError(IX_ERROR_REQUEST, ""));
		}
		
		return null;
	}
	
	abstract class BaseRequestListener implements RequestListener {
		public void requestFailed(Response response) {
			// A missing response is reported as IX_ERROR_SERVICE with an empty message. Otherwise
			// the server code and message pass through unchanged.
			IXError error = (response == null) ? new IXError(IX_ERROR_SERVICE, "") : new IXError(response.getCode(), response.getMessage());

			Log.error(error.toString());
			
			// For network errors the whole response is logged as well as the error.
			if (response != null && error.getCode() == IX_ERROR_NETWORK) {
				Log.error(response.toString());
			}
			
			// cancel() runs before the failure is reported. It stops every pending request in
			// RequestManager, clears all three static busy flags and calls listener.cancel(). So
			// one failed request ends every other request in flight, and the listener sees cancel
			// before initializeFailed.
			cancel();
			
			if (listener != null) {
				listener.initializeFailed(error);
			}
		}

		public void requestStatus(String statusMessage) {
			if (listener != null) {
				listener.progress(statusMessage);
			}
		}

		public void requestCancelled() {}

		public void requestSent() {}
	}
	
	final class OfflineKeysListener extends BaseRequestListener {
		public void requestSucceeded(Response response) {
			IXResponse resp = new IXResponse(response);
			boolean result = false;
			
			try {
				// A false result from install, or an exception, ends in keyRefreshFailed. The busy
				// flag is cleared on every path.
				if ((result = otpKeyManager.install(resp.getOTPKeys())) == true) {
					if (listener != null) {
						listener.keyRefreshComplete();
					}
				}
			}
			catch (Exception e) {
				Log.exception(e, false);
			}
			
			if (!result) {
				if (listener != null) {
					listener.keyRefreshFailed(new IXError(IX_ERROR_OTP_INSTALL, "Unable to install keys"));
				}
			}
			
			offlineKeysRefreshing = false;
		}
		
		public void requestFailed(Response response) {
			// super.requestFailed already clears the flag through cancel(). The reset here repeats
			// that.
			super.requestFailed(response);
			offlineKeysRefreshing = false;
		}
	}

	final class TransactionRefreshListener extends BaseRequestListener {
		private IXTransactionRefreshListener refreshListener;
		private boolean notifyOnComplete = false;
		
		public TransactionRefreshListener(IXTransactionRefreshListener listener) {
			// This is the only call of the private constructor, and it passes false. Completion is
			// therefore always reported once, by the thread in refreshTransactions after both
			// requests have been joined, never per request.
			this(listener, false);
		}
		
		private TransactionRefreshListener(IXTransactionRefreshListener listener, boolean notifyOnComplete) {
			refreshListener = listener;
			this.notifyOnComplete = notifyOnComplete;
		}

		public void requestFailed(Response response) {
			IXError error = (response == null) ? new IXError(IX_ERROR_SERVICE, "") : new IXError(response.getCode(), response.getMessage());
			
			Log.error(error.toString());
			
			// Same ordering as the base class: the sibling transaction request is cancelled before
			// the refresh listener is told of the failure.
			cancel();
			
			if (refreshListener != null) {
				refreshListener.transactionRefreshFailed(error);
			}
		}
		
		public void requestSucceeded(Response response) {			
			IXResponse resp = new IXResponse(response);
			Vector transactionList;
			
			// Both transaction requests (own and sponsored) append to the shared vector from their
			// own threads. The lock keeps their additions from interleaving.
			synchronized (transactions) {
				if ((transactionList = resp.getTransactions()) != null) {
					Enumeration enumeration = transactionList.elements();
					
					while (enumeration.hasMoreElements()) {
						IXDictionary td = (IXDictionary) enumeration.nextElement();
						
						transactions.addElement(new IXTransaction(new IXBiometrics(getUser()), td, requestFactory, context));
					}
				}
				
				if (notifyOnComplete) {
					if (refreshListener != null) {
				
						refreshListener.transactionRefreshComplete(transactions);
					}
				}
			}
		}
	}
	
	final class TransactionMatchListener extends BaseRequestListener {
		private String transactionIdentifier;
		
		public TransactionMatchListener(String transactionIdentifier) {
			this.transactionIdentifier = transactionIdentifier;
		}
		
		public void requestSucceeded(Response response) {
			IXResponse resp = new IXResponse(response);
			Vector transactionList;
			
			if ((transactionList = resp.getTransactions()) != null) {
				Enumeration enumeration = transactionList.elements();
				
				while (enumeration.hasMoreElements()) {
					IXDictionary td = (IXDictionary) enumeration.nextElement();
					IXTransaction transaction;
					
					transaction = new IXTransaction(new IXBiometrics(getUser()), td, requestFactory, context);
									
					// The identifier match ignores case. A transaction without a provider
					// identifier never matches, and the listener receives the first match or null.
					if (transactionIdentifier.equalsIgnoreCase(transaction.getServiceProviderTransactionIdentifier())) {
						if (listener != null) {
							listener.transactionReceived(transaction);
						}
						
						return;
					}
				}
			}
			
			// no matching transaction found
			if (listener != null) {
				listener.transactionReceived(null);
			}
		}
	}
	
	final class SingleTransactionListener implements RequestListener {
		private IXTransaction transaction = null;
		private IXError error = null;
		
		public void requestSucceeded(Response response) {
			IXResponse resp = new IXResponse(response);
			Vector transactionList;
			
			// Only the first transaction in the reply is used.
			if ((transactionList = resp.getTransactions()) != null && !transactionList.isEmpty()) {
				IXDictionary td = (IXDictionary) transactionList.firstElement();
				
				transaction = new IXTransaction(new IXBiometrics(getUser()), td, requestFactory, context);
			}
		}
		
		public IXTransaction getResultTransaction() {
			return transaction;
		}
		
		public IXError getResultError() {
			return error;
		}
		
		public void requestFailed(Response response) {
			// Failures are stored for getTransaction to rethrow. Unlike the base listener, nothing
			// is cancelled and the service listener is not told.
			error = (response == null) ? new IXError(IX_ERROR_SERVICE, "") : new IXError(response.getCode(), response.getMessage());
		}
		
		public void requestCancelled() {}
		public void requestStatus(String status) {}
		public void requestSent() {}
	}
	
	final class EnrollmentStatusListener extends BaseRequestListener {
		private String  sponsorToken;
		private boolean addProvider = false;
		
		public EnrollmentStatusListener(String token, boolean addProvider) {
			sponsorToken = token;
			this.addProvider = true;
		}

		public EnrollmentStatusListener(String token) {
			sponsorToken = token;
		}
		
		public void requestSucceeded(Response response) {
			IXResponse resp = new IXResponse(response);
			
			initialized = true;
			enrolled = resp.isBound();
			
			Vector transactionList;
			if ((transactionList = resp.getTransactions()) != null && transactionList.size() > 0) {
				IXDictionary trans;
				
				// if there are two transactions available then use the 2nd one for prompting the
				// user to enroll
				if (transactionList.size() > 1) {
					trans = (IXDictionary) transactionList.elementAt(1);
				}
				else {
					trans = (IXDictionary) transactionList.elementAt(0);
				}
				
				// The marker written into the dictionary decides the kind of enrollment.
				// isNewDeviceEnrollment() reads isAddDevice() from the policy built here, so a
				// status refresh marks add-device and addProvider() marks add-provider.
				if(addProvider){
					trans.put("IsAddProvider", "true");
				}
				else{
					trans.put("IsAddDevice", "true");
				}
				
				enrollPolicy = new IXPolicy(trans);
			}
			else {
				// An empty transaction list falls back to a policy built from the raw response.
				// The sponsored variant is chosen whenever a token was passed, even one that
				// refreshStatus did not send because it failed validation.
				if (sponsorToken != null) {
					enrollPolicy = new IXSponsoredEnrollmentPolicy(response, sponsorToken);
				}
				else {
					enrollPolicy = new IXPolicy(response);
				}
			}
			
			String name;
			// A profile name in the reply replaces the user set by initialize or setUser. Every
			// later request is then built for that name.
			if ((name = resp.getProfile()) != null) {
				user = name;
			}
			
			if (listener != null) {
				if(addProvider){
					listener.transactionReceived(new IXTransaction(new IXBiometrics(getUser()), enrollPolicy, requestFactory, context));
				}
				else{
					listener.initializeComplete(user, enrolled);
				}
			}
			
			// The initializing flag is cleared only after the listener callback returns. An
			// initialize() call made from inside initializeComplete is therefore dropped.
			initializing = false;
		}
	}

	final class CertificateInstallListener extends BaseRequestListener {
		private String sponsorToken;
		
		public CertificateInstallListener(String sponsorToken) {
			// The sponsor token passed to initialize, forwarded to refreshStatus.
			this.sponsorToken = sponsorToken;
		}
		
		public void requestSucceeded(Response response) {
			IXResponse resp = new IXResponse(response);
			boolean result = false;
			IXError error = null;
			// The gateway returned with the certificate is persisted and set on the factory before
			// installing. The certificate is therefore stored against that gateway, and the next
			// isInstalled check finds it.
			String deviceGateway = resp.getDeviceGateway();

			if (deviceGateway != null) {
				writeSetting(IXService.IX_SETTING_DEVICEGATEWAY, deviceGateway);
				requestFactory.setDeviceGateway(deviceGateway);
			}
			
			try {
				result = certificateManager.install(getDelegateUser(), requestFactory.getDeviceGateway(), resp.getCertificate());
			}
			catch (Exception e) {
				error = new IXError(IX_ERROR_CERTIFICATE, e.getMessage());
			}
			
			if (result) {
				refreshStatus(sponsorToken);
			}
			else {
				if (error == null) {
					error = new IXError(IX_ERROR_CERTIFICATE_INSTALL, "Unable to install certificate");
				}
				
				// A failed install cancels all pending work before initializeFailed is reported,
				// the same order as in the base listener.
				cancel();
				
				if (listener != null) {
					listener.initializeFailed(error);
				}
			}
		}
	}
	
	final class ProvidersRequestListener implements RequestListener {
		private IXProviderListener providerListener;
		
		public ProvidersRequestListener(IXProviderListener listener) {
			providerListener = listener;
		}
		
		public void requestSent() {
		}
		
		public void requestSucceeded(Response response) {	
			IXResponse resp = new IXResponse(response);
			Vector providers = new Vector();
			Vector providerList;
			
			if ((providerList = resp.getProviders()) != null) {
				Enumeration enumeration = providerList.elements();

				while (enumeration.hasMoreElements()) {
					IXDictionary td = (IXDictionary) enumeration.nextElement();
					
					providers.addElement(new IXProvider(new IXResponse(td)));
				}
			}
			
			if (providerListener != null) {
				providerListener.providerListReceived(providers);
			}
		}
		
		public void requestFailed(Response response) {
			IXError error = (response == null) ? new IXError(IX_ERROR_SERVICE, "") : new IXError(response.getCode(), response.getMessage());

			Log.error(error.toString());
			
			if (providerListener != null) {
				providerListener.providerRequestFailed(error);
			}
		}
		
		public void requestStatus(String status) {
			
		}
		
		public void requestCancelled() {
		}
	}

	class DeviceListListener implements RequestListener {
		protected IXDeviceListener deviceListener;
		
		public DeviceListListener(IXDeviceListener listener) {
			deviceListener = listener;
		}
		
		public void requestSent() {
		}
		
		public void requestSucceeded(Response response) {	
			IXResponse resp = new IXResponse(response);
			Vector devices = new Vector();
			Vector deviceList;
			
			if ((deviceList = resp.getDevices()) != null) {
				Enumeration enumeration = deviceList.elements();

				while (enumeration.hasMoreElements()) {
					IXDictionary td = (IXDictionary) enumeration.nextElement();
					
					devices.addElement(new IXDevice(new IXResponse(td)));
				}
			}
			
			if (deviceListener != null) {
				deviceListener.deviceListReceived(devices);
			}
		}
		
		public void requestFailed(Response response) {
			IXError error = (response == null) ? new IXError(IX_ERROR_SERVICE, "") : new IXError(response.getCode(), response.getMessage());

			Log.error(error.toString());
			
			if (deviceListener != null) {
				deviceListener.deviceRequestFailed(error);
			}
		}
		
		public void requestStatus(String status) {
		}
		
		public void requestCancelled() {
		}
	}
	
	final class PushTokenUpdateListener extends DeviceListListener {
		public PushTokenUpdateListener(IXDeviceListener listener) {
			super(listener);
		}
		
		/**
		 * The push token reply carries no device, so deviceUpdated receives null.
		 */
		public void requestSucceeded(Response response) {
			if (deviceListener != null) {
				deviceListener.deviceUpdated(null);
			}
		}
	}
	
	final class DeviceUpdateListener extends DeviceListListener {
		private IXDevice device;
		
		public DeviceUpdateListener(IXDevice device, IXDeviceListener listener) {
			super(listener);
			this.device = device;
		}
		
		public void requestSucceeded(Response response) {
			if (deviceListener != null) {
				deviceListener.deviceUpdated(device);
			}
		}
	}
	
	final class DeviceCodeListener extends DeviceListListener {
		public DeviceCodeListener(IXDeviceListener listener) {
			super(listener);
		}

		public void requestSucceeded(Response response) {
			IXResponse resp = new IXResponse(response);
			String code;
			
			// An empty or missing device code produces no callback at all.
			if (deviceListener != null && (code = resp.getDeviceCode()) != null && !"".equals(code)) {
				deviceListener.deviceCodeReceived(code, resp.getQRCode());
			}
		}
	}
	
	public static String getCustomString1() {
		return customString1;
	}
	
	public static void setCustomString1(String string) {
		// Null is stored as an empty string, so the getter never returns null.
		customString1 = string == null ? "" : string;
	}	
}
