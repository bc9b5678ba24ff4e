package unnamed;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.pki.CertificateException;

import wit.mobileatm.core.TMB;

public final class HttpWorker extends Thread {

	// The HttpWorker's job is very simple:
	// - Get the first item in pendingRequests
	// - Process it
	// - Hand it back to the request

	private String userAgent = null;
	private String host = null;
	public String sessionId = null;
	private int transactionCounter = 0;
	public Vector pendingRequests = new Vector();
	public Vector completedRequests = new Vector();


	private HttpConnection connection;
	private InputStream input;
	private OutputStream output;
	public static HttpWorker instance;

	private HttpWorker() {

		this.completedRequests.addElement(new Request(this, null));
		this.connection = null;
		this.input = null;
		this.output = null;

		// Load settings right on startup; the connection needs the server address
		Settings.loadBaseUrl();
	}

	public static final HttpWorker getInstance() {
		if (instance == null) {
			instance = new HttpWorker();
		}
		return instance;
	}

	/**
	 * This function will grab incoming requests and execute them one by one.
	 */
	public final void run() {

		// As long as this VM is still allowed to have a thread running
		// (which is as long as instance is set to this thread
		// we try to catch new requests as they come in
		while (HttpWorker.instance == this) {

			// Claim a pending request
			Request pending = null;

			try {
				synchronized (this.pendingRequests) {
					if (this.pendingRequests.size() < 1) {
						try {
							this.pendingRequests.wait(5000);
						} catch (Throwable e) {
						}
					} else {
						pending = (Request) this.pendingRequests.elementAt(0);
						this.pendingRequests.removeElementAt(0);
						pending.id = this.transactionCounter++;
					}
				}

				if (pending != null && pending.path != null) {

					// Set up some HTTP/HTTPS stuff and get a connection going
					boolean doMask = true;
					String fullAddress = null;

					Request req = pending;

					this.connection = null;
					this.input = null;
					this.output = null;

					// Resource requests and public-info
					// requests are not encrypted but require a different URL
					if (!req.path.startsWith("/pub") && !req.path.startsWith("/res")) {
						fullAddress = ("http:/" + Settings.baseUrl + "/midp");
					} else {
						fullAddress = ("http:/" + Settings.baseUrl + req.path);
						doMask = false;
					}

					req.body.setLength(0);
					if (req.params != null) {
						Enumeration iter = req.params.keys();
						while (iter.hasMoreElements()) {
							String key = (String) iter.nextElement();
							String val = (String) req.params.get(key);
							req.body.append(key + "=" + val);
							req.body.append("&");
						}
					}

					// Append the ID to the form body
					req.body.append("TID=" + req.id);

					// Append the session ID to the form body
					if (this.sessionId != null) {
						req.body.append("&SID=" + this.sessionId);
					}

					// Get the bytes
					byte[] bytes = null;
					try {
						bytes = req.body.toString().getBytes("ISO-8859-1");
					} catch (Exception e) {
							bytes = req.body.toString().getBytes();
					}

					// Mask the bytes going out
					if (doMask) {
						mask(bytes, bytes.length);
					}

					// Try to do the request at least once. More times if the original
					// request was going out over https and failed
					boolean retry = true;
					String contentType = null;

					while (retry) {
						retry = false;
						req.body.setLength(0);
						req.resultCode = null;
						contentType = null;

						boolean failed = false;
						try {
							this.connection = (HttpConnection) Connector.open(fullAddress, Connector.READ_WRITE, true);

							// Get the User-Agent header (once)
							if (this.userAgent == null) {
								TMB tmb = TMB.getInstance();
								String version = tmb.getAppProperty("MIDlet-Version");
								String vendor = tmb.getAppProperty("MIDlet-Vendor");
								String ua = tmb.getAppProperty("TMB-UserAgent");
								this.userAgent = (ua + "/" + tmb.getAppProperty("MIDlet-Name") + "/" + Settings.getPlatformName() + "/" + version + "_2" + "-" + vendor + " Profile/MIDP-2.0 Configuration/CLDC-1.0");
							}

							if (this.host == null) {
								this.host = Settings.baseUrl;
								int ix = this.host.indexOf('/', 1);
								if (ix < 0) {
									this.host = this.host.substring(1);
								} else {
									this.host = this.host.substring(1, ix);
								}
							}

							// Configure the request
							this.connection.setRequestMethod(HttpConnection.POST);
							this.connection.setRequestProperty("User-Agent", this.userAgent);
							this.connection.setRequestProperty("Host", this.host);
							this.connection.setRequestProperty("X-Online-Host", this.host);
							this.connection.setRequestProperty("Content-Type", "application/octet-stream");
							this.connection.setRequestProperty("Accept", "application/octet-stream");
							this.connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
							this.connection.setRequestProperty("Connection", "close");

							// Request data is sent over the now open channel
							this.output = this.connection.openOutputStream();
							this.output.write(bytes);
							this.output.close();
							this.output = null;

							if (this.connection.getResponseCode() != HttpConnection.HTTP_OK) {
								req.resultCode = "400";
								req.body.append("HTTP " + this.connection.getResponseCode() + ": " + this.connection.getResponseMessage());
								continue;
							}

							int len = 0, pos = 0;
							this.input = this.connection.openInputStream();
							len = (int) this.connection.getLength();
							contentType = this.connection.getType();
							if (len == -1) {
								req.response = new byte[1024];
							} else {
								req.response = new byte[len];
							}

							// Let's read it
							do {
								int read = this.input.read(req.response, pos, (req.response.length - pos));
								if (read == -1) {
									// EOF before the announced length was read
									if (len != -1) {
										req.resultCode = "602_" + pos;
									}
									break;
								} else {
									pos += read;
									// Without a length the buffer doubles whenever it is full
									if (len == -1 && pos == req.response.length) {
										byte[] grown = new byte[pos * 2];
										System.arraycopy(req.response, 0, grown, 0, pos);
										req.response = grown;
									}
								}
							} while (pos < req.response.length);

							// We just completed reading the contents, unmask them
							// to make them readable again
							if (doMask) {
								mask(req.response, pos);
							}

						} catch (ConnectionNotFoundException e) {
							failed = true;
							req.resultCode = "601";
							req.body.setLength(0);
							req.body.append(e.toString());
						} catch (CertificateException e) {
							failed = true;
							req.resultCode = "601";
							req.body.setLength(0);
							req.body.append(e.toString());
						} catch (InterruptedIOException e) {
							failed = true;
							req.resultCode = "603";
							req.body.setLength(0);
							req.body.append(e.toString());
						} catch (Throwable e) {
							failed = true;
							req.resultCode = "600";
							req.body.setLength(0);
							req.body.append(e.toString());
						}

						// An error on a https-target triggers a http-retry
						if (failed) {
							if (fullAddress.startsWith("https:/")) {
								fullAddress = ("http:/" + fullAddress.substring("https:/".length()));
								retry = true;
							}
						}

						try {
							if (this.input != null) {
								this.input.close();
							}
						} catch (Throwable e) {
						}
						try {
							if (this.connection != null) {
								this.connection.close();
							}
						} catch (Throwable e) {
						}
						this.input = null;
						this.connection = null;
					}

					try {
						if (this.input != null) {
							this.input.close();
						}
					} catch (Throwable e) {
					}
					try {
						if (this.connection != null) {
							this.connection.close();
						}
					} catch (Throwable e) {
					}
					this.input = null;
					this.connection = null;

					// Reset the params (which now are used for the response)
					req.params.clear();

					if (contentType != null && contentType.startsWith("application/octet-stream")) {
							HttpWorker.parseFormResponse(req.response, req.params);

						if (req.resultCode == null || req.resultCode.equals("")) {
							req.resultCode = (String) req.params.get("RES");
							req.body.setLength(0);
							req.body.append((String) req.params.get("MSG"));
						}
					} else if (req.resultCode == null || req.resultCode.equals("")) {
						req.resultCode = "200";
					}

					if (pending.path.startsWith("tel:")) {
						boolean launched = false;
						try {
							launched = TMB.getInstance().platformRequest(req.path);
						} catch (Throwable e) {
						}

						if (launched) {
							req.params.put("EXIT", "1");
						}
					}

					// Make code waiting for the pending request return or act upon
					// the new data.
					pending.complete();
				}
			} catch (Throwable e) {
				if (pending != null) {
					pending.resultCode = "600";
					pending.body.append("Error in communications thread: " + e);
					pending.complete();
				}
			}
		}
	}

	/**
	 * Takes the first completed request, waiting for one up to the given timeout
	 */
	public final Request waitForResponse(int timeout) {
		if (!this.isAlive()) {
			try {
				this.start();
			} catch (Throwable e) {
			}
		}

		// Grab the first completed request
		Request req = null;
		synchronized (this.completedRequests) {
			if (this.completedRequests.size() < 1) {
				try {
					this.completedRequests.wait(timeout);
				} catch (Throwable e) {
				}
			}

			if (this.completedRequests.size() > 0) {
				// Retrieve and remove the first item in the line
				req = (Request) this.completedRequests.elementAt(0);
				this.completedRequests.removeElementAt(0);
			} else {
				// Hand out a new empty request instead
				req = new Request(this, null);
			}
		}

		// Return that object
		return req;
	}

	/**
	 * Parse given byte array into parameters.
	 *
	 * @param bytes the response body
	 * @param ht the table to fill with the key/value pairs
	 * @return always true
	 */
	private static boolean parseFormResponse(byte[] bytes, Hashtable ht) {
		short startMarker = 0;
		short dataMarker = 0;
		short endMarker = 0;
		String key = null;
		String value = null;

		ht.clear();

		while (startMarker < bytes.length) {
			// Find an equals sign
			dataMarker = (short) (startMarker + 1);
			while (dataMarker < bytes.length && bytes[dataMarker] != '=') {
				dataMarker++;
			}

			if (dataMarker >= bytes.length) {
				return true;
			}

			try {
				key = new String(bytes, startMarker, dataMarker - startMarker, "ISO-8859-1").trim();
				startMarker = endMarker = (short) (dataMarker + 1);
			} catch (Throwable e) {
				return true;
			}

			// Now look for the first '&'-sign
			endMarker = startMarker;
			while (endMarker < bytes.length && bytes[endMarker] != '&') {
				endMarker++;
			}

			try {
				value = new String(bytes, startMarker, endMarker - startMarker, "ISO-8859-1").trim();
			} catch (Throwable e) {
				return true;
			}

			ht.put(key, value);
			startMarker = (short) (endMarker + 1);
		}

		return true;
	}

	/**
	 * Mask the first len bytes of an array (masking twice restores them).
	 */
	private static byte[] mask(byte[] bytes, int len) {
		if (len > bytes.length || len <= 0) {
			len = bytes.length;
		}

		for (int i = 0; i < len; i++) {
			bytes[i] ^= len - i;
		}

		return bytes;
	}
}
