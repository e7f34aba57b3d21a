package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

public class GameSession {
	
	
	private BinaryProtocol protocol;
	private String gameName;
	private String hallName;
	private byte[] cacheHash = null;
	private GameListener gameListener;
	private static GameSession instance;
	private long lasttime = 0;
	private Random random;
	private static final Object LOCK = new Object();
	private Hashtable serverTable;
	private String serverAddress;
	/**
	 * Registers this object as the one getInstance returns. A non-null address is used as the
	 * "host:port" string directly; otherwise the entry for gameName is read from the bundled
	 * table and also written to record field 4.
	 */
	public GameSession(String gameName, String server, String address) {
		instance=this;
		hallName = server;
		this.gameName = gameName;
		protocol = new BinaryProtocol(server);
		protocol.setSession(this);
		random = new Random();
		InputStream inputStream = null;
		if(address==null)
		{
			// Any exception here, including a missing table entry, is only printed and leaves
			// serverAddress null, so a later connect() throws NullPointerException.
			try {
				if(serverAddress==null)
				{
					// Look up this player's "host:port" entry in the bundled table.
					inputStream = Class.forName("com.selbevex.kjava.netplatform.hall.MoMoHall").getResourceAsStream("/server.hash");
					DataInputStream dataInputStream = new DataInputStream(inputStream);
					serverTable = ChatHallUi.readHashtable(dataInputStream);
					serverAddress = (String) serverTable.get(gameName);
					RecordStoreUtil.writeString(4, serverAddress);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			} finally {
				try { if (inputStream != null) inputStream.close(); } catch (java.io.IOException e) { }
			}
		}
		else
		{
			serverAddress=address;
		}
	}

	/**
	 * Subscribe event listener
	 * @param listener
	 */
	public void setListener(GameListener listener) {
		gameListener = listener;
	}

	/**
	 * Configures the connection parameters and queues the reset packet.
	 * @throws IllegalArgumentException
	 */
	public boolean connect() throws IllegalArgumentException {
		System.out.println("line 77"+serverAddress);
		// serverAddress must contain ":". For "host:1234", ip is "host" and port is "1234". Without
		// a colon, indexOf gives -1 and substring throws.
		String ip = serverAddress.substring(0, serverAddress.indexOf(":"));
		System.out.println(ip);
		String port = serverAddress.substring(serverAddress.indexOf(":") + 1, serverAddress.length());
		System.out.println(port);
		// Only configures the sender's worker; nothing is sent until a packet is queued.
		protocol.setGameName(gameName);
		// A fixed port and host go to the same worker setters first; the pair taken from
		// serverAddress replaces them.
		protocol.setPort("4000");
		String gameHost = System.getProperty("game.host");
		protocol.setHost(gameHost == null ? "203.0.113.10" : gameHost);
		protocol.setPort(port);
		protocol.setHost(ip);
		String timeout = "20";
		if (timeout != null) {
			protocol.setInterval(Long.parseLong(timeout));
		}
		// This is the first enqueue on an idle sender, so it also starts the worker thread.
		protocol.sendReset();
		return true;
	}

	/**
	 * Calls the sender's stop. That drops any queued packets and, on another thread, stops and
	 * closes the worker.
	 */
	public void disconnect() {
		protocol.stop();
	}

	public void sendValidation(String[] account) {
		System.out.println("sendValidationResponse"+account.length);
		protocol.sendValidation(account);
	}

	public void sendBroadcast(byte[] channelId, Packet message) {
		System.out.println("sendBroadcastMessage");
		protocol.sendBroadcast(channelId, message);
	}

	public void sendNotice(String text) {
		protocol.sendNotice(text);
	}

	/**
	 * Opcode 24 ends here: the payload goes to recvServerID and nothing is sent.
	 */
	public void deliverServerId(byte[] serverId) {
		gameListener.recvServerID(serverId);
	}

	public void handlePackets(Packet[] packets) {
		for (int i = 0; i < packets.length; i++)
			protocol.dispatch(packets[i]);
	}

	public void relayWithTag(byte[] channelId, byte[] groupId, byte[] playerId, Packet data) {
		gameListener.dataArrived(channelId, groupId, data);
	}

	public void relayToMany(byte[] channelId, byte[] senderId, byte[][] targets, Packet data) {
		gameListener.dataArrived(channelId, senderId, data);
	}

	public void relayTo(byte[] channelId, byte[] senderId, Packet data) {
		gameListener.dataArrived(channelId, senderId, data);
	}

	public void deliverValidationRequest(String[] account) {
		gameListener.validationDataRequest(account);
	}

	public void deliverLoginAccepted(byte[] payload) {
		gameListener.loginAccepted(payload);
	}

	public void deliverLoginRejected(String reason) {
		gameListener.loginRejected(reason);
		// Blocks the calling thread until the worker object is notified.
		protocol.pause();
	}

	public void deliverUserLoggedIn(byte[] userId) {
		gameListener.userLoggedIn(userId);
	}

	public void deliverUserLoggedOut(byte[] userId) {
		gameListener.userLoggedOut(userId);
	}

	public void deliverUserJoinedChannel(byte[] senderId, byte[] payload) {
		gameListener.userJoinedChannel(senderId, payload);
	}

	public void deliverUserLeftChannel(byte[] senderId, byte[] payload) {
		gameListener.userLeftChannel(senderId, payload);
	}

	public void deliverTimed(byte[] senderId, byte[] payload, long timestamp) {
	}

	public void deliverJoinedChannel(String channelName, byte[] channelId) {
		gameListener.joinedChannel(channelName, channelId);
	}

	public void deliverLeftChannel(byte[] channelId) {
		gameListener.leftChannel(channelId);
	}
	
	public void deliverEnd(byte[] message) {
		gameListener.userLoggedOut(message);
	}

	public void sendServerMessage(Packet message) {
		System.out.println("sendServerMessage");
		protocol.sendServerMessage(message);
	}

	public void reportError(Exception ex) {
		gameListener.exceptionOccurred(ex);
	}
	
	/**
	 * Returns the most recently constructed session, or null if none has been constructed.
	 */
	public static GameSession getInstance()
	{
		return instance;
	}
}
