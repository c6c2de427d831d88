package com.qualevik.identityx.api.util;

import java.io.DataInputStream;
import java.io.IOException;

public class Streams {

	public static byte[] read(DataInputStream dis) throws IOException {
		return read(dis, -1);
	}

	public static byte[] read(DataInputStream dis, int length) throws IOException {
		final int GROW_LENGTH = 32*1024;
		// A length of -1 means read until end of stream. Any other length reads exactly that many
		// bytes.
		if (length == -1) {
			int offset = 0;
			int count = 0;
			byte[] buffer = new byte[GROW_LENGTH];
			while (true) {
				// Make sure there is enough buffer space
				if (buffer.length < offset+GROW_LENGTH) {
					byte[] temp = new byte[offset+GROW_LENGTH];
					System.arraycopy(buffer, 0, temp, 0, buffer.length);
					buffer = temp;
				}
				// Read more from the stream
				count = dis.read(buffer, offset, GROW_LENGTH);
				// A read may return fewer bytes than asked for, so the loop ends only at -1.
				if (count == -1) {
					// Stream end reached
					break;
				} else {
					// Add read count to offset
					offset += count;
				}
			}
			// Trim size
			if (offset < buffer.length) {
				byte[] temp = new byte[offset];
				System.arraycopy(buffer, 0, temp, 0, temp.length);
				buffer = temp;
			}
			return buffer;
		} else {
			byte[] buffer = new byte[length];
			// Throws EOFException if the stream ends before length bytes arrive.
			dis.readFully(buffer);
			return buffer;
		}
	}

}
