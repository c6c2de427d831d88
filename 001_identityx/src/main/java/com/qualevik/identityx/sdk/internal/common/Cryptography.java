package com.qualevik.identityx.sdk.internal.common;

import android.content.Context;
import android.util.Log;

import com.qualevik.identityx.api.platform.Device;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A helper class for cryptography methods. */
public class Cryptography {
	
	/**
	 * Derive the AES key as the SHA-256 digest of the device DLUID
	 * @return returns the key bytes
	 * @throws Exception 
	 */
	private static byte[] deriveKey() throws Exception {
		String DLUID =new String(Device.getDLUID());		
		
		byte[] seedValue = DLUID.getBytes("UTF-8");
		MessageDigest md = MessageDigest.getInstance("SHA-256");		
		return md.digest(seedValue);
	}
	
	public static String getHexString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < data.length; i++) {
			sb.append(String.format("%02x", 0xFF & data[i]));
		}
		return sb.toString();
	}
	
	public static byte[] md5(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
		    md.update(data);
		    return md.digest();
		} catch (Exception e) {
			Log.e(Cryptography.class.getSimpleName(), e.getMessage());
		}
		return null;
	}
	
	/**
	 * Generate MD5 Hash for a given File
	 * @param file
	 * @return returns the digest, or null on failure
	 * @throws IOException 
	 */
	public static byte[] md5(File file) throws IOException {
		
		byte[] digest = null;
		byte[] buffer = new byte[1024];
		BufferedInputStream in = null;
		
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			MessageDigest md = MessageDigest.getInstance("MD5");
			int count = 0;
			do {
				count = in.read(buffer);				
				if (count > 0) {
					md.update(buffer, 0, count);
				}
			} while (count != -1);
			digest = md.digest();
		} catch (Exception e) {
			Log.e(Cryptography.class.getSimpleName(), e.getMessage());
		} finally {
			if (in != null) { in.close(); }
		}
		
		return digest;
	}
	
	/**
	 * Encrypt data and write to OutputStream.
	 * @param data
	 * @param os
	 * @return
	 * @throws Exception 
	 */
	public static byte[] encrypt(byte[] data, OutputStream os) throws Exception {
		
		byte[] digest = null;
		
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(deriveKey() , "AES");
			
			//Generate 16-byte Initialisation vector (IV)
			byte[] iv = new SecureRandom().generateSeed(16);		
			
			//Encrypt
			Cipher cipher;
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");			
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(data), cipher);

			//Create digester
			MessageDigest digester = MessageDigest.getInstance("MD5");
			DigestOutputStream digestOutputStream = new DigestOutputStream(os, digester);
			
			//Write the IV, followed by the enrypted data
			digestOutputStream.write(iv, 0, iv.length);
			copyStream(cis, digestOutputStream);
			digest = digestOutputStream.getMessageDigest().digest();
		} catch (Exception e) {
			Log.e(Cryptography.class.getSimpleName(), e.getMessage());
		} finally {
			if (os != null) { os.close(); }
		}
		
		return digest;
	}
	
	private static void copyStream(CipherInputStream cis, OutputStream os) throws Exception {
		byte[] buffer = new byte[1024];
		int count;
		while ((count = cis.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
		os.flush();
	}
	
	/**
	 * Read an encrypted stream and decrypt.
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static byte[] decrypt(InputStream is) throws IOException {

		byte[] data = null;
		ByteArrayOutputStream baos = null;
		
		try {		
			baos = new ByteArrayOutputStream();			
	
			//Initialisation vector (IV)
			byte[] iv = new byte[16];
			if (is.read(iv, 0 , iv.length) != iv.length) { throw new Exception("No IV"); }
			
			//Key
			SecretKeySpec secretKeySpec = new SecretKeySpec(deriveKey() , "AES");
	
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			
			//Create decipher
			CipherInputStream cis = new CipherInputStream(is, cipher);
			
			//Create digester
			MessageDigest digester = MessageDigest.getInstance("MD5");
			DigestOutputStream digestOutputStream = new DigestOutputStream(baos, digester);			
			
			//Write the deciphered data
			copyStream(cis, digestOutputStream);
			
			//Digest
			digester.digest();
			data = baos.toByteArray();		
		} catch (Exception e) {
			Log.e(Cryptography.class.getSimpleName(), e.getMessage());
		} finally {
			if (is != null) { is.close(); }
			if (baos != null) { baos.close(); }
		}
		
		return data;
	}

	public static byte[] encrypt(String data) throws Exception {
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		encrypt(data.getBytes(), os);
		return os.toByteArray();
	}
 
	/** Returns null when the data cannot be decrypted. */
	public static String decrypt(byte[] data) throws IOException {
		
		byte[] decrypted = decrypt(new ByteArrayInputStream(data));
		return decrypted == null ? null : new String(decrypted);
	}
	
	public static void test(Context context) {
	}
	
	public static void test2() {
		
		try {
			byte[] encrypted = encrypt("Alex");
			Log.d(Cryptography.class.getSimpleName(), " Decrypt: " + decrypt(encrypted));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
