package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.platform.Connection;
import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.api.util.StopWatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Manage multiple HTTP transactions.
 */
public class RequestManager {

	private Vector	requests = null;

	private String tag;
	private String session = null;

	/**
	 * Singleton constructor to initialize member variables. This prevents the compiler from
	 * synthesizing a public default constructor.
	 */
	private RequestManager() {
		requests = new Vector();

		this.tag = Device.isWifiAvailable() ? "Request-WiFi" : "Request";
	}

	/**
	 * Singleton instantiation.
	 */
	public static RequestManager getInstance() {
		/*
		 * Use a static inner class to avoid the cost of synchronization expense.
		 *
		 * This holder class will not get loaded and instantiated
		 * until some other class references this class (RequestManager) (and the inner class is not referenced elsewhere).
		 */
		return InstanceHolder.instance;
	}

	static final class InstanceHolder {
		public static final RequestManager instance = new RequestManager();
	}

	public String getSession() {
		if (session == null) {
			session = Device.createUUID();
		}
		return session;
	}

	public void closeSession()  {
		this.session = null;
	}

	public static String getIPAddress ()
	{
		return Device.getIPAddress();
	}

	public Thread addRequest(Request request, RequestListener listener) {
		if (request == null) {
			return null;
		}

        boolean networkAvailable = true;

		if (!Device.isNetworkAvailable()) {
			Response response;

			if (listener != null) {
				response = new Response(request);
				response.setCode(-1);
				response.setMessage("No network");

				listener.requestFailed(response);
			}

			networkAvailable = false;
		}

		if (!networkAvailable) {
			return null;
		}

		RequestThread thread = null;

		try {
			thread = new RequestThread(request, listener);

			requests.addElement(thread);

			// start thread
			thread.start();
		}
		catch (Exception e) {
			Log.exception(e, false);
		}
		return thread;
	}

	public void cancel() {
		Enumeration enumeration;
		RequestThread thread;

		// Request threads remove themselves from the vector as they end, so it is held while walked.
		synchronized (requests) {
			enumeration = requests.elements();

			while (enumeration.hasMoreElements()) {
				if ((thread = (RequestThread) enumeration.nextElement()) != null) {
					thread.cancel();
				}
			}
			requests.removeAllElements();
		}
	}

	public static boolean isCancelled(Thread thread) {
		if (thread == null) {
			return false;
		}
		return ((RequestThread) thread).isCancelled();
	}

	final class RequestThread extends Thread {
		private RequestListener 	listener;
		private Request 			request;

		private Response			failedResponse = null;

		private boolean				done = false;
		private boolean				cancelled = false;

		private Connection 			connection = null;
		private OutputStream 		outputStream = null;
		private InputStream 		inputStream = null;

		private int 				maxRetries;

		/*
		 * Create a new HTTP Request object with default number of retries.
		 */
		public RequestThread(Request request, RequestListener listener) {
			this(request, 2, listener);
		}

		/*
		 * Create a new HTTP Request object.
		 */
		private RequestThread(Request request, int retries, RequestListener listener) {
			this.request = request;
			this.maxRetries = retries;
			// A request without a listener (addRequest allows one) gets the adapter, which passes
			// nothing on.
			this.listener = new RequestAdapter(listener);
		}

		public final boolean isCancelled() {
			return cancelled;
		}

		private Response sendRequest(Request request) throws IOException {
			Response response = null;

			StopWatch watch = new StopWatch();
			String description = request.toString();

			try {
				watch.start();

				connection = new Connection(request.getUrl(), request.getMethod(), request.getProperties(), IXService.isCloseHttpConnectionAfterRequest());

				if (connection != null && !cancelled) {
					// only non-GET requests have a body to write
					if (!"GET".equals(request.getMethod())) {
						outputStream = connection.getOutputStream();

						if (outputStream != null && !cancelled) {
							watch.stop(tag, "Connect", description);

							watch.start();

							request.write(outputStream);

							if (IXService.isLoggingEnabled()) {
								ByteArrayOutputStream output = new ByteArrayOutputStream();

								request.write(output);

								System.out.println(output.toString());
							}
						}
					}

					listener.requestSent();

					if (connection.isValidResponse()) {
						watch.stop(tag, "Send", description);

						watch.start();

						inputStream = connection.getInputStream();

						if (inputStream != null) {
							response = request.read(inputStream, connection.getContentLength());
						}
					} else {
						response = new Response(request);

						response.setCode(connection.getResponseCode());
						response.setMessage(connection.getResponseMessage());
					}
				}
			}
			catch (Error e) {
				response = null;
				failedResponse = new Response(request);
				failedResponse.setMessage(e.getMessage());
				Log.error(e.getMessage());
			}
			catch (Exception e) {
				response = null;
				failedResponse = new Response(request);
				failedResponse.setMessage(e.getMessage());
				Log.exception(e, false);
			}
			finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				}
				catch (IOException e) {
					// Closing the body can fail after a network error; the reply and the connection
					// are still closed below.
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (connection != null) {
					connection.close();
				}

				watch.stop(tag, "Read", description);
			}
			return response;
		}

		public final void cancel() {
			done = true;
			cancelled = true;

			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
			catch (Exception e) {
				// ignore
			}
			listener.requestCancelled();
		}

		@Override
		public final void run() {
			Response response = null;
			int retries = 0;

			try {

				while (!done && !cancelled) {
					// Send the request over HTTP.
					response = sendRequest(request);

					if (response != null) {
						done = true;

						if (!cancelled) {
							if (response.isValid()) {
								listener.requestSucceeded(response);
							} else {
								int code = response.getCode();

								if (code == -1) {
									Log.error(response.toString());
								}
								listener.requestFailed(response);
							}
						}
					} else {
						// don't retry if cancel has been called
						if(!cancelled) {
							done = retries++ >= maxRetries;

							if (done) {
								if (failedResponse == null) {
									failedResponse = new Response(request);
								}
								listener.requestFailed(failedResponse);
							} else {
								// Try again in 5 seconds
								listener.requestStatus("Connecting... Retry " + retries + "" + maxRetries);

								synchronized (this) {
									wait(5000);
								}
							}
						}
					}
				}
			}
			catch (Exception e) {
				Log.exception(e, false);
			}

			// No longer busy
			requests.removeElement(this);
		}
	}
}
