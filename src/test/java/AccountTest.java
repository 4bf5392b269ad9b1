/*
 * Drives the New Account form against the test web proxy. A mismatched password raises one alert
 * and an empty repeat field raises another. Back from the phone number form keeps the login and
 * email. Registering stores the number and lets the new login authenticate, and a second
 * registration under the same login is refused.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** A new account through the account and phone number forms. */
public class AccountTest {

	@Test
	public void newAccountIsMadeOnceWithCheckedFields() throws Exception {
		MidletHost.startProxy(120000);
		MidletHost.startMidlet();
		MidletHost.select("New Account");

		// fill counts only text fields, in the order login, password, repeat, email, and a null
		// leaves a field as it is, so the trailing null leaves the fifth field alone.
		MidletHost.fill("New Account", "dave", "pw1", "pw2", "dave@mail.example", null);
		MidletHost.press("Continue");
		MidletHost.waitForAlert("Password are not identical.");
		// Emptying only the repeat field turns the mismatch alert into the incomplete-data alert.
		MidletHost.fill("New Account", null, null, "");
		MidletHost.press("Continue");
		MidletHost.waitForAlert("Data incomplete !");

		MidletHost.fill("New Account", null, null, "pw1");
		MidletHost.press("Continue");
		MidletHost.fill("Phone number", "600100200");
		MidletHost.press("Back");
		Form refilled = MidletHost.waitForScreen(Form.class, "New Account");
		assertEquals("dave", ((TextField) refilled.get(0)).getString());
		assertEquals("dave@mail.example", ((TextField) refilled.get(3)).getString());

		// Both password fields are set again before the second attempt, because only the login and
		// email were checked as kept.
		MidletHost.fill("New Account", null, "pw1", "pw1");
		MidletHost.press("Continue");
		MidletHost.fill("Phone number", "600100200");
		MidletHost.press("Register");
		MidletHost.waitForAlert("Congratulations!\nYou have new account : dave");
		assertEquals("600100200", MidletHost.proxy.accounts.get("dave@jabber.chatter.example").mobile);
		// The reply's fourth field, which account() takes as the session, is the full jid, so the
		// new password works through the protocol as well.
		assertEquals("2|2|0|dave@jabber.chatter.example|",
				MidletHost.post("2|h.authm|dave|pw1|jabber.chatter.example|0|3.1.1|1|||test|en|UTF-8|"));

		// Dismissing the congratulations returns to the menu; waitForAlert returns the whole
		// refusal text, so the equality checks the exact reason.
		MidletHost.dismiss();
		MidletHost.select("New Account");
		MidletHost.fill("New Account", "dave", "x", "x", "d@mail.example", null);
		MidletHost.press("Continue");
		MidletHost.fill("Phone number", "600100200");
		MidletHost.press("Register");
		assertEquals("Registration failed. Reason : Account dave@jabber.chatter.example already exists",
				MidletHost.waitForAlert("Registration failed"));
	}
}
