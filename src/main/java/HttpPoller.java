import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Polls the server over HTTP POST from one worker thread, sending queued messages one at a time.
 */
public final class HttpPoller extends MessageConnection implements Runnable {

	private Thread worker;
	boolean fastPolling = false;
	
	public HttpPoller(String url) {
		super(url);
		pollInterval = 1500L;
	}

	public void poll() {
		// Starts a worker only when none exists and none is running.
		if (worker == null && !running) {
			worker = new Thread(this);
			running = true;
			worker.start();
		}
	}

	/**
	 * Clearing the queue and notifying wakes a waiting worker so it sees running is false.
	 */
	public void disconnect() {
		synchronized (lock) {
			running = false;
			queue.removeAllElements();
			lock.notify();
		}
	}

	/**
	 * Reads exactly Content-Length bytes. With unknown length the reply is treated as empty,
	 * unless the status is 500, which throws. The streams and the connection are closed on every
	 * path.
	 */
	public String post(String data) throws Exception {
		HttpConnection connection = null;
		InputStream is = null;
		OutputStream os = null;

		StringBuffer message = new StringBuffer();
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.POST);
			// The length counts the UTF-8 bytes sent, not the characters.
			byte[] body = encodeUtf8(data);
			connection.setRequestProperty("Content-Length",
					body.length + "");
			connection.setRequestProperty("Content-Type", "text/plain");
			connection.setRequestProperty("Connection", "keep-alive");
			os = connection.openOutputStream();
			os.write(body);
			os.close();
			os = null;
			int len = (int) connection.getLength();
			is = connection.openInputStream();
			if (len >= 0) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// A zero length gives an empty chunk and skips the loop, returning "".
				byte[] chunk = new byte[Math.min(len, 1024)];
				int bytesRead = 0;
				while (bytesRead < len) {
					int n = is.read(chunk, 0, Math.min(chunk.length, len - bytesRead));
					if (n < 0)
						throw new IOException("Unexpected end of response");
					buffer.write(chunk, 0, n);
					bytesRead += n;
				}
				byte[] rawdata = buffer.toByteArray();
				message.append(decodeUtf8(len, rawdata));
			} else {
				if (connection.getResponseCode() == HttpConnection.HTTP_INTERNAL_ERROR) {
					throw new Exception("Nie mo\u017cna si\u0119 po\u0142\u0105czy\u0107 z serwerem !");
				}
				// unknown length: treat the response as empty
			}
			is.close();
			is = null;
			return message.toString();
		} finally {
			try {
				if (os != null)
					os.close();
				if (is != null) {
					is.close();
					is = null;
				}
			} finally {
				if (connection != null) {
					connection.close();
					connection = null;
				}
			}
		}
	}

	public void run() {
		String data = null;
		// On an empty queue the worker waits up to pollInterval. If still empty, it calls
		// listener.onDisconnect().
		while (running) {
			if (queue.isEmpty()) {
				synchronized (lock) {
					try {
						lock.wait(pollInterval);
						if (queue.isEmpty())
							listener.onDisconnect();
					} catch (InterruptedException e) {
					}
				}
				continue;
			}
			try {
				// The element is taken under the lock, so a disconnect() that cleared the queue
				// since the check above leaves nothing to take.
				synchronized (lock) {
					if (queue.isEmpty())
						continue;
					data = (String) queue.firstElement();
					queue.removeElementAt(0);
				}
				data = post(data);
				// With fast polling, an empty reply slows the interval to 8.5 s and a non-empty
				// reply restores 1.5 s.
				if (data.equals("")) {
                                        if (fastPolling)
                                            pollInterval = 8500L;
					continue;
				} else {
                                        if (fastPolling)
                                            pollInterval = 1500L;
                                }
				// The first field is passed as the reply's id and the rest as its fields.
				String[] tokens = splitFields(data);
				String[] params = new String[tokens.length - 1];
				System.arraycopy(tokens, 1, params, 0, params.length);
				listener.onData(tokens[0], params);
			} catch (Exception e) {
				e.printStackTrace();
				listener.onError(e);
				// Any error stops the loop. Nulling worker then lets poll() start a new one.
				running = false;
				break;
			}
		}
		worker = null;
	}
        
        public void setFastPolling(boolean fastPolling) {
            this.fastPolling = fastPolling;
        }

}
