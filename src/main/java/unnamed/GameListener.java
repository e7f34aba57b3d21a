package unnamed;

/**
 * Callbacks from GameSession. onPayload receives both opcode 15 and opcode 16 bodies; onRouted
 * receives opcodes 1, 3 and 5, and opcode 2 through case 1.
 */
public interface GameListener {
	public void onNames(String[] nameList);

	public void onData(byte[] packetdata);

	public void onText(String text);

	public void onBytes(byte[] publicKey);

	public void onPayload(byte[] info);

	public void onNamedData(String event, byte[] data);

	public void onRelay(byte[] message);

	public void onPair(byte[] senderId, byte[] payload);

	public void onPairAlt(byte[] senderId, byte[] payload);

	public void onRouted(byte[] epv, byte[] playerID, Packet messages);

	public void onEcho(byte[] payload);

	public void onError(Exception t);
}
