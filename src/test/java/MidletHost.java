import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Test helper: runs the MIDlet in MicroEmulator's Headless host in this JVM against the stand-in
 * web proxy on a free loopback port, drives its screens as a user would, and speaks the protocol
 * as a second client.
 */
final class MidletHost {

	static WebProxy proxy;
	static int port;

	static WebProxy startProxy(long idleMillis) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		proxy = new WebProxy(port, "stubs/webproxy.conf", idleMillis);
		proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		return proxy;
	}

	/** Starts the MIDlet (splash, then the login menu) with the host's options; returns once the menu shows. */
	static void startMidlet(String... options) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String[] args = Arrays.copyOf(options, options.length + 3);
		System.arraycopy(new String[] { "--appclassloader", "system", "Papla" }, 0, args, options.length, 3);
		org.microemu.app.Headless.main(args);
		waitFor(() -> current() instanceof List ? current() : null);
	}

	static Displayable current() {
		return Papla.getInstance() == null ? null : Display.getDisplay(Papla.getInstance()).getCurrent();
	}

	/** Waits up to 20 s for a non-null, non-false value. */
	static <T> T waitFor(Supplier<T> check) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T value = check.get();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(50);
		}
		fail("timed out; showing " + describe(current()));
		return null;
	}

	static String describe(Displayable d) {
		if (d instanceof Alert)
			return "Alert: " + ((Alert) d).getString();
		return d == null ? "nothing" : d.getClass().getSimpleName() + " " + d.getTitle();
	}

	/** Waits for an alert whose text starts with the given text and returns that text. */
	static String waitForAlert(String start) throws InterruptedException {
		return waitFor(() -> current() instanceof Alert && ((Alert) current()).getString().startsWith(start)
				? ((Alert) current()).getString() : null);
	}

	/** Dismisses the alert showing, as its Done command would. */
	static void dismiss() throws InterruptedException {
		Alert alert = waitFor(() -> current() instanceof Alert ? (Alert) current() : null);
		fire(alert, Alert.DISMISS_COMMAND);
	}

	/** Waits for a screen of that class and title (any title when null). */
	static <T extends Displayable> T waitForScreen(Class<T> type, String title) throws InterruptedException {
		return waitFor(() -> type.isInstance(current()) && (title == null || title.equals(current().getTitle()))
				? type.cast(current()) : null);
	}

	static Object call(Object target, Class<?> type, String name, Class<?>[] types, Object... args) {
		try {
			Method method = type.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses the command with that label on the screen showing, through its listener. */
	static void press(String label) throws InterruptedException {
		Displayable screen = waitFor(() -> command(current(), label) != null ? current() : null);
		fire(screen, command(screen, label));
	}

	/** Hands the command to the screen's own listener, as the host does. */
	static void fire(Displayable screen, Command command) {
		((CommandListener) call(screen, Displayable.class, "getCommandListener", new Class<?>[0]))
				.commandAction(command, screen);
	}

	static Command command(Displayable screen, String label) {
		if (screen == null)
			return null;
		for (Object c : (Vector<?>) call(screen, Displayable.class, "getCommands", new Class<?>[0]))
			if (((Command) c).getLabel().equals(label))
				return (Command) c;
		return null;
	}

	/** Picks the row of the List showing whose text starts with the given text; returns its index. */
	static int select(String row) throws InterruptedException {
		List list = waitFor(() -> {
			if (!(current() instanceof List))
				return null;
			List l = (List) current();
			for (int i = 0; i < l.size(); i++)
				if (l.getString(i).startsWith(row)) {
					l.setSelectedIndex(i, true);
					return l;
				}
			return null;
		});
		int index = list.getSelectedIndex();
		fire(list, List.SELECT_COMMAND);
		return index;
	}

	/** Picks a Settings toggle row, waits for its alert to show and pass, and checks the row's new text. */
	static void toggle(String row, String now) throws InterruptedException {
		int index = select(row);
		waitForAlert(now);
		assertEquals(now, waitForScreen(List.class, "Settings").getString(index));
	}

	/** Fills the text fields of the Form showing, in order; null leaves a field as it is. */
	static Form fill(String title, String... values) throws InterruptedException {
		Form form = waitForScreen(Form.class, title);
		for (int i = 0, field = 0; i < form.size() && field < values.length; i++)
			if (form.get(i) instanceof TextField) {
				if (values[field] != null)
					((TextField) form.get(i)).setString(values[field]);
				field++;
			}
		return form;
	}

	/** Calls keyPressed on the canvas showing with the key of a game action. */
	static void key(int gameAction) throws InterruptedException {
		Canvas canvas = waitFor(() -> current() instanceof Canvas ? (Canvas) current() : null);
		keyCode(canvas, canvas.getKeyCode(gameAction));
	}

	static void keyCode(Canvas canvas, int code) {
		call(canvas, canvas.getClass(), "keyPressed", new Class<?>[] { int.class }, code);
	}

	/** Logs in through the login form and waits for the contact list. */
	static ContactListCanvas login(String login, String password, String server) throws InterruptedException {
		select("Login");
		fill("Login", login, password, server);
		press("Login");
		return waitForScreen(ContactListCanvas.class, null);
	}

	/** Starts the stand-in and the MIDlet and logs alice in, her roster holding the given logins in Friends. */
	static ContactListCanvas aliceWith(String... contacts) throws Exception {
		startProxy(120000);
		String alice = account("alice", "secret");
		for (String login : contacts)
			post("4|h.sri|" + alice + "|" + login + "@jabber.chatter.example|"
					+ Character.toUpperCase(login.charAt(0)) + login.substring(1) + "|Friends|");
		startMidlet();
		return login("alice", "secret", "jabber.chatter.example");
	}

	/** Posts one protocol line to the stand-in as another client would, and returns the reply. */
	static String post(String line) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/webproxy/webproxy")
				.openConnection(Proxy.NO_PROXY);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(line.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Makes an account on the stand-in and logs it in as a second client; returns its session. */
	static String account(String login, String password) throws Exception {
		post("1|h.fjregm|" + login + "|" + password + "|jabber.chatter.example|5222|x@mail.example|0|test|3.1.1|en|UTF-8|||");
		String reply = post("2|h.authm|" + login + "|" + password + "|jabber.chatter.example|0|3.1.1|1|||test|en|UTF-8|");
		return reply.split("\\|")[3];
	}

	/** Polls the stand-in for a second client until a reply holds the given text; returns it. */
	static String pollFor(String session, String text) throws Exception {
		StringBuilder seen = new StringBuilder();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			String reply = post("3|h.p|" + session + "|");
			seen.append(reply).append('\n');
			if (reply.contains(text))
				return reply;
			if (reply.isEmpty())
				Thread.sleep(200);
		}
		fail("no " + text + " in\n" + seen);
		return null;
	}
}
