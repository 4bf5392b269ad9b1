/**
 * Keeps the most recent styled lines in a ring of capacity slots, holding at most capacity minus
 * one of them. Once it is full, each add moves readIndex forward and drops the oldest line.
 * getLines copies the lines oldest first, or returns null when there are none.
 */
public class TextBuffer {

	public int writeIndex = 0;

	public int readIndex = 0;

	public int count = 0;

	private Object[] items;

	public String title;

	public int id;

	public boolean changed = false;

	public int offset = 0;

	private int capacity = 0;

	public TextBuffer(String title, int id, int capacity) {
		this.title = title;
		this.id = id;
		items = new Object[capacity];
		this.capacity = capacity;
	}

	public void add(String text, Integer style) {
		writeIndex = ++writeIndex % capacity;
		items[writeIndex] = new Object[] { text, style };
		if (count == capacity - 1) {
			readIndex = ++readIndex % capacity;
		}
		count = (count == capacity - 1) ? count : count + 1;
	}

	public Object[] getLines() {
		if (count == 0) {
			return null;
		}
		Object[] lines = new Object[count];
		int read = readIndex;
		for (int i = 0; i < lines.length; i++) {
			lines[i] = items[++read % capacity];
		}
		return lines;
	}
}
