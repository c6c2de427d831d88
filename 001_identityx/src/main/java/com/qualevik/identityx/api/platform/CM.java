/*
 * Creates an RSA key pair and a DER-encoded PKCS#10 certificate request built by hand, then later
 * stores the issued certificate with that private key in a PKCS12 file in app-private storage.
 * Files are named from the server URL's host plus an optional user id and protected by a password
 * built from Device.prefix and device identifiers. Per instance, createRequest must run before
 * install, since install signs the entry with the key pair it keeps. The static keyStore is shared
 * by all instances and holds whichever store install or isInstalled touched last.
 */
package com.qualevik.identityx.api.platform;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

public class CM {
	/**
	 * RSA modulus length in bits used by createRequest.
	 */
	private static int keySize = 2048;

	private Context context;
	private KeyPair keyPair;

	private static KeyStore keyStore = null;
	private static KeyStore trustKeyStore = null; //Trusted Root

	public CM(Object context) {
		this.context = (Context) context;
	}

	public static KeyStore getKeyStore() {
		return keyStore;
	}

	public static KeyStore getTrustKeyStore() {
		return trustKeyStore;
	}

	/**
	 * The host and user id are joined with no separator, so host "host" and user "42" give
	 * "host42". A URL that cannot be parsed falls back to "identityx".
	 */
	private static String getStoreName(String sourceAddress, String userId){
		try {
			URL url = new URL(sourceAddress);
			String host = null;
			if(userId != null)
				host = url.getHost()+userId;
			else
				host = url.getHost();

			return host;
		} 
		catch (Exception ioe) {
		}			

		return "identityx";
	}

	/*
	 * Sets the trusted root to be used for verifying certificate chains
	 */
	public void setTrustedCertificate (byte[] rootCertificate) throws Exception{		
		// Replaces the shared trust store with a fresh one holding only this certificate, keyed by
		// its subject name.
		if(rootCertificate == null)
			throw new  Exception ("Invalid certificate");
		InputStream inputStream = new ByteArrayInputStream(rootCertificate);
		CertificateFactory cf = CertificateFactory.getInstance("");
		X509Certificate caCert = (X509Certificate) cf.generateCertificate(inputStream);
		String subjectName = caCert.getSubjectX500Principal().getName();
		trustKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustKeyStore.load(null);
		trustKeyStore.setCertificateEntry(subjectName, caCert);
	}

	public boolean remove(String userId, String sourceAddress)
	{
		
		if (sourceAddress == null || context == null)
		{
			return false;
		}

		String storeName = getStoreName(sourceAddress, userId);

		// Returns false also when no file of that name exists.
		return context.deleteFile(storeName);
	}

	/**
	 * True only when the file opens with the device password and holds a key under the store name;
	 * it also leaves the loaded store in the shared keyStore.
	 */
	public boolean isInstalled(String userId, String sourceAddress) {
		if (sourceAddress == null)
			return false;
		String storeName = getStoreName(sourceAddress, userId);
		char password[] = getPassword(context);
		try {
			FileInputStream certFile = context.openFileInput(storeName);
			KeyStore keyStore = KeyStore.getInstance("PKCS12"); 
			keyStore.load(certFile, password);
			CM.keyStore = keyStore;
			if (keyStore == null) {
				return false;
			}
			Key key = CM.keyStore.getKey(storeName, password);
			if (key != null)
				return true; 
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
		}	

		return false;
	}

	/**
	 * Any string preference value containing the store name counts as a match; values that are not
	 * strings fail the cast and are skipped.
	 */
	private boolean containsStoreName(String storeName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String, ?> keys = prefs.getAll();

		for(Map.Entry<String, ?> entry : keys.entrySet()){
			String key = entry.getKey();

			if(!key.startsWith("")) {
				continue;
			}
			try {
				String val = (String) entry.getValue();
				if (val != null && val.contains(storeName)) {
					return true;
				}
			} catch (Exception e) {
				// Ignore
			}
		}

		return false;
	}

	//support for multiple certs installed on device
	public boolean install(String userId, String sourceAddress, String cb64) {
		if (sourceAddress == null)
			return false;
		if (cb64 == null || "".equals(cb64))
			return false;
		byte[] certificate = Base64.decode(cb64);
		if (certificate == null)
			return false;
		String storeName = getStoreName(sourceAddress, userId);

		if (containsStoreName(storeName)) {
			return false;
		}
		char[] password = getPassword(context);

		try {
			keyStore = KeyStore.getInstance( "PKCS12" );
			keyStore.load(null);
			InputStream is = new ByteArrayInputStream(certificate);
			CertificateFactory cf = CertificateFactory.getInstance("");
			X509Certificate cert = (X509Certificate)cf.generateCertificate(is);
			X509Certificate[] certificateChain = {cert};
			CM.keyStore.setKeyEntry(storeName, keyPair.getPrivate(), password, certificateChain);

			// The store is written under the store name with the same password isInstalled and
			// hasStore use to open it.
			FileOutputStream output = context.openFileOutput(storeName, Context.MODE_PRIVATE);
			keyStore.store(output, password);

			return true;
		} 
		catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
		}	

		return false;
	}
	
	/*
	 * Checks whether the device is in what is classed as an "invalid" state:
	 * no key store can be opened with the "UID" prefix, but one can be opened
	 * with an empty prefix. In that case the empty prefix is left in place.
	 */
	public static boolean isDeviceLocked(Object context, String serverURL) {
		Device.setContext(context);
		Device.setUniqueIDPrefix("UID");
		if (hasStore(context, serverURL)) {
			return false;
		}

		Device.setUniqueIDPrefix("");
		if (hasStore(context, serverURL)) {
			return true;
		}

		//put back to original state
		Device.setUniqueIDPrefix("UID");
		return false;
	}
	
	/**
	 * Unlike isInstalled, this looks up the store without a user id and only checks that it opens,
	 * not that it holds a key.
	 */
	private static boolean hasStore(Object context, String sourceAddress){
		if (sourceAddress == null || context == null)
			return false;
		Context ctx = (Context) context;
		String storeName = getStoreName(sourceAddress, null);
		
		char password[] = getPassword(ctx);

		try {
			FileInputStream certFile = ctx.openFileInput(storeName);
			KeyStore keyStore = KeyStore.getInstance("PKCS12"); 
			keyStore.load(certFile, password);

			if (keyStore == null) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e(CM.class.getSimpleName(), e.getMessage());
		}

		return false;
	}
	
	/**
	 * The new key pair is kept in keyPair so the later install can pair its private key with the
	 * issued certificate.
	 */
	public byte[] createRequest() throws Exception {
		byte[] request = null;  
		KeyPairGenerator keyGen = null;
		keyGen = KeyPairGenerator.getInstance("RSA");
		SecureRandom random = SecureRandom.getInstance("");
		keyGen.initialize(keySize, random);
		KeyPair keyPair = keyGen.generateKeyPair();

		this.keyPair = keyPair;
			
		request = buildRequest("", "IdentityX", "ExampleOrg", "Exampleville", "", "");

		return request;
	}

	/**
	 * Nested DER pieces are built bottom-up with Tlv and concat. Each subject part becomes a SET
	 * holding a SEQUENCE of an OID and a PrintableString; the five parts are joined and wrapped as
	 * the subject name. The public key's encoding is appended as-is next to the version and an
	 * empty [0] attributes block. The wrapped request info is signed with the algorithm named by
	 * ver, and any signing failure yields an empty array rather than an exception.
	 */
	private byte[] buildRequest(String ver, String cn, String o, String l, String s, String c) {
		// Build the following ASN structure
		// The basics are we have a signature algorithm, 
		// A set of RDNs { CN,O,L,S,C }
		// The public key in X.509 format.
		//within a sequence
		//Sign the sequence with the algorithim
		//return the structure

		/*
			CertificationRequest ::= SEQUENCE {
				certificationRequestInfo CertificationRequestInfo,
				signatureAlgorithm AlgorithmIdentifier{{ SignatureAlgorithms }},
				signature          BIT STRING
			}

			CertificationRequestInfo ::= SEQUENCE {
			   version       INTEGER { v1(0) } (v1,...),
			   subject       Name,
			   subjectPKInfo SubjectPublicKeyInfo{{ PKInfoAlgorithms }},
			   attributes    [0] Attributes{{ CRIAttributes }}
			}

			Name ::= CHOICE {
			   rdnSequence  RDNSequence
			}

			RDNSequence ::= SEQUENCE OF RelativeDistinguishedName

			RelativeDistinguishedName ::=  SET OF AttributeValueAssertion

			AttributeValueAssertion ::= SEQUENCE {
			   attributeType   AttributeType,
			   attributeValue  AttributeValue
			}

			AttributeType ::= OBJECT IDENTIFIER

			AttributeValue ::= DirectoryString
			 */

		byte[] Version = new byte[]{};
		byte[] cnRdn = new byte[]{};
		byte[] lRdn = new byte[]{};
		byte[] sRdn = new byte[]{};
		byte[] cRdn = new byte[]{};
		byte[] oRdn = new byte[]{};

		byte[] pubKey = keyPair.getPublic().getEncoded();
		byte[] attributes = new byte[]{};
		byte[] requestInfo;
		byte[] signature;

		// Version Integer
		Version = Tlv(0x2, Version); // Version Integer

		// Encode Name
		cnRdn = encodeRdn(cnRdn, cn);
		oRdn = encodeRdn(oRdn, o);		
		lRdn = encodeRdn(lRdn, l);
		sRdn = encodeRdn(sRdn, s);
		cRdn = encodeRdn(cRdn, c);

		cnRdn = concat(cnRdn, oRdn);
		cnRdn = concat(cnRdn, lRdn);
		cnRdn = concat(cnRdn, sRdn);
		cnRdn = concat(cnRdn, cRdn);

		cnRdn = Tlv(0x30, cnRdn);

		//
		// Make requestInfo
		//
		byte[] requestInfoBuf;
		requestInfoBuf = concat(Version, cnRdn); //version + name
		requestInfoBuf = concat(requestInfoBuf, pubKey); // version, name, pubkey
		// Tag 0xA0 is the context-specific [0] that marks the attributes field.
		requestInfoBuf = concat(requestInfoBuf, Tlv(0xA0, attributes));
		requestInfo = Tlv(0x30, requestInfoBuf);

		//
		// make algorithm identifier.
		//
		byte[] attrBuf;
		byte[] attOid;	

		attOid = new byte[]{};
		if("" == ver)
			attOid = new byte[]{};

		attrBuf = appendOid(new byte[0], attOid);
		attrBuf = concat(attrBuf, new byte[]{});
		attrBuf = Tlv(0x30, attrBuf);

		//
		// Sign the request
		//
		Signature sig;
		try {
			sig = Signature.getInstance(ver);
			sig.initSign(keyPair.getPrivate());
			sig.update(requestInfo);
			signature = sig.sign();

			//Prefix the signature (encoding it as a bitstring)
			byte[] sigWithZeroByte = new byte[]{};

			// The prefix array goes ahead of the raw signature before it is wrapped as a BIT
			// STRING, tag 0x03.
			signature = concat(sigWithZeroByte, signature);
			signature = Tlv(0x03, signature);
			
			requestInfoBuf = concat(requestInfo, attrBuf);
			requestInfoBuf = concat(requestInfoBuf, signature);
			requestInfoBuf = Tlv(0x30, requestInfoBuf);

		} catch (Exception e) {
			return new byte[0];
		}

		return requestInfoBuf;
	}

	/**
	 * The OID argument is wrapped with tag 0x06 and the name as tag 0x13, and both are enclosed
	 * first in a SEQUENCE (0x30) and then in a SET (0x31).
	 */
	private static byte[] encodeRdn(byte[] OID, String cn) 
	{
		byte[] result = new byte[]{};

		// RDN sequence 
		result = appendOid(result,  OID);		
		byte[] name = Tlv(0x13, cn.getBytes());
			
		result = concat(result, name);
		result = Tlv(0x30, result);
		
		result = Tlv(0x31, result);

		return result;
	}
	
	private static byte[] concat(byte[] A, byte[] B) {
		byte[] C= new byte[A.length+B.length];
		System.arraycopy(A, 0, C, 0, A.length);
		System.arraycopy(B, 0, C, A.length, B.length);

		return C;
	}
	
	private static byte[] appendOid(byte[] existingBuf, byte[] oid) {
		return concat(existingBuf, Tlv(0x6, oid));
	}
	
	/**
	 * Lengths under 128 take one byte; lengths under 256 take 0x81 plus one byte, so 200 gives
	 * 0x81 0xC8 and a 203-byte result; longer ones take 0x82 plus two bytes, so 300 gives 0x82
	 * 0x01 0x2C.
	 */
	private static byte[] Tlv(int tag, byte[] data) {
		int pos=0;

		byte[] bytes = new byte[3];
		if(data.length < 128) {  
			bytes[pos++] = (byte) data.length;
		} else if(data.length < 256) { 
			bytes[pos++] = (byte) 0x81;
			bytes[pos++] = (byte) data.length;
		} else {
			bytes[pos++] = (byte) 0x82;
			bytes[pos++] = (byte) (data.length>>8);
			bytes[pos++] = (byte) (data.length&0xff);
		}

		byte[] total = new byte[pos+1+data.length];
		total[0] = (byte)tag;
		System.arraycopy(bytes, 0, total, 1, pos);
		System.arraycopy(data, 0, total, pos+1, data.length);

		return total;		
	}

	/**
	 * Without a context the password is Device.prefix alone, or null when that is unset. With a
	 * context it is Device.prefix followed by the telephony device id and the Android ID, skipping
	 * either when null. A store saved under one Device.prefix therefore opens only while the same
	 * prefix is in effect.
	 */
	private static char [] getPassword(Context ctx) {
		String password =  null;

		if (ctx == null) {
			if (Device.prefix != null) {
				password = Device.prefix;
				return password.toCharArray();
			}
			return null;
		}

		password = Device.prefix;

		String imei = "";
		String androidId = "";

		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			imei = tm.getDeviceId();
		}
		
		ContentResolver cr = ctx.getContentResolver();
		androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);

		if (imei != null) {
			password += imei;
		}
		if (androidId != null) {
			password += androidId;
		}
		
		return password.toCharArray();
	}
}
