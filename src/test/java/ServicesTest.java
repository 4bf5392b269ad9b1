import static org.junit.Assert.*;

import org.junit.Test;

/** Gateways: activation, turning off and on, deactivation. */
public class ServicesTest {

	static void openService() throws Exception {
		MidletHost.select("Services");
		MidletHost.select("GG Gateway [gg.jabber.chat.example]");
		MidletHost.waitForScreen(ChatCanvas.class, null);
	}

	static boolean listed(ContactListCanvas list) {
		for (Object item : list.items)
			if ("gg.jabber.chat.example".equals(((Contact) item).jid))
				return true;
		return false;
	}

	@Test
	public void gatewayIsActivatedTurnedOffAndOnAndDeactivated() throws Exception {
		ContactListCanvas list = MidletHost.aliceWith();

		MidletHost.press("Menu");
		MidletHost.select("Add new contact");
		MidletHost.select("GG Gateway");
		MidletHost.waitForAlert("In order to add new contact You must activate your account in GG Gateway");
		MidletHost.waitFor(() -> MidletHost.current() instanceof javax.microedition.lcdui.List);
		MidletHost.press("Back");

		openService();
		ChatCanvas canvas = (ChatCanvas) MidletHost.current();
		assertTrue(ChatTest.text(canvas.currentList).contains("INACTIVE"));
		MidletHost.press("Activate");
		MidletHost.fill("Activation", "123456", "");
		MidletHost.press("Yes");
		MidletHost.waitForAlert("Data incomplete !");
		MidletHost.dismiss();
		MidletHost.fill("Activation", null, "ggpass");
		MidletHost.press("Yes");
		MidletHost.waitForAlert("Operation successful !");
		NetworkService gg = NetworkService.findAccount("gg.jabber.chat.example");
		MidletHost.waitFor(() -> gg.enabled && listed(list));
		assertEquals("Services", ((Contact) list.items.elementAt(0)).displayName);
		MidletHost.waitForScreen(ContactListCanvas.class, null);
		MidletHost.press("Menu");
		openService();
		assertTrue(ChatTest.text(canvas.currentList).contains("ACTIVE/TURNED ON"));

		MidletHost.press("Turn off");
		MidletHost.waitFor(() -> !gg.enabled);
		MidletHost.press("Turn on");
		MidletHost.waitFor(() -> gg.enabled);
		assertTrue(MidletHost.proxy.accounts.get("alice@jabber.chatter.example").gateways.get("gg.jabber.chat.example"));

		MidletHost.press("Deactivate");
		MidletHost.waitFor(() -> !gg.enabled && !listed(list));
		assertTrue(MidletHost.proxy.accounts.get("alice@jabber.chatter.example").gateways.isEmpty());
	}
}
