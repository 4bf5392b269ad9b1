/*
 * Serves as the base for a message transport: outgoing requests are encoded as pipe-separated
 * strings by buildMessage and queued by enqueue under lock, while splitFields turns a received
 * line back into fields. Subclasses supply poll and disconnect and share the queue, lock, url,
 * poll interval and running flag. The static UTF-8 helpers convert text to and from bytes.
 */
import java.io.IOException;
import java.util.Vector;

public abstract class MessageConnection {

	protected long pollInterval = 1000L;
	protected NetworkListener listener;
	protected Vector queue;
	/**
	 * Guards queue; after each add, enqueue notifies one thread waiting on it.
	 */
	protected Object lock = new Object();
	protected String url;
	protected boolean running;

	public MessageConnection(String url) {
		queue = new Vector();
		this.url = url;
	}

	protected abstract void poll() throws IOException;
	protected abstract void disconnect();

	public void setListener(NetworkListener nl) {
		listener = nl;
	}

	protected void enqueue(String id, String command, String[] fields, boolean priority) {
		synchronized (lock) {
			// Priority messages go to the head of the queue, ahead of everything already waiting.
			if (priority)
				queue.insertElementAt(buildMessage(id, command, fields), 0);
			else
				queue.addElement(buildMessage(id, command, fields));
			lock.notify();
		}
	}

	/**
	 * Produces "id|command|f1|...|" with a trailing separator, e.g. "7|h.p|me|"; values are not
	 * escaped, so a '|' inside one shifts every later field.
	 */
	protected String buildMessage(String id, String command, String[] fields) {
		StringBuffer bld = new StringBuffer();
		bld.append(id);
		bld.append("|");
		bld.append(command);
		bld.append("|");
		for (int i = 0; i < fields.length; i++) {
			bld.append(fields[i]);
			bld.append("|");
		}
		return bld.toString();
	}

	protected String[] splitFields(String input) {
		if (input == null) return null;
		Vector fields = new Vector();
		// Empty fields between separators are kept, but a trailing separator adds none. For
		// example, "7|h.p|me|" gives three fields, "a||b" gives a, an empty field and b, and an
		// empty input gives an empty array.
		int start = 0, sep = 0;
		while (start < input.length()) {
			sep = input.indexOf("|", start);
			if (sep < 0) {
				fields.addElement(input.substring(start));
				break;
			} else
				fields.addElement(input.substring(start, sep));
			start = sep + 1;
		}
		String[] ret = new String[fields.size()];
		fields.copyInto(ret);
		return ret;
	}

	public static final byte[] encodeUtf8(String s) {
		int sLen = s.length();
		int outLen = 0;
		char[] outBuf = new char[sLen];
		int outPos = 0;
		s.getChars(0, sLen, outBuf, 0);
		// The first pass sizes the output and the second fills it. Char 0 takes the two-byte form,
		// and each char is encoded on its own; for example, 0xE9 becomes 0xC3 0xA9.
		for (int i = 0; i < sLen; i++) {
			int c = outBuf[i];
			if (c >= 0x0001 && c <= 0x007F) {
				outLen += 1;
			} else if (c > 0x07FF) {
				outLen += 3;
			} else {
				outLen += 2;
			}
		}
		byte[] out = new byte[outLen];
		for (int i = 0; i < sLen; i++) {
			int c = outBuf[i];
			if (c >= 0x0001 && c <= 0x007F) {
				out[outPos++] = (byte)c;
			} else if (c > 0x07FF) {
				out[outPos++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
				out[outPos++] = (byte)(0x80 | ((c >>  6) & 0x3F));
				out[outPos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
			} else {
				out[outPos++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
				out[outPos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
			}
		}
		return out;
	}

	public static final String decodeUtf8(int len, byte[] input) {
		if (len == 1 && input[0] == 0x01)
			return "";
		StringBuffer out = new StringBuffer(len);
		int i = 0;
		int ch2, ch3;
		while (i < len) {
			int c = ((int)input[i]) & 0xFF;
			// The high nibble picks the sequence length. A continuation or four-byte lead byte, a
			// truncated sequence or a bad continuation byte makes the whole result empty.
			switch(c >> 4) {
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
					i++;
					out.append((char)c);
					break;
				case 12: case 13:
					i += 2;
					if (i > len)
						return "";
					ch2 = input[i - 1];
					if ((ch2 & 0xC0) != 0x80)
						return "";
					out.append((char)(((c & 0x1F) << 6) | (ch2 & 0x3F)));
					break;
				case 14:
					i += 3;
					if (i > len)
						return "";
					ch2 = input[i - 2];
					ch3 = input[i - 1];
					if (((ch2 & 0xC0) != 0x80) || ((ch3 & 0xC0) != 0x80))
						return "";
					out.append((char)(((c & 0x0F) << 12) |
							((ch2 & 0x3F) << 6) |
							((ch3 & 0x3F) << 0)));
					break;
				default:
					return "";
			}
		}
		return new String(out);
	}
}
