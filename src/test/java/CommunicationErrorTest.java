import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 3, job 9: the stand-in cannot be reached, then comes back and the client connects again. */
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
	}
}
