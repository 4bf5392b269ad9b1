/*
 * Describes one messaging account or gateway service by id, type number and index, and offers
 * static helpers keyed by that type number. The constructor derives the gateway flag and label
 * from the type, falls back to the id when there is no label, and starts only type 1 as enabled.
 * findAccount and makeIconKey look services up by id in SettingsScreen.accounts.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.TextField;

public class NetworkService {

	public String id;
	public String displayName;
	public int type;
	public boolean gateway = false;
	public int index = -1;
	public boolean enabled = false;

	public NetworkService(String id, int type, int index) {
		this.type = type;
		this.id = id;
		this.index = index;
		this.gateway = isGatewayType(type);
		this.displayName = gatewayName(type);
		this.displayName = this.displayName != null ? 
			this.displayName : id;
		this.enabled = (type == 1);
	}

	public static final boolean isGatewayType(int type) {
		return (type == 2 ||
				type == 3 ||
				type == 4 ||
				type == 5 ||
				type == 6 ||
				type == 11);
	}

	public static final String gatewayName(int type) {
		switch (type) {
			case 2:
				return "GG Gateway";
			case 3:
				return "ICQ Gateway";
			case 4:
				return "MSN Gateway";
			case 5:
				return "AIM Gateway";
			case 6:
				return "Yahoo Gateway";
			case 11:
				return "Tlen Gateway";
		}
		return null;
	}

	/**
	 * Unlisted types, including 1 and 11, get a generic 25-character field instead of 40.
	 */
	public static final TextField createLoginField(int service, String value) {
		switch (service) {
			case 2:
				return new TextField("GG Number", value, 40, TextField.NUMERIC);
			case 3:
				return new TextField("ICQ UIN", value, 40, TextField.NUMERIC);
			case 4:
				return new TextField("MSN Email", value, 40, TextField.EMAILADDR);
			case 5:
				return new TextField("AIM Login", value, 40, TextField.URL);
			case 6:
				return new TextField("Yahoo Login", value, 40, TextField.URL);
			default:
				return new TextField("Login", value, 25, TextField.URL);
		}
	}

	public static final Hashtable parseAccounts(String[] fields) {
		Hashtable set = new Hashtable();
		set.put("Papla", new NetworkService("Papla", 1, 0));
		// fields[0] is skipped and the rest is read as id, type, index triples. For example, {x,
		// "a", "4", "2"} adds "a" as a type 4 gateway at index 2, and a received id Papla replaces
		// the built-in entry.
		for (int i = 1; i < fields.length; i++) {
			String id = fields[i++];
			int type = Integer.parseInt(fields[i++]);
			int index = Integer.parseInt(fields[i]);
			set.put(id, new NetworkService(id, type, index));
		}
		return set;
	}

	public static final NetworkService findAccount(String id) {
		return (NetworkService) SettingsScreen.accounts.get(id);
	}

	/**
	 * The first matching case wins, e.g. a domain registered as a type 3 service with presence 2
	 * gives "32".
	 */
	public static String makeIconKey(String node, String domain, int presence) {
		if (node == null)
			return "s" + presence;
		else if (domain == null)
			return "u" + presence;
		else if (domain.equals("jabber.messenger.example"))
			return "p" + presence;
		else if (domain.equals("jabber.wp.pl"))
			return "w" + presence;
		else {
			// Other domains take the registered service's type number as prefix, so type 11 with
			// presence 1 gives "111"; unregistered domains get "j".
			Object value = SettingsScreen.accounts.get(domain);
			if (value == null) {
				return "j" + presence;
			} else {
				NetworkService resource = (NetworkService) value;
				return resource.type + "" + presence;
			}
		}
	}
}
