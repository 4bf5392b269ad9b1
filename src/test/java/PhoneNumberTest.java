/*
 * Registering a phone number from Settings is refused with an alert before login. After login it
 * goes through and sets the mobile on alice's account on the proxy.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Registering the phone number from Settings. */
public class PhoneNumberTest {

	@Test
	public void numberIsSentOnlyWhenLoggedIn() throws Exception {
		MidletHost.startProxy(120000);
		MidletHost.account("alice", "secret");
		MidletHost.startMidlet();
		MidletHost.select("Settings");
		MidletHost.select("Phone number");
		MidletHost.waitForAlert("You must by logged on in order to register your number");
		MidletHost.dismiss();
		MidletHost.press("Back");

		MidletHost.login("alice", "secret", "jabber.chatter.example");
		MidletHost.press("Menu");
		MidletHost.select("Settings");
		MidletHost.select("Phone number");
		MidletHost.fill("Phone number", "600700800");
		MidletHost.press("Register");
		MidletHost.waitForAlert("Mobile number was sent");
		// The account is polled until the number lands, not read once after the alert.
		MidletHost.waitFor(() -> "600700800".equals(MidletHost.proxy.accounts.get("alice@jabber.chatter.example").mobile));
	}
}
