package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends the given stream as the request body; the response carries no data and always counts as
 * valid.
 */
public class PostRequest extends Request {
	
	private InputStream is;
	
	public PostRequest(String url, InputStream is) {	
		super(url);
		this.method = "PUT";
		this.is = is;
	}
		
	@Override
	public void write(OutputStream os) throws IOException {
		
		byte[] buffer = new byte[1024];
        int bytes = 0;

        try {
            // Copies until read returns -1; a zero-byte read writes nothing and loops again.
            while ((bytes = is.read(buffer)) >= 0) {
            	os.write(buffer, 0, bytes);
            }
        } catch (Exception e) {
        	// Errors are logged and thrown on, so a body cut short fails the request; the stream
        	// is closed either way.
        	Log.error(e.getMessage());
        	throw e;
        } finally {
            is.close();
        }
	}
	
	@Override
	public Response read(InputStream is, long length) throws IOException {
		
		return new Response(this) {			
			@Override
			public final boolean isValid() {
				return true;
			}
		};		
	}
}
