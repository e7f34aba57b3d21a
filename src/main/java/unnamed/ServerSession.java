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
    private Hashtable serverTable;

    private static final Object lock = new Object();
    private String serverAddress;

    private byte[] digest;
    private long lastTime;

    private static ServerSession instance;

    /**
     * Initialize the session with a new packet protocol.
     * @param server        Server name, also used as the game name and as the lookup key in /server.hash
     * @param host          Host string handed to the packet protocol
     * @param address       "host:port" address; when null it is looked up in /server.hash
     */
    public ServerSession(String server, String host, String address) {
        digest = null;
        lastTime = 0L;

        instance = this;
        hostName = host;
        serverName = server;
        protocol = new PacketProtocol(host);
        protocol.setSession(this);
        random = new Random();
        serverAddress = null;
        if (address == null) {
            try {
                if (serverAddress == null) {
                    // look up this server's address in the bundled table
                    DataInputStream dis = new DataInputStream(Class.forName("com.selbevex.kjava.netplatform.hall.MoMoHall")
                            .getResourceAsStream("/server.hash"));
                    serverTable = HallUi.readTable(dis);
                    serverAddress = (String) serverTable.get(serverName);
                    RecordStoreUtil.writeString(4, serverAddress);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            serverAddress = address;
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
        // serverAddress holds "host:port"
        System.out.println("line 77" + serverAddress);

        String host = serverAddress.substring(0, serverAddress.indexOf(":"));

        System.out.println(host);
        String port = serverAddress.substring(serverAddress.indexOf(":") + 1, serverAddress.length());

        System.out.println(port);
        protocol.setGameName(serverName);
        protocol.setPort(port);

        protocol.setHost(host);
        String interval = null;
        interval = "20";

        if (interval != null) {
            protocol.setInterval(Long.parseLong(interval));
        }

        protocol.sendHeartbeat();

        return true;
    }

    /**
     * Clear the outgoing queue and shut the connection down
     */
    public void disconnect() {
        protocol.stop();
    }

    /**
     * Send a list of names to the other side
     */
    public void sendValidationResponse(String[] account) {
        System.out.println("sendValidationResponse" + account.length);
        protocol.sendNames(account);
    }

    public void sendBroadcastMessage(byte[] channelId, Packet packet) {
        System.out.println("sendBroadcastMessage");
        protocol.sendBroadcast(channelId, packet);
    }

    /**
     * Pass text to the protocol dispatcher to be sent out over the wire
     */
    public void sendText(String text) {
        protocol.sendText(text);
    }

    /**
     * Pass the server's id to the callback
     */
    public void deliverServerId(byte[] serverId) {
        callback.recvServerID(serverId);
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
    public void relayTriple(byte[] channelId, byte[] groupId, byte[] playerId,
                            Packet packet) {
        callback.dataArrived(channelId, groupId, packet);
    }

    /**
     * Pipe the first two buffers and the packet to the callback; the buffer array is not passed on
     */
    public void relayArray(byte[] channelId, byte[] senderId, byte[][] targets,
                           Packet packet) {
        callback.dataArrived(channelId, senderId, packet);
    }

    /**
     * Pipe a pair of buffers and the packet to the callback
     */
    public void relayPair(byte[] channelId, byte[] senderId, Packet packet) {
        callback.dataArrived(channelId, senderId, packet);
    }

    /**
     * Pass the new account's name and password to the callback
     */
    public void deliverValidationRequest(String[] account) {
        callback.validationDataRequest(account);
    }

    /**
     * Pass the login's acceptance to the callback
     */
    public void deliverLoginAccepted(byte[] payload) {
        callback.loginAccepted(payload);

    }

    public void deliverUserLeftChannel(byte[] senderId, byte[] payload) {
        callback.userLeftChannel(senderId, payload);
    }

    /**
     * Pass the id of a user who logged in to the callback
     */
    public void deliverUserLoggedIn(byte[] userId) {
        callback.userLoggedIn(userId);
    }

    /**
     * Pass the id of a user who logged out to the callback
     */
    public void deliverUserLoggedOut(byte[] userId) {
        callback.userLoggedOut(userId);
    }

    public void deliverUserJoinedChannel(byte[] senderId, byte[] payload) {
        callback.userJoinedChannel(senderId, payload);
    }

    public void ignoreTimedMessage(byte[] senderId, byte[] payload, long time) {
    }

    public void deliverJoinedChannel(String channelName, byte[] channelId) {
        callback.joinedChannel(channelName, channelId);
    }

    public void deliverLeftChannel(byte[] channelId) {
        callback.leftChannel(channelId);
    }

    public void deliverEnd(byte[] message) {
        callback.userLoggedOut(message);
    }

    /**
     * Pass the login's refusal to the callback, then wait for the client to signal before stopping it.
     */
    public void deliverLoginRejected(String reason) {
        callback.loginRejected(reason);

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
        callback.exceptionOccurred(ex);
    }

    /**
     * Return the most recently created session.
     */
    public static ServerSession getInstance() {
        return instance;
    }
}
