/*
 * Builds SOAP requests for a device gateway and parses their XML replies into a dictionary-style
 * Response. write() emits the envelope head with generic and custom parameters, then calls the
 * onWriteBody hook, which is empty here and is where overriding code writes body elements with the
 * public write* helpers. After the envelope closes, any binary attachments registered during the
 * body are sent as MIME parts of a multipart/related message. Media writers record the xop:Include
 * reference of each face or voice attachment in mediaResults, and writeScriptResult reuses those
 * references to fill empty capture-script factors, so within one write the media writers must run
 * before writeScriptResult. read() runs a SAX parse whose ResponseParser stores each element's
 * text by local name and gathers configured repeating elements into records under "items".
 */
package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.IXBiometrics;
import com.qualevik.identityx.api.IXCapabilities;
import com.qualevik.identityx.api.IXChunk;
import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.platform.Audio;
import com.qualevik.identityx.api.platform.Base64;
import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXScript;
import com.qualevik.identityx.api.script.IXScriptOption;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.api.util.Streams;
import com.qualevik.identityx.api.util.Strings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WebServiceRequest extends Request {

	/**
	 * Holds the operation name with "Request" appended; it is used as the body's wrapper element
	 * and returned by toString, while the SOAPAction header uses the name without the suffix.
	 */
	private String requestName;
	/**
	 * When true, the request is sent as multipart/related, and media written through
	 * writeImageData and writeAudioData go as attachments instead of inline Base64.
	 */
	private boolean multipart = false;
	/**
	 * Maps generated content IDs to attachment bytes; it is filled by addAttachment while the body
	 * is written and emptied at the start of each write.
	 */
	private IXDictionary attachments = new IXDictionary();
	/**
	 * Raw namespace declaration text, inserted verbatim into the Envelope start tag and scanned
	 * for the prefix and the SOAPAction URI.
	 */
	private String namespaces;
	/**
	 * Prefix parsed from namespaces, or null when none was found, in which case the wrapper
	 * element is written without a prefix.
	 */
	private String prefix;
	/**
	 * Maps "image", "audio.N" and "text" to values recorded by the media and PIN writers;
	 * patchAdvancedEnrollData reads it back and does nothing while it is empty. write() does not
	 * clear it.
	 */
	private Hashtable mediaResults = new Hashtable();
	
	/**
	 * Local element names, matched case-insensitively by ResponseParser, whose occurrences each
	 * start a new record in the "items" list instead of being merged into the top-level response.
	 */
	private String[] xmlListElements = {"TransactionInfo", "SponsorshipTransactionInfo", "DeviceInfo", "ServiceProviderInfo", "MetaDataItem", "DataItem"};

	/**
	 * Uses the default idx namespace and passes the gateway URL as the SOAPAction prefix, so for
	 * requestName "Enroll" the header is that URL followed directly by "Enroll".
	 */
	public WebServiceRequest(String domain, String requestName) {
		this(domain, "xmlns:idx=\"http://www.vendor.example/ws/identityx\"",
				"http://www.vendor.example/ws/identityx/DeviceGateway/",
				requestName, false);
	}

	/**
	 * Same defaults as the two-argument form, with the body format chosen by multipart.
	 */
	public WebServiceRequest(String domain, String requestName,
			boolean multipart) {
		this(domain, "xmlns:idx=\"http://www.vendor.example/ws/identityx\"",
				"http://www.vendor.example/ws/identityx/DeviceGateway/",
				requestName, multipart);
	}

    /**
     * Passes a null SOAPAction prefix, so the header is derived from the first http URI inside
     * namespaces.
     */
    public WebServiceRequest(String domain, String namespaces, String requestName, boolean multipart) {

        this(domain, namespaces, null, requestName, multipart);

    }

	public WebServiceRequest(String domain, String namespaces, String namespacePrefix,
			String requestName, boolean multipart) {
		super(domain);

		this.namespaces = namespaces;

		// Extract the namespace prefix, e.g. "xmlns:xyz=\"abc\"" gives "xyz".
		prefix = null; // default

		// Only the first colon and the next '=' are used: for "xmlns:idx=\"...\"" startpos is 5
		// and endpos is 9, giving substring(6, 9) = "idx". Without a colon, or without a later
		// '=', the prefix stays null.
		int startpos = namespaces.indexOf(":");
		if (startpos >= 0) {
			int endpos = namespaces.indexOf('=', startpos);
			if (endpos >= 0) {
				prefix = namespaces.substring(startpos + 1, endpos);
			}
		}

		// The suffix goes only into the element name; SOAPAction below uses the bare requestName.
		this.requestName = requestName + "Request";
		this.multipart = multipart;

		// Clear the media results.
		mediaResults.clear();

		// properties is the header map inherited from Request; the Content-Type chosen here must
		// match the body format write() produces for the same flag.
		if (multipart) {
			// The boundary is literally "boundary". write() emits "--boundary" before each part
			// and "--boundary--" after the last, so the two must stay identical.
			properties
					.put("Content-Type",
							"multipart/related;start-info=\"text/xml\";type=\"application/xop+xml\";boundary=\"boundary\"");
			properties.put("Accept-Encoding",
					"text/xml, multipart/related, text/html, image/gif, image/jpeg");
		} else {
			properties.put("Content-Type", "text/xml; charset=utf-8");
		}

		// A null requestName leaves SOAPAction unset, while the element name above becomes
		// "nullRequest".
		if (requestName != null) {
		    if (namespacePrefix != null) {
		        properties.put("SOAPAction", namespacePrefix + requestName);

		    } else {
		        int start = namespaces.indexOf("http");
		        if (start >= 0) {
		            int end = namespaces.indexOf('\"', start);
		            if (end >= 0) {
		                String namespaceUri = namespaces.substring(start, end);
		                properties.put("SOAPAction", namespaceUri + "/" + requestName);
		            }
		        }
		    }
		}
	}

	/**
	 * Replaces the names ResponseParser treats as record elements; it must be called before read()
	 * to affect that parse. The array reference is stored as given.
	 */
	public void setXmlListElements(String[] elements) {
	    this.xmlListElements = elements;
	}
	
	/**
	 * Returns the suffixed element name, e.g. "EnrollRequest".
	 */
	@Override
	public String toString() {
		return requestName;
	}

	/**
	 * Parses the whole stream with a namespace-aware SAX parser and returns the Response built by
	 * ResponseParser; length is not used. Any parse or I/O failure is logged and yields null
	 * instead of an exception, so callers must check for null.
	 */
	@Override
	public Response read(InputStream in, long length) throws java.io.IOException {

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);

			// Refuse external entities in the response.
			try {
				// If the parser does not support these features, the failure is only logged and
				// parsing continues with the parser's defaults.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				Log.debug(e.getLocalizedMessage());
			}
			
			SAXParser sp = spf.newSAXParser();

	        // A fresh handler per call keeps records and text buffers from carrying over between
	        // responses.
	        ResponseParser rp = new ResponseParser();
			sp.parse(in, rp);
			
			return rp.getResponse();
			
		} catch (Exception e) {
			Log.exception(e, true);
		}

		return null;
	}

	/**
	 * Hook called by write() after the custom parameters and before the wrapper element closes;
	 * everything it writes lands inside the request element, and any attachments it registers are
	 * sent after the envelope. With this empty body, a plain instance sends only the generic and
	 * custom parameters.
	 */
	protected void onWriteBody(OutputStream out) throws IOException {
	}

	/**
	 * Joins app name, OS, device version and service version with "/"; values a, b, c and d give
	 * "a/b/c/d".
	 */
	private final static String buildAppIdentifier() {

        StringBuffer appIdentifier = new StringBuffer();

        appIdentifier.append(Device.getAppName());
        appIdentifier.append("/");

        appIdentifier.append(Device.getOS());
        appIdentifier.append("/");

        appIdentifier.append(Device.getVersion());
        appIdentifier.append("/");

        appIdentifier.append(IXService.getVersion());

        return appIdentifier.toString();
	}

	/**
	 * Streams one complete request in order: multipart preamble, envelope head, onWriteBody
	 * content, envelope tail, then one MIME part per attachment and the closing boundary.
	 */
	@Override
	public void write(OutputStream out) throws IOException {

		// Clearing first means only attachments registered by this call's body are sent; without
		// it, a repeated write would also resend parts from the previous call.
		attachments.clear();

		// Generate the request body...

		StringBuffer request = new StringBuffer();

		request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"  xmlns:de=\"http://www.vendor.example/ws/de\" ");
		// namespaces is inserted unescaped as the remaining attributes of the Envelope start tag.
		request.append(namespaces);
		request.append("><soap:Body>");

		request.append(openTag(prefix, requestName));
		request.append("<de:GenericRequestParameters>");

		request.append("<de:ApplicationIdentifier>");
		request.append(buildAppIdentifier());
		request.append("</de:ApplicationIdentifier>");

		request.append("<de:ApplicationUserIdentifier>");
		request.append(IXService.getUniqueID());
		request.append("</de:ApplicationUserIdentifier>");
		request.append("</de:GenericRequestParameters>");

		request.append("<de:CustomParameters>");

		request.append("<de:CustomString1>");

		// Custom string 1, or the session when it is empty
		request.append(IXService.getCustomString1().isEmpty() ? RequestManager.getInstance().getSession() : IXService.getCustomString1());
		request.append("</de:CustomString1>");

		// A new UUID is generated on every write, so each request carries a different
		// CustomString2.
		String sessionID = Device.createUUID();

		request.append("<de:CustomString2>");
		request.append(sessionID);
		request.append("</de:CustomString2>");

		request.append("</de:CustomParameters>");

		// The root part header is written before the envelope, so the SOAP document is the first
		// part of the multipart body.
		if (multipart) {
			// MTOM multipart request
			out.write("\r\n\r\n--boundary\r\n".getBytes());
			out.write("Content-Type: application/xop+xml; type=\"text/xml\"; charset=utf-8\n\n"
					.getBytes());
		}

		// The head is written out before onWriteBody because the hook writes straight to out;
		// holding it back would put the body ahead of the envelope head.
		out.write(request.toString().getBytes());
		onWriteBody(out);

		// A new buffer holds the tail, so the head is not written a second time.
		request = new StringBuffer();

		request.append(closeTag(prefix, requestName));

		request.append("</soap:Body>");
		request.append("</soap:Envelope>");

		out.write(request.toString().getBytes());

		// Write attachments, if any

		if (attachments.size() > 0) {
			Enumeration enu = attachments.keys();
			while (enu.hasMoreElements()) {
				String name = (String) enu.nextElement();
				byte[] content = attachments.getByteArray(name);
				// Entries without byte content are skipped.
				if (content != null) {
					request = new StringBuffer();
					request.append("\r\n\r\n--boundary\r\n");
					request.append("Content-Id: ");
					request.append("<");
					request.append(name);
					request.append(">");
					request.append("\nContent-Type: application/octet-stream");
					request.append("\nContent-Transfer-Encoding: binary\n\n");

					out.write(request.toString().getBytes());
					out.write(content);
				}
			}
		}

		// The closing delimiter ends the multipart body and is written even when there were no
		// attachments.
		if (multipart) {
			out.write("\r\n\r\n--boundary--\r\n".getBytes());
		}
	}

	/**
	 * Writes a self-contained envelope straight to out, independent of write(), namespaces and
	 * onWriteBody. content is sent Base64-encoded in csrData, and the device ID appears both as
	 * user identifier and as deviceUDID.
	 */
	public void writeCertificateRequest(OutputStream out, byte[] content,
			String token) throws IOException {

		// Generate the request body...

		StringBuffer request = new StringBuffer();

		request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"  xmlns:de=\"http://www.vendor.example/ws/de\" ");
		request.append("><soap:Body>");
		request.append("<InitApplication xmlns:ns3 =\"http://ws.authentication.identityx.vendor.example/\">");

		request.append("<CertificateRequest>");
		request.append("<de:GenericRequestParameters>");

		request.append("<de:ApplicationIdentifier>");
		request.append(buildAppIdentifier());
		request.append("</de:ApplicationIdentifier>");

		request.append("<de:ApplicationUserIdentifier>");
		request.append(IXService.getUniqueID());
		request.append("</de:ApplicationUserIdentifier>");
		request.append("</de:GenericRequestParameters>");

		request.append("<csrData>");
		request.append(Base64.encodeAsString(content));
		request.append("</csrData>");

		request.append("<deviceUDID>");
		request.append(IXService.getUniqueID());
		request.append("</deviceUDID>");

		// A null token omits sponsorToken, while an empty one still writes an empty element.
		if (token != null) {
			request.append("<sponsorToken>");
			request.append(escapeXml(token));
			request.append("</sponsorToken>");
		}

		request.append("</CertificateRequest>");
		request.append("</InitApplication>");
		request.append("</soap:Body>");
		request.append("</soap:Envelope>");

		out.write(request.toString().getBytes());

	}

	/**
	 * Shorthand form that writes no policy or description elements.
	 */
	public void writeTransactionData(OutputStream out, String transactionID,
			String subscriberID, String profileID) throws IOException {

		writeTransactionData(out, transactionID, subscriberID, profileID, null,
				null);

	}

	/**
	 * Each non-null ID is written under two element names with the same escaped value. An empty
	 * transactionID is skipped, but empty subscriber, profile, policy and description strings
	 * still produce empty elements.
	 */
	public void writeTransactionData(OutputStream out, String transactionID, String subscriberID,
			String profileID, String policyID, String description) throws IOException {

		StringBuffer data = new StringBuffer();

		if (transactionID != null && !"".equals(transactionID)) {
			data.append("<idx:ServiceProviderTransactionID>");
			data.append(escapeXml(transactionID));
			data.append("</idx:ServiceProviderTransactionID>");
			data.append("<idx:TransactionIdentifier>");
			data.append(escapeXml(transactionID));
			data.append("</idx:TransactionIdentifier>");
		}

		if (subscriberID != null) {
			data.append("<idx:ServiceProviderIID>");
			data.append(escapeXml(subscriberID));
			data.append("</idx:ServiceProviderIID>");
			data.append("<idx:ServiceProviderIdentifier>");
			data.append(escapeXml(subscriberID));
			data.append("</idx:ServiceProviderIdentifier>");
		}

		if (description != null) {
			data.append("<idx:TransactionDescription>");
			data.append(escapeXml(description));
			data.append("</idx:TransactionDescription>");
		}

		if (profileID != null) {
			data.append("<idx:CustomerIID>");
			data.append(escapeXml(profileID));
			data.append("</idx:CustomerIID>");
			data.append("<idx:CustomerIdentifier>");
			data.append(escapeXml(profileID));
			data.append("</idx:CustomerIdentifier>");
		}

		if (policyID != null) {
			data.append("<idx:PolicyIdentifier>");
			data.append(escapeXml(policyID));
			data.append("</idx:PolicyIdentifier>");
		}

		out.write(data.toString().getBytes());
	}

	/**
	 * Writes sponsorship token to the outputStream.
	 *
	 * @param token
	 *            The sponsorship token.
	 */
	public void writeEnrollData(OutputStream out, String token) throws IOException {

		// Null or empty tokens write nothing, so callers can pass an optional token.
		if (token == null || token.length() == 0) {
			return;
		}

		StringBuffer data = new StringBuffer();
		data.append("<idx:EnrollData>");
		// The token travels as a name/value pair under the fixed name SPONSORSHIP_TOKEN.
		data.append("<idx:Name>SPONSORSHIP_TOKEN</idx:Name><idx:Value>").append(escapeXml(token)).append("</idx:Value>");
		data.append("</idx:EnrollData>");

		out.write(data.toString().getBytes());
	}

	/**
	 * Adds the sponsorship ID and sponsorship code to the outgoing message data.
	 *
	 * @param out
	 *            The output stream.
	 * @param sponsorshipID
	 *            The sponsorship ID.
	 * @param sponsorshipCode
	 *            The sponsorship code.
	 * @throws IOException
	 */
	public void writeSponsorshipData(OutputStream out, String sponsorshipID,
			String sponsorshipCode) throws IOException {

		// Both values are written even when null: escapeXml returns null, and StringBuffer then
		// appends the text "null".
		StringBuffer data = new StringBuffer();
		data.append("<idx:SponsorshipIdentifier>");
		data.append(escapeXml(sponsorshipID));
		data.append("</idx:SponsorshipIdentifier>");
		data.append("<idx:SponsorshipCode>");
		data.append(escapeXml(sponsorshipCode));
		data.append("</idx:SponsorshipCode>");

		out.write(data.toString().getBytes());
	}

	public void writeAuthenticationCode(OutputStream out,
			String authenticationCode) throws IOException {
		// Null or empty codes write nothing.
		if (authenticationCode == null || authenticationCode.length() == 0) {
			return;
		}

		StringBuffer data = new StringBuffer();
		data.append("<idx:AuthenticationCode>");
		data.append(escapeXml(authenticationCode));
		data.append("</idx:AuthenticationCode>");

		out.write(data.toString().getBytes());
	}

	public void writeTokenData(OutputStream out, String token)
			throws IOException {

		// Null or empty tokens write nothing.
		if (token == null || token.length() == 0) {
			return;
		}

		StringBuffer data = new StringBuffer();
		data.append("<idx:Token>");
		data.append(escapeXml(token));
		data.append("</idx:Token>");

		out.write(data.toString().getBytes());
	}

	/**
	 * Writes the profile under two element names, then a DeviceInfo block describing this device,
	 * and finally the service version and device language after that block closes.
	 */
	public void writeUserData(OutputStream out, String profileID,
			double latitude, double longitude) throws IOException {

		String frameworkVersion = Device.getVersion() + "/" + IXService.getVersion();

		StringBuffer user = new StringBuffer();

		user.append("<idx:ProfileIdentifier>");
		user.append(escapeXml(profileID));
		user.append("</idx:ProfileIdentifier>");

		user.append("<idx:ProfileID>");
		user.append(escapeXml(profileID));
		user.append("</idx:ProfileID>");

		user.append("<idx:DeviceInfo>");

		user.append("<idx:DeviceIdentifier>");
		user.append(IXService.getUniqueID());
		user.append("</idx:DeviceIdentifier>");

		// Add location information only if supplied (Float.MAX_VALUE marks unknown).

		if (latitude != Float.MAX_VALUE
				&& longitude != Float.MAX_VALUE) {
			user.append("<idx:Latitude>");
			user.append(latitude);
			user.append("</idx:Latitude>");

			user.append("<idx:Longitude>");
			user.append(longitude);
			user.append("</idx:Longitude>");
		}

		user.append("<idx:DeviceMake>");
		user.append(Device.getManufacturer());
		user.append("</idx:DeviceMake>");

		user.append("<idx:DeviceModel>");
		user.append(Device.getModel());
		user.append("</idx:DeviceModel>");

		user.append("<idx:DeviceOSVersion>");
		user.append(Device.getOS());
		user.append("</idx:DeviceOSVersion>");

		user.append("<idx:DeviceFrameworkVersion>");
		user.append(frameworkVersion);
		user.append("</idx:DeviceFrameworkVersion>");

		// Frontal comes from isVideoSupported; with video supported and orientation 0, camera
		// becomes
		// <idx:CameraAttributes><idx:Frontal>true</idx:Frontal><idx:Orientation>0</idx:Orientation></idx:CameraAttributes>.
		String camera = idxBooleanElement("Frontal", Device.isVideoSupported());
		camera += idxElement("Orientation", String.valueOf(Device.getVideoOrientation()));
		camera = idxElement("CameraAttributes", camera);

		// The microphone is always reported as present.
		String audio = idxElement("Microphone", "true");
		audio = idxElement("AudioAttributes", audio);

		String features = camera + audio;
		user.append(idxElement("DeviceFeatures", features));

		// Capabilities go as a single name/value DeviceData entry holding the object's toString
		// text.
		IXCapabilities capabilities = IXService.getInstance().getCapabilities();

		user.append("<idx:DeviceData>");
		user.append(idxElement("Name", "Capabilities"));
		user.append(idxElement("Value", capabilities.toString()));
		user.append("</idx:DeviceData>");

		user.append("</idx:DeviceInfo>");

		// Version and Language follow DeviceInfo instead of sitting inside it.
		String serviceVersion = IXService.getInstance().getServiceVersion();
		user.append(idxElement("Version", serviceVersion));

		user.append(idxElement("Language", Device.getLanguage()));

		out.write(user.toString().getBytes());
	}

	public void writeDeviceCode(OutputStream out, String deviceCode)
			throws IOException {

		// Null or empty device codes write nothing.
		if (deviceCode != null && !"".equals(deviceCode)) {
			StringBuilder request = new StringBuilder();
			request.append("<idx:DeviceToken>").append(escapeXml(deviceCode))
					.append("</idx:DeviceToken>");
			out.write(request.toString().getBytes());
		}
	}

	public void writePin(OutputStream out, String pin) throws IOException {

		if (pin != null && !"".equals(pin)) {
			StringBuilder request = new StringBuilder();
			request.append("<idx:Pin>").append(escapeXml(pin)).append("</idx:Pin>");

			// Recording a value under "text" makes mediaResults non-empty, which lets
			// patchAdvancedEnrollData fill empty text factors with the PIN later in the same
			// request.
			this.mediaResults.put("text", "<xop:Include");
			out.write(request.toString().getBytes());
		}
	}

	public void writeDuressPin(OutputStream out, String duressPin)
			throws IOException {

		if (duressPin != null && !"".equals(duressPin)) {
			StringBuilder request = new StringBuilder();
			request.append("<idx:DuressPin>").append(escapeXml(duressPin))
					.append("</idx:DuressPin>");
			out.write(request.toString().getBytes());
		}
	}

	/**
	 * fraudulent is written as "true" or "false"; a null reason omits its element.
	 */
	public void writeDeclineData(OutputStream out, boolean fraudulent,
			String reason) throws IOException {

		StringBuilder request = new StringBuilder();
		request.append("<idx:Fradulent>").append(String.valueOf(fraudulent))
				.append("</idx:Fradulent>");

		if (reason != null) {
			request.append("<idx:Reason>").append(escapeXml(reason))
					.append("</idx:Reason>");
		}

		out.write(request.toString().getBytes());
	}

	/**
	 * Writes the blocked state of the device.
	 */
	public void writeUpdateDevice(OutputStream out, IXBiometrics biometricsData) throws IOException {
		
		// Nothing is written without a device; otherwise its identifier and blocked flag are sent.
		if(biometricsData == null || biometricsData.getDevice() == null){
			return;
		}
		
		StringBuffer data = new StringBuffer();

		data.append("<idx:BlockedDeviceIdentifier>");
		data.append(biometricsData.getDevice().getIdentifier());
		data.append("</idx:BlockedDeviceIdentifier>");
		
		boolean devBlocked = biometricsData.getDevice().isBlocked();
		
		data.append("<idx:BlockedIndicator>");
		data.append(String.valueOf(devBlocked));
		data.append("</idx:BlockedIndicator>");
		
		out.write(data.toString().getBytes());
	}

    /**
     * Add filters to list transactions.
     */
    public void writeListTransactionsFilter(OutputStream out, IXBiometrics biometricsData) throws IOException {

        StringBuffer data = new StringBuffer();

        // Bit 0 of the options asks for historic transactions. With options 3 the bit is set and
        // the range is sent even when its length is 0. Without that bit the range is sent only for
        // a non-zero length, and nothing at all is written when neither holds.
        int bits = biometricsData.getOptions();
        if ((bits & 1) == 1) {

            data.append(idxBooleanElement("IncludeHistoric", true));
            data.append(idxIntElement("ReturnOffset", biometricsData.getRangeOffset()));
            data.append(idxIntElement("NumberToReturn", biometricsData.getRangeLength()));

        } else if (biometricsData.getRangeLength() != 0) {

            data.append(idxIntElement("ReturnOffset", biometricsData.getRangeOffset()));
            data.append(idxIntElement("NumberToReturn", biometricsData.getRangeLength()));
        }

        if (data.length() > 0) {
            writeString(out, data.toString());
        }

    }

	/**
	 * Registers data under a random integer name and returns an xop:Include element that
	 * references it by cid; write() later emits a part with the matching Content-Id. Null data
	 * registers nothing and returns null, which callers treat as having no Data element.
	 */
	private String addAttachment(byte[] data) {

		String content = null;

		if (data != null) {
			Random rand = new Random();
			String name = String.valueOf(rand.nextInt());
			attachments.put(name, data);
			content = "<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:"
					+ name + "\" />";
		}
		return content;
	}

	/**
	 * A null value becomes an empty element; the text is not escaped and carries no prefix.
	 */
	protected void writeTag(OutputStream out, String name, String data) throws IOException {

		if (data == null) {
			data = "";
		}

		writeString(out, tag(null, name, data));
	}

	/**
	 * Encodes with the platform default charset, like most getBytes calls in this class.
	 */
	protected void writeString(OutputStream out, String data) throws IOException {
		out.write(data.getBytes());
	}

	/**
	 * Replaces the five XML special characters with entities, so a<b becomes a&lt;b. A null
	 * argument is returned as null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer result = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': result.append("&amp;"); break;
			case '<': result.append("&lt;"); break;
			case '>': result.append("&gt;"); break;
			case '"': result.append("&quot;"); break;
			case '\'': result.append("&apos;"); break;
			default: result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Wraps content in an idx-prefixed element without escaping it.
	 */
	private String idxElement(String element, String content) {
		return tag("idx", element, content);
	}

	private String idxBooleanElement(String element, boolean value) {
		return tag("idx", element, value ? "true" : "false");
	}

	private String idxIntElement(String element, int value) {
		return tag("idx", element, String.valueOf(value));
	}

	/**
	 * A null prefix gives an unprefixed tag, e.g. (null, "X") gives <X>.
	 */
	private static String openTag(String prefix, String element) {
		StringBuffer tag = new StringBuffer("<");
		if (prefix != null) {
			tag.append(prefix);
			tag.append(":");
		}
		tag.append(element);
		tag.append(">");
		return tag.toString();
	}

	private static String closeTag(String prefix, String element) {
		StringBuffer tag = new StringBuffer("</");
		if (prefix != null) {
			tag.append(prefix);
			tag.append(":");
		}
		tag.append(element);
		tag.append(">");
		return tag.toString();
	}

    /**
     * Builds a complete element with the same name on both tags; content is inserted as is, so
     * callers pass escaped or generated XML. Prefix "idx", element "Pin" and content "12" give
     * <idx:Pin>12</idx:Pin>.
     */
    protected String tag(String prefix, String element, String content) {

        StringBuffer result = new StringBuffer();

        String tag = (prefix != null) ? prefix + ":" + element : element;

        result.append("<");
        result.append(tag);
        result.append(">");
        result.append(content);
        result.append("</");
        result.append(tag);
        result.append(">");

        return result.toString();

    }

	/**
	 * Opens CaptureScriptResults and, when a script is known, writes its name and its option ID as
	 * metadata; writeCaptureScriptClose must follow once the steps are written.
	 */
	private void writeCaptureScriptOpen(OutputStream out, IXScript script) throws IOException {

		writeString(out, openTag("idx", "CaptureScriptResults"));

		if (script != null) {

			writeString(out, idxElement("CaptureScriptIdentifier", script.getName()));

			IXScriptOption option = script.getOption();
			if (option != null) {
				Hashtable ht = new Hashtable();
				ht.put("OptionID", option.getId());
				writeMetaData(out, ht);
			}
		}
	}

	private void writeCaptureScriptClose(OutputStream out) throws IOException {
		writeString(out, closeTag("idx", "CaptureScriptResults"));
	}

	/**
	 * Each key becomes a MetaDataItem with Name and Value, using the value's toString form without
	 * escaping. Null metadata writes nothing.
	 */
	private void writeMetaData(OutputStream out, Hashtable metadata) throws IOException {

		StringBuffer data = new StringBuffer();

		if (metadata != null) {

			data.append("<idx:MetaData>");

			Enumeration enu = metadata.keys();
			while (enu.hasMoreElements()) {
				String key = (String) enu.nextElement();

				data.append("<idx:MetaDataItem>");

				Object value = metadata.get(key);
				if (value != null) {
					data.append("<idx:Name>");
					data.append(key);
					data.append("</idx:Name>");

					data.append("<idx:Value>");
					data.append(value);
					data.append("</idx:Value>");
				}

				data.append("</idx:MetaDataItem>");
			}

			data.append("</idx:MetaData>");

			writeString(out, data.toString());
		}
	}

	/**
	 * Opens one CaptureStepResult, optionally tagged with the factor's identifier;
	 * writeCaptureStepClose must follow.
	 */
	private void writeCaptureStepOpen(OutputStream out, String identifier)
			throws IOException {

		writeString(out, openTag("idx", "CaptureStepResult"));

		if (identifier != null) {
			writeString(out, idxElement("Identifier", identifier));
		}
	}

	private void writeCaptureStepClose(OutputStream out) throws IOException {
		writeString(out, closeTag("idx", "CaptureStepResult"));
	}

	/**
	 * Binary data always goes as an attachment reference, whatever the multipart setting; null
	 * data leaves the item without a Data element.
	 */
	private void writeDataItem(OutputStream out, String identifier,
			Hashtable metadata, byte[] data) throws IOException {

		writeDataItemText(out, identifier, metadata, addAttachment(data));
	}

	/**
	 * Writes one DataItem with optional Identifier, Data and MetaData parts; dataStr is inserted
	 * as raw text or XML.
	 */
	private void writeDataItemText(OutputStream out, String identifier,
			Hashtable metadata, String dataStr) throws IOException {

		StringBuffer result = new StringBuffer();

		result.append("<idx:DataItem>");

		if (identifier != null) {
			result.append("<idx:Identifier>");
			result.append(identifier);
			result.append("</idx:Identifier>");
		}

		if (dataStr != null) {
			result.append("<idx:Data>");
			result.append(dataStr);
			result.append("</idx:Data>");
		}

		if (metadata != null) {
			result.append("<idx:MetaData>");

			Enumeration enu = metadata.keys();
			while (enu.hasMoreElements()) {
				String key = (String) enu.nextElement();

				result.append("<idx:MetaDataItem>");

				Object value = metadata.get(key);
				if (value != null) {
					result.append("<idx:Name>");
					result.append(key);
					result.append("</idx:Name>");

                    // The "audio" item keeps timing entries that have words; any other identifier
                    // keeps those that do not.
                    boolean audio = "audio".equals(identifier);

					if ("timings".equals(key)) {
						// The timings value must be a Vector of Hashtables for this cast to
						// succeed.
						value = WebServiceRequest.timingDataToString((Vector) value, audio);
					}

					result.append("<idx:Value>");
					result.append(value);
					result.append("</idx:Value>");
				}

				result.append("</idx:MetaDataItem>");
			}

			result.append("</idx:MetaData>");
		}

		result.append("</idx:DataItem>");

		writeString(out, result.toString());
	}

    /**
     * Serializes timing entries as records each ending in ';'. With audio true, each entry with a
     * word becomes word,start,duration; otherwise only entries without a word are kept, as
     * start,duration. Entries with words "a" and "b" give
     * "a,<start>,<duration>;b,<start>,<duration>;", with times formatted by Strings.getTimeString.
     * Null timings give an empty string.
     */
    public static String timingDataToString(Vector timings, boolean audio) {

        String timingData = "";
        if (timings != null) {

            int size = timings.size();
            for (int i = 0; i < size; i++) {

                Hashtable timing = (Hashtable) timings.elementAt(i);

                Double start = (Double) timing.get("start");
                Double duration = (Double) timing.get("duration");
                String word = (String) timing.get("word");

                if (audio) {
                    if (word != null) {
                        String data = word + "," + Strings.getTimeString(start) + "," + Strings.getTimeString(duration);
                        timingData += (data + ";");
                    }
                } else {
                    if (word == null) {
                        String data = Strings.getTimeString(start) + "," + Strings.getTimeString(duration);
                        timingData += (data + ";");
                    }
                }

            }
        }
        return timingData;
    }

	/**
	 * Adds the match results to the factor's own metadata table and returns that same table, so
	 * the change stays on the factor. When the match is not local or the results are null, the
	 * table is returned unchanged.
	 */
	private static Hashtable withMatchResults(IXFactor factor, String matchResults) {
		Hashtable metadata = factor.getMetadata();
		if (factor.isLocalImageMatch() && (matchResults != null)) {
			metadata.put("MatchResults", matchResults);
		}

		return metadata;
	}

	/**
	 * Close failures are logged and otherwise ignored, so the remaining data items still get
	 * written.
	 */
	private static void closeQuietly(InputStream inputStream) {
		try {
			inputStream.close();

		} catch (IOException ex) {
			Log.info(ex.getMessage());
		}
	}

	/**
	 * Fills factors that have no results with the references recorded while media were written, so
	 * the capture script points at attachments already in this request instead of sending the
	 * media again. It does nothing until a media or PIN writer has stored something in
	 * mediaResults.
	 */
	public void patchAdvancedEnrollData(Vector factors, IXBiometrics data) {

		if (mediaResults.isEmpty()) {
			return;
		}

		Enumeration enu = factors.elements();
		while (enu.hasMoreElements()) {
			IXFactor factor = (IXFactor) enu.nextElement();

			Hashtable results = factor.getResult();

			if (results.isEmpty()) {
				String factorName = factor.getName();

				// The image factor gets the face attachment's xop:Include string, which
				// writeFactorResults then passes through as text.
				if ("image".equals(factorName)) {
					factor.setResult("image", (String) mediaResults.get("image"));

				} else if ("voice".equals(factorName)) {

					// Voice keys are 1-based to match writeVoiceData: three samples look up
					// audio.1 to audio.3. A sample that was null when written has no entry, so its
					// lookup yields null.
					byte[][] voiceData = data.getVoiceData();
					if (voiceData != null)
						for (int i = 1; i <= voiceData.length; i++) {
							String key = "audio." + i;
							factor.setResult(key, (String) mediaResults.get(key));
						}

				} else if ("text".equals(factorName)) {
					// The text factor gets the PIN itself, not the value recorded by writePin.
					factor.setResult("text", data.getPIN());
				}
			}
		}
	}

	/**
	 * Writes one CaptureScriptResults block holding one CaptureStepResult per factor, with data
	 * items chosen by the factor name. Call it after the media writers within the same write, so
	 * the patched references resolve to attachments of this request.
	 */
	public void writeScriptResult(OutputStream out, IXBiometrics data) throws IOException {

		if (data == null) {
			return;
		}

		IXFactor factor;
		String name;
		Hashtable results;

		Vector factors = data.getFactors();

		// Patching must come first, so empty factors are written with their references.
		patchAdvancedEnrollData(factors, data);

		// An empty factor list writes nothing, not even an empty script element.
		if (factors.size() > 0) {
			factor = (IXFactor) factors.firstElement();
			// The script details come from the first factor only.
			writeCaptureScriptOpen(out, factor.getScript());

			for (int i = 0; i < factors.size(); i++) {

				factor = (IXFactor) factors.elementAt(i);

				String factorID = factor.getId();

				writeCaptureStepOpen(out, factorID);

				name = factor.getName();
				results = factor.getResult();

				// Video factors send the stream stored under their own name as a video attachment,
				// then an optional audio stream.
				if ("audio-video".equals(name) ||
                    "video".equals(name)) {

					byte[] videoData = null;

					DataInputStream inputData = (DataInputStream) results
							.get(name);
					if (inputData != null) {
						videoData = Streams.read(inputData);
						closeQuietly(inputData);
					}
					writeDataItem(out, "video", factor.getMetadata(), videoData);

					// Compress audio if present.
					inputData = (DataInputStream) results.get("audio");
					if (inputData != null) {
						byte[] audioData = null;
						try {
							// If reading or compressing fails, audioData stays null and the audio
							// item is written without Data.
							audioData = Audio.compress(Streams.read(inputData));
							closeQuietly(inputData);

						} catch (Exception e) {
							Log.debug(e.getLocalizedMessage());
						}

                        // Audio is sent with the timings metadata only
                        Hashtable metaData = new Hashtable();
                        Hashtable factorMetadata = factor.getMetadata();
                        if (factorMetadata != null) {
                            metaData.put("timings", factorMetadata.get("timings"));
                        }

						writeDataItem(out, "audio", metaData, audioData);
					}

				} else if ("voice-face".equals(name)) {

					// Without a local match the face image is sent; with one, only the match
					// results are sent, as metadata on an image item.
					if (!factor.isLocalImageMatch()) {
						DataInputStream inputData = (DataInputStream) results.get(name);
						if (inputData != null) {
							try {
								byte[] faceData = Streams.read(inputData);
								closeQuietly(inputData);
				                writeDataItem(out, "image", null, faceData);

							} catch (Exception e) {
                                Log.debug(e.getLocalizedMessage());
							}
						}
                    } else {
                        writeDataItem(out, "image", withMatchResults(factor, (String) results.get("MatchResults")), null);
					}

					// Remove the face stream before writing the remaining factor data...
					try {
						// Removing the face stream stops writeFactorData from reading it as audio
						// and compressing it.
						results.remove(name);

					} catch (Exception e) {
                        Log.debug(e.getLocalizedMessage());
					}
					writeFactorData(out, factor);
				} else if ("face-password".equals(name)) {
					// Face and password results are written by value type in writeFactorResults.
					writeFactorResults(out, factor);

				} else if ("audio".equals(name)) {

					DataInputStream inputData = (DataInputStream) results
							.get(name);
					if (inputData != null) {
						byte[] audioData = null;
						try {
							audioData = Audio.compress(Streams
									.read(inputData));
							closeQuietly(inputData);

						} catch (Exception e) {
							Log.debug(e.getLocalizedMessage());
						}
						writeDataItem(out, "audio", factor.getMetadata(), audioData);
					}

				} else if ("voice".equals(name)
						|| "text-prompted".equals(name)) {
					writeFactorData(out, factor);

				} else if ("text".equals(name) || "fingerprint".equals(name)) {
					// Each string result becomes its own attachment, identified by its key and
					// encoded as UTF-8.
					Enumeration enu = results.keys();
					while (enu.hasMoreElements()) {
						String key = (String) enu.nextElement();
						String value = (String) results.get(key);
						if (value != null) {
							writeDataItem(out, key, factor.getMetadata(), value.getBytes("UTF-8"));
						}
					}
				} else if ("image".equals(name)) {
					writeFactorResults(out, factor);
				} else if ("number".equals(name)) {
					// Do nothing!
				}

				// Unknown names and "number" still produce an empty step.
				writeCaptureStepClose(out);

				// Results are cleared after writing, so a later request does not send them again.
				factor.clearResult();
			}

			writeCaptureScriptClose(out);
		}
	}

	/**
	 * Writes a single-step script for one video chunk. The object must be an IXChunk, and only its
	 * first factor supplies the script and step identifiers.
	 */
	public void writeScriptDataChunk(OutputStream out, IXBiometrics biometricsData)
			throws IOException {

		if(biometricsData == null){
			return;
		}		
		
		IXChunk chunk = (IXChunk) biometricsData;

		Vector factors = chunk.getFactors();

		IXFactor factor = (IXFactor) factors.firstElement();
		if (factor != null) {
			writeCaptureScriptOpen(out, factor.getScript());

			writeCaptureStepOpen(out, factor.getId());

			// The chunk's own stream and metadata are sent, not the factor's results.
			DataInputStream inputData = chunk.getStream();
			if (inputData != null) {
				byte[] videoData = Streams.read(inputData);
				inputData.close();
				writeDataItem(out, "video", chunk.getMetadata(), videoData);
			}

			writeCaptureStepClose(out);

			writeCaptureScriptClose(out);
		}
	}

	/**
	 * Dispatches on value type: streams become image attachments unless the match is local;
	 * MatchResults become an image item with metadata only; xop:Include strings pass through as
	 * text so the existing attachment is referenced; other strings go as UTF-8 attachments.
	 */
	private void writeFactorResults(OutputStream out, IXFactor factor) throws IOException {
		Hashtable results = factor.getResult();

		Enumeration enu = results.keys();
		while (enu.hasMoreElements()) {
			String key = (String) enu.nextElement();

			Object value = results.get(key);
			if (value != null) {
				if (value instanceof DataInputStream) {
					if (!factor.isLocalImageMatch()) {
						DataInputStream inputData = (DataInputStream) value;
						if (inputData != null) {
							byte[] faceData = Streams.read(inputData);
							closeQuietly(inputData);
							writeDataItem(out, "image", null, faceData);
						}
					}

				} else {
					String data = (String) value;
					if (data != null) {
						if ("MatchResults".equals(key)) {
							writeDataItem(out, "image", withMatchResults(factor, data), null);

						} else if (data.startsWith("<xop:Include")) {
							writeDataItemText(out, key, factor.getMetadata(), data);
						} else {
							writeDataItem(out, key, factor.getMetadata(), data
									.getBytes("UTF-8"));
						}
					}
				}
			}
		}
	}

	/**
	 * Streams are read, compressed as audio and attached under their key. Strings, including
	 * xop:Include references from patchAdvancedEnrollData, are inserted as text.
	 */
	private void writeFactorData(OutputStream out, IXFactor factor)
			throws IOException {
		Hashtable results = factor.getResult();

		Enumeration enu = results.keys();
		while (enu.hasMoreElements()) {
			String key = (String) enu.nextElement();

			Object value = results.get(key);
			if (value != null) {
				if (value instanceof DataInputStream) {
					DataInputStream inputData = (DataInputStream) value;
					if (inputData != null) {
						byte[] audioData = null;
						try {
							audioData = Audio.compress(Streams
									.read(inputData));
							closeQuietly(inputData);

						} catch (Exception e) {
							Log.debug(e.getLocalizedMessage());
						}
						writeDataItem(out, key, factor.getMetadata(), audioData);
					}
				} else {
					writeDataItemText(out, key, factor.getMetadata(),
                            (String) value);
				}
			}
		}
	}

	/**
	 * Writes the reference in place and returns it, or returns null when content is null.
	 */
	private String writeAttachment(OutputStream out, byte[] content)
			throws IOException {

		String attachment = addAttachment(content);
		if (attachment != null) {
			out.write(attachment.getBytes());
		}

		return attachment;
	}

	/**
	 * Wraps content in <idx:element><idx:Data>. Multipart requests get an attachment reference and
	 * others get inline Base64, and ImageType names the device's image format. Returns the
	 * reference, or null for inline data.
	 */
	private String writeImageData(OutputStream out, String element, byte[] content)
			throws IOException {


		String attachment = null;

		out.write(new StringBuffer("<idx:").append(element).append("><idx:Data>").toString().getBytes());
		if (multipart) {
			if (content != null) {
				attachment = writeAttachment(out, content);
			}
		} else {
			byte[] data = Base64.encode(content);
			if (data != null) {
				out.write(data);
			}
		}
		out.write(new StringBuffer("</idx:Data>").append("<idx:ImageType>").append(Device.getImageFormat()).append("</idx:ImageType>")
				.append("</idx:").append(element).append(">").toString().getBytes());

		return attachment;
	}

	/**
	 * Same layout as writeImageData, with VoiceFormat naming the device's audio format in place of
	 * ImageType.
	 */
	private String writeAudioData(OutputStream out, String element, byte[] content)
			throws IOException {

		String attachment = null;

		out.write(new StringBuffer("<idx:").append(element).append("><idx:Data>").toString().getBytes());
		if (multipart) {
			if (content != null) {
				attachment = writeAttachment(out, content);
			}
		} else {
			byte[] data = Base64.encode(content);
			if (data != null) {
				out.write(data);
			}
		}
		out.write(new StringBuffer("</idx:Data>").append("<idx:VoiceFormat>").append(Device.getAudioFormat()).append("</idx:VoiceFormat>")
				.append("</idx:").append(element).append(">").toString().getBytes());

		return attachment;
	}

	/**
	 * Stores the face reference for patchAdvancedEnrollData; inline requests record nothing.
	 */
	public void writeFaceData(OutputStream out, byte[] content) throws IOException {
		if (content != null) {
			String attachment = writeImageData(out, "Face", content);
			if (attachment != null) {
				this.mediaResults.put("image", attachment);
			}
		}
	}

	/**
	 * The update form records no reference, so it never feeds patchAdvancedEnrollData.
	 */
	public void writeUpdateFaceData(OutputStream out, byte[] content) throws IOException {

		if (content == null) {
			return;
		}
		writeImageData(out, "FaceData", content);
	}

	/**
	 * Each sample becomes its own FaceSamples element.
	 */
	public void writeFaceLivenessData(OutputStream out, byte[][] content) throws IOException {
        if (content != null) {
            for (int i = 0; i < content.length; i++) {
                writeImageData(out, "FaceSamples", content[i]);
            }
        }
	}

	public void writePalmData(OutputStream out, byte[] content) throws IOException {
		if (content != null) {
			writeImageData(out, "Palm", content);
		}
	}

	public void writeUpdatePalmData(OutputStream out, byte[] content) throws IOException {
		if (content != null) {
			writeImageData(out, "PalmData", content);
		}
	}

	/**
	 * Sample i is recorded under audio.(i+1); for {a, null, b} only audio.1 and audio.3 are
	 * stored.
	 */
	public void writeVoiceData(OutputStream out, byte[][] content) throws IOException {
        if (content != null) {
            for (int i = 0; i < content.length; i++) {
                if (content[i] != null) {
                    String attachment = writeAudioData(out, "Voice", content[i]);
                    if (attachment != null) {
                        this.mediaResults.put("audio." + (i + 1), attachment);
                    }
                }
            }
        }
    }

	public void writeUpdateVoiceData(OutputStream out, byte[][] content) throws IOException {
        if (content != null) {
            for (int i = 0; i < content.length; i++) {
                if (content[i] != null) {
                    writeAudioData(out, "VoiceData", content[i]);
                }
            }
        }
    }

	public void writeVoiceData(OutputStream out, byte[] content) throws IOException {
		if (content != null) {
			writeAudioData(out, "Voice", content);
		}
	}

	public void writeUpdateVoiceData(OutputStream out, byte[] content) throws IOException {
		if (content != null) {
			writeAudioData(out, "VoiceData", content);
		}
	}

	/**
	 * Needs at least two samples: index 0 is sent as text-dependent and index 1 as
	 * text-independent voice, and any further entries are ignored.
	 */
	public void writeVoiceLivenessData(OutputStream out, byte[][] content) throws IOException {
        if ((content != null) && (content.length >= 2)) {
            writeAudioData(out, "textDependentVoice", content[0]);
            writeAudioData(out, "textIndependentVoice", content[1]);
        }
	}

	/**
	 * Element 0 holds the video bytes and is always sent as an attachment. Elements 1 and 2 are
	 * dictionaries with start and duration for two audio segments, used only when at least three
	 * elements are present.
	 */
	public void writeVideoData(OutputStream out, Vector data) throws IOException {

		if (data != null && data.size() > 0) {
			out.write("<idx:Video><idx:Data>".getBytes());
			writeAttachment(out, (byte[]) data.elementAt(0));

			StringBuffer request = new StringBuffer();
			request.append("</idx:Data>");
			request.append("<idx:Video>");
			request.append("true");
			request.append("</idx:Video>");
			request.append("<idx:Rotate>");
			request.append("true");
			request.append("</idx:Rotate>");
			request.append("<idx:Audio>");
			request.append("true");
			request.append("</idx:Audio>");

			if (data.size() > 2) {
				IXDictionary audio1 = (IXDictionary) data.elementAt(1);
				IXDictionary audio2 = (IXDictionary) data.elementAt(2);

				String start1 = Strings.getTimeString(audio1
						.getDouble("start"));
				String duration1 = Strings.getTimeString(audio1
						.getDouble("duration"));

				String start2 = Strings.getTimeString(audio2
						.getDouble("start"));
				String duration2 = Strings.getTimeString(audio2
						.getDouble("duration"));

				request.append("<idx:Audio1Start>");
				request.append(start1);
				request.append("</idx:Audio1Start>");
				request.append("<idx:Audio1Duration>");
				request.append(duration1);
				request.append("</idx:Audio1Duration>");

				request.append("<idx:Audio2Start>");
				request.append(start2);
				request.append("</idx:Audio2Start>");
				request.append("<idx:Audio2Duration>");
				request.append(duration2);
				request.append("</idx:Audio2Duration>");
			}

			request.append("</idx:Video>");

			out.write(request.toString().getBytes());
		}
	}

    /**
     * Flattens the SOAP reply into the Response dictionary, keyed by local element name, and
     * diverts fields inside configured list elements into per-record dictionaries.
     */
    private final class ResponseParser extends DefaultHandler {

        private StringBuffer text = new StringBuffer();
        private Response response;
        private Vector records = new Vector();
        private boolean inRecord = false;

        private ResponseParser() {
        	
            // The anonymous Response is itself the dictionary that endElement fills, so these
            // accessors read the values stored during the parse.
            response = new Response(WebServiceRequest.this) {

                 @Override
                 public final boolean isValid() {
                     if (getCode() == 0) {
                         return true;
                     }
                     return false;
                 }

                 // Reads ReturnCode, falling back to responseCode; a missing or non-numeric code
                 // gives -1, so isValid accepts only a parsed 0.
                 @Override
                 public final int getCode() {

                    String code = getString("ReturnCode");
                    if (code == null) {
                        code = getString("responseCode");
                    }

                     try {
                         return Integer.parseInt(code);

                     } catch (Exception e) {
                    }

                    return -1;
                 }

                 // Prefers Message and falls back to responseMessage, which may also be null.
                 @Override
                 public final String getMessage() {
                     String message = getString("Message");
                     if (message != null) {
                         return message;
                     }
                     return getString("responseMessage");
                 }
            };
        }

        public final Response getResponse() {
            return response;
        }

        /**
         * Linear, case-insensitive scan of xmlListElements against the local name.
         */
        private boolean isXmlListElement(String element){
	        for (int i = 0; i < xmlListElements.length; i++) {
	            if (xmlListElements[i].equalsIgnoreCase(element)) {
	               return true;
	            }
	        }
	        return false;
        }

        @Override
        public final void startElement(String nsuri, String local, String name, Attributes a) throws SAXException {

            // Text before a start tag (the indentation of a pretty-printed reply) is not the
            // element's own.
            text.delete(0, text.length());

        	// A list element starts a new record, and fields that end after this go into it until
        	// the element closes.
        	if(isXmlListElement(local)){
                records.addElement(new IXDictionary());
        		inRecord = true;
        	}
        }

        @Override
        public final void endElement(String nsuri, String local, String name) throws SAXException {

            // While inRecord is set, only the most recent record receives fields.
            IXDictionary dictionary = inRecord ? (IXDictionary) records.lastElement() : response;

            String content = text.toString();
            // Elements with no text of their own, such as containers, store nothing.
            if (!"".equals(content)) {

                Object value;
                // For repeated names, a first value is kept as a String; a different later value
                // turns it into a Vector of both, and after that every value is appended. For a,a
                // the result is "a"; for a,b,a it is [a, b, a].
                if ((value = dictionary.get(local)) != null) {

                    /**
                     * Element exists, either save as a value/values pair
                     * or add value to existing assembly of values.
                     */
                    if (value instanceof Vector) {
                        ((Vector) value).addElement(content);

                    } else if (!value.equals(content)) {
                        Vector values = new Vector();
                        values.addElement(value);
                        values.addElement(content);
                        dictionary.put(local, values);
                    }
                } else {

                    // Only first occurrences are logged.
                    if (IXService.isLoggingEnabled()) {
                        System.out.println("### " + local + " = " + content);
                    }

                    dictionary.put(local, content);
                }
            }

            if(isXmlListElement(local)){
            	inRecord = false;
            }

            // The buffer is reset at every start and end tag, so a parent element only sees text
            // that follows its last child.
            text.delete(0, text.length());
        }

        @Override
        public final void characters(char[] chars, int start, int length) throws SAXException {
            // SAX may split one text node over several calls, so the pieces are appended until the
            // next tag.
            text.append(new String(chars, start, length));
        }

        @Override
        public final void endDocument() throws SAXException {
        	// Records are stored under "items" only when at least one was seen; otherwise no items
        	// key is set.
        	if (records.size() > 0) {
        		response.put("items", records);
        	}
        }
    }
}
