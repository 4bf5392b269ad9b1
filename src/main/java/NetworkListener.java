/**
 * Callbacks for a received message's id and fields, for errors and for disconnection.
 */
public interface NetworkListener {

	public void onData(String id, String[] fields);
	public void onError(Exception ex);
	public void onDisconnect();
}
