package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

/**
 * Session management class. This class is the interface between the callback and the packet protocol.
 */
public class ServerSession {
    private PacketProtocol protocol;
    private GameListener callback;

    private String hostName;
    private String serverName;
    private Random random;
    private Hashtable serverHashes;

    private static final Object lock = new Object();
    private String key;

    private byte[] digest;
    private long lastTime;

    private static ServerSession instance;

    /**
     * Initialize the session with a new packet protocol.
     * @param server        Server name, also used as the game name and as the lookup key in /server.hash
     * @param host          Host string handed to the packet protocol
     * @param argument      "host:port" address; when null it is looked up in /server.hash
     */
    public ServerSession(String server, String host, String argument) {
        digest = null;
        lastTime = 0L;

        instance = this;
        hostName = host;
        serverName = server;
        protocol = new PacketProtocol(host);
        protocol.setSession(this);
        random = new Random();
        key = null;
        if (argument == null) {
            try {
                if (key == null) {
                    // look up this server's address in the bundled table
                    DataInputStream dis = new DataInputStream(Class.forName("com.selbevex.kjava.netplatform.hall.MoMoHall")
                            .getResourceAsStream("/server.hash"));
                    serverHashes = HallUi.readTable(dis);
                    key = (String) serverHashes.get(serverName);
                    RecordStoreUtil.writeString(4, key);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            key = argument;
        }
        lastTime = 0L;
    }

    /**
     * Set the callback object
     */
    public void setCallback(GameListener callback) {
        this.callback = callback;
    }

    /**
     * connect to the host, and server
     */
    public boolean connect() throws IllegalArgumentException {
        // the key holds "host:port"
        System.out.println("line 77" + key);

        String host = key.substring(0, key.indexOf(":"));

        System.out.println(host);
        String port = key.substring(key.indexOf(":") + 1, key.length());

        System.out.println(port);
        protocol.setGameName(serverName);
        protocol.setPort(port);

        protocol.setHost(host);
        String temt = null;
        temt = "20";

        if (temt != null) {
            protocol.setInterval(Long.parseLong(temt));
        }

        protocol.sendHeartbeat();

        return true;
    }

    /**
     * Clear the outgoing queue and shut the connection down
     */
    public void start() {
        protocol.start();
    }

    /**
     * Send a list of names to the other side
     */
    public void sendValidationResponse(String[] keyNames) {
        System.out.println("sendValidationResponse" + keyNames.length);
        protocol.sendNames(keyNames);
    }

    public void sendBroadcastMessage(byte[] data, Packet packet) {
        System.out.println("sendBroadcastMessage");
        protocol.sendBroadcast(data, packet);
    }

    /**
     * Pass text to the protocol dispatcher to be sent out over the wire
     */
    public void sendText(String text) {
        protocol.sendText(text);
    }

    /**
     * Pipe the contents of a raw data packet to the callback
     */
    public void deliverData(byte[] data) {
        callback.onEcho(data);
    }

    /**
     * Dispatch wrapper for data that has been rehydrated from the socket
     */
    public void handlePackets(Packet[] packets) {
        for (int i = 0; i < packets.length; i++) {
            protocol.handlePacket(packets[i]);
        }
    }

    /**
     * Pipe the first two buffers and the packet to the callback; the third buffer is not passed on
     */
    public void relayTriple(byte[] one, byte[] two, byte[] three,
                            Packet packet) {
        callback.onRouted(one, two, packet);
    }

    /**
     * Pipe the first two buffers and the packet to the callback; the buffer array is not passed on
     */
    public void relayArray(byte[] one, byte[] two, byte[][] three,
                           Packet packet) {
        callback.onRouted(one, two, packet);
    }

    /**
     * Pipe a pair of buffers and the packet to the callback
     */
    public void relayPair(byte[] one, byte[] two, Packet packet) {
        callback.onRouted(one, two, packet);
    }

    /**
     * Pipe the names list to the callback
     */
    public void deliverNames(String[] keyNames) {
        callback.onNames(keyNames);
    }

    /**
     * Pass a validation request to the callback
     */
    public void deliverValidation(byte[] data) {
        callback.onData(data);

    }

    public void relayPairBoth(byte[] one, byte[] two) {
        callback.onPairAlt(one, two);
    }

    /**
     * Pass received key data to the callback
     */
    public void deliverKeys(byte[] data) {
        callback.onBytes(data);
    }

    /**
     * Pass received digest data to the callback
     */
    public void deliverDigest(byte[] data) {
        callback.onPayload(data);
    }

    public void relayPairData(byte[] one, byte[] two) {
        callback.onPair(one, two);
    }

    public void ignoreTimedMessage(byte[] one, byte[] two, long three) {
    }

    public void relayNamed(String one, byte[] two) {
        callback.onNamedData(one, two);
    }

    public void deliverSlot(byte[] data) {
        callback.onRelay(data);
    }

    public void deliverAck(byte[] data) {
        callback.onPayload(data);
    }

    /**
     * Pass the text to the callback, then wait for the client to signal before stopping it.
     */
    public void notifyText(String data) {
        callback.onText(data);

        protocol.awaitResponse();
    }

    /**
     * Dispatch the packet to the protocol handler which will serialize it and send it out over the wire
     */
    public void sendServerMessage(Packet packet) {
        System.out.println("sendServerMessage");
        protocol.sendReply(packet);
    }

    /**
     * report the exception code to the dispatcher
     */
    public void reportError(Exception ex) {
        callback.onError(ex);
    }

    /**
     * Return the most recently created session.
     */
    public static ServerSession getInstance() {
        return instance;
    }
}
