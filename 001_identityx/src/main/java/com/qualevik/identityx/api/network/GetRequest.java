/*
 * Sends no body and returns the whole reply as bytes under the "data" key, in a response that
 * always reports itself valid.
 */
package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.util.Streams;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetRequest extends Request {

	public GetRequest(String url) {	
		super(url);
		this.method = "GET";		
	}
		
	@Override
	public void write(OutputStream os) throws IOException {
		//do nothing for a get request
	}
	
	/**
	 * The length is not used when reading.
	 */
	@Override
	public Response read(InputStream is, long length) throws IOException {
		
		Response response = new Response(this) {			
			@Override
			public final boolean isValid() {
				return true;
			}
		};
		DataInputStream dis = new DataInputStream(is);
		// Reads until the stream ends; the length argument is ignored.
		byte[] content = Streams.read(dis);
		response.put("data", content);
		return response;
	}
}
