package com.qualevik.identityx.sdk.internal.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import com.qualevik.identityx.api.platform.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Provides a layer of abstraction for accessing secure keys. Facilitates supports for 
 * storing keys on: -
 * 
 * AndroidKeyStore 
 * Storage files, encrypted through {@code Cryptography}
 *
 * The same code is used for both storage types (in most places) and can be switched using a flag.
 */
public class SecureKeys {

	//Indicate whether to use external storage or internal storage.
	private boolean useExternalStorage = false;
	
    //Context of use 
    private Context context;

	//Alias of keypair to be stored
	private String alias;
	
	//Keypair to be generated or loaded 
	private KeyPair keyPair;

	/**
	 * Construct the object. The key pair stored under the alias is loaded; if it is not found 
	 * a new key pair is generated, stored and used.
	 * 
	 * @param context - Context of use to facilitate access to files
	 * @param alias - Alias used to identify the stored key pair
	 * @throws Exception - Exception 
	 */
	public SecureKeys(Context context, String alias) throws Exception {
		this.context = context;
		this.alias = alias;
		// An existing pair is loaded first so the device keeps its key. Any load failure gives
		// null, and a new pair is then generated and written over the stored files.
		keyPair = loadKeyPair();
		if (keyPair == null){
			keyPair = generateKeyPair();
			storeKeyPair(keyPair);
		}
	}

	
	/**
	 * Indicate whether key pairs are kept in {@code AndroidKeyStore}
	 */
	private boolean useKeyStore() {
		// Always false, so every path below uses the encrypted files named alias plus ".public"
		// and ".private".
		return false;
	}
	
	
	/**
	 * Generate a keypair. Uses {@code AndroidKeyStore} if enabled, otherwise 
	 * generates the key pair in memory. 
	 * @return - Generated key pair
	 * @throws Exception 
	 */
	@SuppressLint("NewApi")
	private KeyPair generateKeyPair() throws Exception {
		if(useKeyStore()) {
			Calendar start = Calendar.getInstance();
			Date startDate = start.getTime();
			start.add(Calendar.YEAR, 25);
			Date endDate = start.getTime();
			String subject = String.format("CN=%s, OU=%s", alias, context.getPackageName());
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
			KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(
					context.getApplicationContext())
						.setAlias(alias)
						.setStartDate(startDate)
						.setEndDate(endDate)
						.setSerialNumber(BigInteger.valueOf(1))
						.setSubject(new X500Principal(subject))
						.build();
			generator.initialize(spec);
			return generator.generateKeyPair();
		} else {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(getKeyAlgorithm());
			// The key size is 2048 bits. loadKeyPair rebuilds keys with a fixed "RSA" factory, so
			// the algorithm here and there must match or stored keys will not parse.
			keyGen.initialize(2048);
			return keyGen.generateKeyPair();
		}
	}

	/**
	 * Get the alias of the key pair
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Get the key pair
	 */
	public KeyPair getKeyPair(){
		return keyPair;		
	}

	/**
	 * Get encoded public key from keypair
	 */
	public byte[] getEncodedPublicKey(){
		return keyPair.getPublic().getEncoded();
	}

	/**
	 * Get encoded public key as base 64 string
	 */
	public String getEncodedPublicKeyAsBase64(){
		// NO_WRAP gives one line of Base64 with no line breaks.
		return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/**
	 * Get the signature algorithm being used 
	 */
	public String getSignatureAlgorithm(){
		return "SHA256withRSA";
	}

	/**
	 * Get the key algorithm being used 
	 */
	public String getKeyAlgorithm(){
		return "RSA";
	}

	/**
	 * Get the signature of the specified data as a base 64 string
	 * @param data - Data to be signed
	 * @return - Signed data as a base64 string
	 * @throws Exception 
	 */
	public String signatureAsBase64(byte[] data) throws Exception{
		return Base64.encodeToString(signature(data), Base64.NO_WRAP);
	}

	/**
	 * Get the signature of the specified data 
	 * @param data - Data to be signed
	 * @return - Signed data
	 * @throws Exception 
	 */
	public byte[] signature(byte[] data) throws Exception{
		Signature signature = Signature.getInstance(getSignatureAlgorithm());
		signature.initSign(keyPair.getPrivate(), new SecureRandom());
		signature.update(data);
		return signature.sign();
	}
	
	/**
	 * Verify the signature of the specified data. 
	 * @param data - Data to be verified
	 * @param sig - Signature to be verified
	 * @return - True if signature is valid false otherwise
	 * @throws Exception 
	 */
	public boolean verify(byte[] data, byte[] sig) throws Exception{
		Signature signature = Signature.getInstance(getSignatureAlgorithm());
		signature.initVerify(keyPair.getPublic());
		signature.update(data);
		return signature.verify(sig);
	}

	/**
	 * Remove the existing keys
	 */
	public boolean removeKeys(){
		if(useKeyStore()) {
			try{
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				keyStore.deleteEntry(alias);
				return true;
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
			return false;
		} else {
			// The private file is deleted first. If that fails, the public file is kept and false
			// returned, so a second call on already removed keys also reports false.
			if (!context.deleteFile(alias + ".private"))
				return false;
			if (!context.deleteFile(alias + ".public"))
				return false;
			return true;
		}
	}

	
	/**
	 * The file name is alias + "." + name, so alias "device" gives "device.public". removeKeys
	 * deletes these names from internal storage only.
	 */
	protected FileOutputStream getOutputStream(String name) throws Exception {
		if (useExternalStorage)
			return new FileOutputStream(new File(Files.getExternalStorageDirectory() + "/" + alias + "." + name));
		else
			return context.openFileOutput(alias + "." + name, Context.MODE_PRIVATE);
	}

	
	protected FileInputStream getInputStream(String name) throws Exception {
		if (useExternalStorage)
			return new FileInputStream(new File(Files.getExternalStorageDirectory() + "/" + alias + "." + name));
		else
			return context.openFileInput(alias + "." + name);
	}

	
	/**
	 * Store the keypair securely 
	 * @param keyPair - Keypair to be stored
	 * @throws Exception 
	 */
	private void storeKeyPair(KeyPair keyPair) throws Exception{
		if(!useKeyStore()) {
			PrivateKey privateKey = keyPair.getPrivate();
			PublicKey publicKey = keyPair.getPublic();
			// The public key is kept as X.509 and the private key as PKCS#8, the same specs
			// loadKeyPair decodes with.
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
			FileOutputStream fos = getOutputStream("public");
			Cryptography.encrypt(x509KeySpec.getEncoded(), fos);
			PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
			fos = getOutputStream("private");
			Cryptography.encrypt(pkcs8KeySpec.getEncoded(), fos);
		}
		
		//else pair has already been "stored" in key store. Nothing further required
	}
	
	/**
	 * Load an existing keypair based on the alias used when the key was originally stored 
	 * @return - Key pair
	 */
	private KeyPair loadKeyPair() {
		KeyPair keyPair = null;
		try{
			if(useKeyStore()) {
				KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
				keystore.load(null);
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keystore.getEntry(alias, null);
				if (privateKeyEntry != null) {
					PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
					PrivateKey privateKey = privateKeyEntry.getPrivateKey();
					keyPair = new KeyPair(publicKey, privateKey);
				}
			} else {
				// Load an get the public key 
				byte[] encodedPublicKey = Cryptography.decrypt(getInputStream("public"));

				// Load an get the private key 
				byte[] encodedPrivateKey = Cryptography.decrypt( getInputStream("private"));

				KeyFactory factory = KeyFactory.getInstance("RSA");
				PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(encodedPublicKey));
				PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(encodedPrivateKey));
				keyPair = new KeyPair(publicKey, privateKey);
			}

		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
		}
		return keyPair;
	}
	
	public static boolean test(Context context) {
		return false;
	}	

}
