/*
 * Callback that receives the collected results once all chunk requests have finished.
 */
package com.qualevik.identityx.api.network;

import java.util.Hashtable;

public interface ChunkRequestListener {

	public void chunkRequestsCompleted(Hashtable responseData);
}
