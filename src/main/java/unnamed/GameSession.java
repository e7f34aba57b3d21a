package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

public class GameSession {
	
	
	private BinaryProtocol protocol;
	private String playerName;
	private String hallName;
	private byte[] cacheHash = null;
	private GameListener gameListener;
	private static GameSession instance;
	private long lasttime = 0;
	private Random random;
	private static final Object LOCK = new Object();
	private Hashtable hashTable;
	private String te1;
	/**
	 * Registers this object as the one getInstance returns. A non-null te2 is used as the
	 * "host:port" string directly; otherwise the entry for playerName is read from the bundled
	 * table and also written to record field 4.
	 */
	public GameSession(String playerString, String server, String te2) {
		instance=this;
		hallName = server;
		playerName = playerString;
		protocol = new BinaryProtocol(server);
		protocol.setSession(this);
		random = new Random();
		InputStream inputStream = null;
		if(te2==null)
		{
			// Any exception here, including a missing table entry, is only printed and leaves te1
			// null, so a later connect() throws NullPointerException.
			try {
				if(te1==null)
				{
					// Look up this player's "host:port" entry in the bundled table.
					inputStream = Class.forName("com.selbevex.kjava.netplatform.hall.MoMoHall").getResourceAsStream("/server.hash");
					DataInputStream dataInputStream = new DataInputStream(inputStream);
					hashTable = ChatHallUi.readHashtable(dataInputStream);
					te1 = (String) hashTable.get(playerName);
					RecordStoreUtil.writeString(4, te1);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			} finally {
				try { if (inputStream != null) inputStream.close(); } catch (java.io.IOException e) { }
			}
		}
		else
		{
			te1=te2;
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
		System.out.println("line 77"+te1);
		// te1 must contain ":". For "host:1234", ip is "host" and port is "1234". Without a colon,
		// indexOf gives -1 and substring throws.
		String ip = te1.substring(0, te1.indexOf(":"));
		System.out.println(ip);
		String port = te1.substring(te1.indexOf(":") + 1, te1.length());
		System.out.println(port);
		// Only configures the sender's worker; nothing is sent until a packet is queued.
		protocol.sendString(playerName);
		// A fixed port and host go to the same worker setters first; the pair taken from te1
		// replaces them.
		protocol.sendName("4000");
		String gameHost = System.getProperty("game.host");
		protocol.sendUTF(gameHost == null ? "203.0.113.10" : gameHost);
		protocol.sendName(port);
		protocol.sendUTF(ip);
		String timeout = "20";
		if (timeout != null) {
			protocol.sendLong(Long.parseLong(timeout));
		}
		// This is the first enqueue on an idle sender, so it also starts the worker thread.
		protocol.sendReset();
		return true;
	}

	/**
	 * Calls the sender's restart. That drops any queued packets and, on another thread, stops and
	 * closes the worker.
	 */
	public void startSession() {
		protocol.start();
	}

	public void sendValidation(String[] respMessage) {
		System.out.println("sendValidationResponse"+respMessage.length);
		protocol.sendValidation(respMessage);
	}

	public void sendBroadcast(byte []datas, Packet packets) {
		System.out.println("sendBroadcastMessage");
		protocol.sendBroadcast(datas, packets);
	}

	public void sendNotice(String text) {
		protocol.sendNotice(text);
	}

	/**
	 * Opcode 24 ends here: the payload goes to onEcho and nothing is sent.
	 */
	public void sendPayload(byte[] msg) {
		gameListener.onEcho(msg);
	}

	public void sendPackets(Packet[] tbcdata) {
		for (int i = 0; i < tbcdata.length; i++)
			protocol.dispatch(tbcdata[i]);
	}

	public void relayWithTag(byte[] from, byte[] group, byte[] dest, Packet msgs) {
		gameListener.onRouted(from, group, msgs);
	}

	public void relayToMany(byte[] epv, byte[] playerID, byte[][] dest, Packet msgs) {
		gameListener.onRouted(epv, playerID, msgs);
	}

	public void relayTo(byte[] psd, byte[] spd, Packet wdd) {
		gameListener.onRouted(psd, spd, wdd);
	}

	public void deliverNames(String[] nameList) {
		gameListener.onNames(nameList);
	}

	public void deliverBytes(byte[] randomBytes) {
		gameListener.onData(randomBytes);
	}

	public void deliverText(String mText) {
		gameListener.onText(mText);
		// Blocks the calling thread until the worker object is notified.
		protocol.pause();
	}

	public void deliverPayload(byte[] publicKey) {
		gameListener.onBytes(publicKey);
	}

	public void deliverRelay(byte[] info) {
		gameListener.onPayload(info);
	}

	public void deliverPair(byte[] psd, byte[] spd) {
		gameListener.onPair(psd, spd);
	}

	public void deliverPairAlt(byte[] psd, byte[] spd) {
		gameListener.onPairAlt(psd, spd);
	}

	public void deliverTimed(byte[] psd, byte[] spd, long timestamp) {
	}

	public void deliverNamed(String event, byte[] data) {
		gameListener.onNamedData(event, data);
	}

	public void deliverEcho(byte[] message) {
		gameListener.onRelay(message);
	}
	
	public void deliverEnd(byte[] message) {
		gameListener.onPayload(message);
	}

	public void sendServerMessage(Packet pack) {
		System.out.println("sendServerMessage");
		protocol.sendServerMessage(pack);
	}

	public void reportError(Exception ex) {
		gameListener.onError(ex);
	}
	
	/**
	 * Returns the most recently constructed session, or null if none has been constructed.
	 */
	public static GameSession getInstance()
	{
		return instance;
	}
}
