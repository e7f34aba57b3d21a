package unnamed;

/**
 * Callbacks from GameSession. userLoggedOut receives both opcode 15 and opcode 16 bodies;
 * dataArrived receives opcodes 1, 3 and 5, and opcode 2 through case 1.
 */
public interface GameListener {
	public void validationDataRequest(String[] account);

	public void loginAccepted(byte[] payload);

	public void loginRejected(String reason);

	public void userLoggedIn(byte[] userId);

	public void userLoggedOut(byte[] userId);

	public void joinedChannel(String channelName, byte[] channelId);

	public void leftChannel(byte[] channelId);

	public void userJoinedChannel(byte[] senderId, byte[] payload);

	public void userLeftChannel(byte[] senderId, byte[] payload);

	public void dataArrived(byte[] channelId, byte[] senderId, Packet data);

	public void recvServerID(byte[] serverId);

	public void exceptionOccurred(Exception e);
}
