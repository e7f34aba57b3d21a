/*
 * Starts the stand-ins for the services the client needs and that cannot be had here: the game
 * server on 127.0.0.1:4000 and the update gateway on 127.0.0.1:8080 (see README, "Stand-ins").
 */
package standin;

public class StandIns {
    public static void main(String[] args) throws Exception {
        int gatewayPort = Integer.getInteger("standin.gatewayPort", 8080);
        new GameServer(4000, Long.getLong("standin.seatDelay", 5000), Long.getLong("standin.pace", 800));
        new Gateway(gatewayPort, "127.0.0.1:4000", System.getProperty("standin.offerVersion", "1.2.1"));
        System.out.println("stand-in game server on 127.0.0.1:4000, gateway on 127.0.0.1:" + gatewayPort);
    }
}
