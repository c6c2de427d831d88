/*
 * Provides helpers that open a packaged asset as a stream and read any input stream fully into a
 * byte array.
 */
package com.qualevik.identityx.sdk.internal.common;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Help class for handling IO related operations. 
 */
public class IO {

	
	/**
	 * Get a stream from an asset 
	 */
	public static InputStream getAssetInputStream(Context context, String asset) throws IOException {
		AssetManager assetManager = context.getAssets();
		return assetManager.open(asset);
	}

	
	/**
	 * Read data from an input stream 
	 */
	public static byte[] read(InputStream is) throws IOException {
		// A null stream yields null rather than an empty array.
		BufferedInputStream bis = null;
		byte[] data = null;
		if (is != null) {
			try {
				bis = new BufferedInputStream(is);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int read;

				// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
				while ((read = bis.read(b)) >= 0) {
					buffer.write(b, 0, read);
				}
				data = buffer.toByteArray();
			} finally {
				// Closing the buffered wrapper also closes the caller's stream, even when reading
				// throws.
				if (bis != null)
					bis.close();
			}
		}
		return data;
	}
}
