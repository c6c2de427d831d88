/*
 * Tracks a batch of chunk uploads for one transaction and reports which ones succeeded. After
 * start clears state, addChunk creates each request through the transaction, marks it pending and
 * queues it with the RequestManager singleton. The success and failure callbacks record the
 * outcome under a shared lock and wake waitForData. waitForData returns only after stop has been
 * called and nothing is still pending.
 */
package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.script.IXFactor;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChunkRequestManager implements RequestListener {

	/**
	 * Statuses are compared with ==, so only these shared instances may be stored. getStatus also
	 * maps a missing entry to FAILED.
	 */
	private static Integer PENDING = new Integer(0);
	private static Integer SUCCEEDED = new Integer(1);
	private static Integer FAILED = new Integer(2);	
	
	private IXTransaction transaction;
	private ChunkRequestListener listener;
	/**
	 * Maps each chunk id string to its status. requestIds keeps the same ids in the order they
	 * were added, and that order fixes the order of the reported list.
	 */
	private Hashtable requests = new Hashtable();
	private Vector requestIds = new Vector();
	private boolean stopped = true;
	
	private final Object lock = new Object();
	
	public ChunkRequestManager(
			IXTransaction transaction, 
			ChunkRequestListener listener) {
		
		this.transaction = transaction;
		this.listener = listener;
	}
	
	public void start() {
		stopped = false;
		requests.clear();
		requestIds.removeAllElements();
	}
	
	public void stop() {
		stopped = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	public void addChunk(IXFactor factor, DataInputStream stream) {
		
		if ((transaction == null) || (listener == null) || (factor == null) || (stopped)) {
			return;
		}
		
		RequestManager manager = RequestManager.getInstance();
		if (manager == null) {
			return;
		}
		
		Request request = null;
		// Ids count up from 0 after start clears the table. For example, the third chunk added
		// gets id 2.
		int id = requests.size();
		
		request = transaction.createChunkRequest(factor, stream, id, this);						
		if (request == null) {
			return;
		}			
		
		request.setId(id);
		String idString = String.valueOf(id);
		
		// The chunk is marked pending before it is handed to the manager. A completion the manager
		// reports therefore lands after this put and is not overwritten by it.
		requests.put(idString, PENDING);	
		requestIds.addElement(idString);
		
		manager.addRequest(request, this);
	}

	public void waitForData() throws InterruptedException {
		
		// If no chunk was added, this returns at once and the listener is not called.
		if (requests.size() > 0) {
			
			synchronized (lock) {
				
				// Done only once stopped and no request is still pending
				while (true) {
					
					boolean completed = false;
					
					if (stopped) {
						completed = true;
						Enumeration e = requests.keys();
						while (e.hasMoreElements()) {
							String id = (String) e.nextElement();
							if (getStatus(id) == PENDING) {
								completed = false;
								break;
							}
						}
					}
					
					if (completed) {
						break;
					}
					
					lock.wait();
				}
			}

			Hashtable responseData = new Hashtable();		
			// Joins the ids of succeeded chunks with commas, in add order. For example, chunks 0
			// to 2 with chunk 1 failing give "0,2". If none succeeded, the key is left out of the
			// table.
			String ids = getSucceededIds();			
			if (ids != null) {
				responseData.put("data_block_identifier_sequence", ids);
			}
			listener.chunkRequestsCompleted(responseData);
		}
	}
	
	private void setStatus(int id, Integer status) {
		
		try {
			requests.put(String.valueOf(id), status);
		} catch (Exception e) {}		
	}
	
	private Integer getStatus(String id) {
		
		Integer status = (Integer) requests.get(id);
		if (status != null) {
			return status;
		}
		return FAILED;
	}
	
	private String getSucceededIds() {
		
		String ids = null;
		
		for (int i=0; i<requestIds.size(); i++) {
			
			String id = (String) requestIds.elementAt(i);
			if (getStatus(id) == SUCCEEDED) {
				if (ids == null) {
					ids = id;
				} else {
					ids += ("," + id);
				}
			}
		}
		
		return ids;
	}
	
	/**
	 * RequestListener
	 */
	@Override
	public void requestSucceeded(Response response) {
		
		synchronized (lock) {
			setStatus(response.getRequestId(), SUCCEEDED);
			lock.notifyAll();
		}
	}
	
	@Override
	public void requestFailed(Response response) {
		
		synchronized (lock) {
			setStatus(response.getRequestId(), FAILED);
			lock.notifyAll();
		}
	}
	
	@Override
	public void requestCancelled() {}
	
	@Override
	public void requestStatus(String status) {}
	
	@Override
	public void requestSent() {}
}
