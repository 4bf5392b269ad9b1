import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The stand-in cannot be reached, then comes back and the client connects again. */
public class CommunicationErrorTest {

	@Test
	public void clientReconnectsWhenAsked() throws Exception {
		MidletHost.aliceWith();
		String bob = MidletHost.account("bob", "pw");
		WebProxy proxy = MidletHost.proxy;

		proxy.stop();
		MidletHost.waitForAlert("Communication error occured !");
		proxy.start();
		MidletHost.dismiss();
		MidletHost.fill("Info");
		MidletHost.press("Yes");
		MidletHost.post("5|h.sm|" + bob + "|1|alice@jabber.chatter.example||back again|");
		ChatController connection = Papla.getInstance().getConnection();
		MidletHost.waitFor(() -> connection.chats.containsKey("bob@jabber.chatter.example"));

		// a server in its place answers 500 with no length: the client reports it and closes the connection
		proxy.stop();
		try (ServerSocket server = new ServerSocket(MidletHost.port, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(20000);
			Socket socket = server.accept();
			BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			while (!request.readLine().isEmpty())
				;
			socket.getOutputStream().write("HTTP/1.1 500 Internal Server Error\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes());
			MidletHost.waitForAlert("Communication error occured !");
			socket.setSoTimeout(5000);
			while (request.read() >= 0)
				;
		}
	}
}
