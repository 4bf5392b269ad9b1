/**
 * Holds one contact-list entry and splits ids shaped like node@domain/resource. extractNode and
 * extractDomain cut at the first "@", and extractBareJid and extractResource cut at the first "/".
 * For "ann@host/pc" they give "ann", "host/pc", "ann@host" and "pc", and an id without the
 * separator gives a null node or resource.
 */
public class Contact {
	public String displayName, jid, presenceText;
	public int type, priority, presence = 2;
	
	public String node, bareJid, resource;
	public String iconKey;
	public String group;
	public boolean marked = false;
	
	public static final String extractNode(String clientId) {
		int at = clientId.indexOf("@", 0);
		return at < 0 ? null : clientId.substring(0, at);
	} 
	
	public static final String extractDomain(String clientId) {
		int at = clientId.indexOf("@", 0);
		return at < 0 ? clientId : clientId.substring(at + 1);
	} 
	
	public static final String extractBareJid(String clientId) {
		int slash = clientId.indexOf("/", 0);
		return slash < 0 ? clientId : clientId.substring(0, slash);
	}

	public static final String extractResource(String clientId) {
		int slash = clientId.indexOf("/", 0);
		return slash < 0 ? null: clientId.substring(slash + 1);
	}
	
	public Contact(int type) {
		this.type = type;
		// Type 2 entries get presence 0; all other types get 2.
		presence = type == 2 ? 0 : 2;
	}
}
