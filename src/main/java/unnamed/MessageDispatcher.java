package unnamed;

/**
 * Message manager. This object will relay packets enqueued for sending while in turn receiving packets are relayed
 * to the session object for handling.
 */
public class MessageDispatcher {
    private volatile boolean started;
    private SocketClient client;
    private PacketQueue queue;

    public MessageDispatcher(String vehicleHost) {
        started = true;

        try {
            client = (SocketClient) Class.forName("unnamed.SocketClient")
                    .newInstance();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex1) {
            ex1.printStackTrace();
        } catch (ClassNotFoundException ex2) {
            ex2.printStackTrace();
        }
        queue = new PacketQueue();
        client.setQueue(queue);
    }

    private void startClient() {
        client.setStopped(false);
        Thread ac = null;
        ac = new Thread(client);
        ac.start();
        started = false;
    }

    public synchronized void enqueue(Packet[] packets) {
        queue.enqueue(packets);
        if (started) {
            startClient();
        }
    }

    public void flushAndStop() {
        queue.clear();

        Runnable runnable = new Runnable() {
            public void run() {
                if (!isStarted(MessageDispatcher.this)) {
                    getClient(MessageDispatcher.this).setStopped(true);
                    awaitClient(MessageDispatcher.this);
                }
                getClient(MessageDispatcher.this).close();
            }
        };

        new Thread(runnable).start();
    }

    private void awaitAndResume() {
        try {
            synchronized (client) {
                client.wait();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        client.setStopped(true);
        started = true;
    }

    public void setGameName(String gameName) {
        client.setGameName(gameName);
    }

    public void setHost(String host) {
        client.setHost(host);
    }

    public void setPort(String port) {
        client.setPort(port);
    }

    public void setInterval(long t) {
        client.setInterval(t);
    }

    public void awaitReady() {
        awaitAndResume();
    }

    public static boolean isStarted(MessageDispatcher messageDispatcher) {
        return messageDispatcher.started;
    }

    public static SocketClient getClient(MessageDispatcher messageDispatcher) {
        return messageDispatcher.client;
    }

    public static void awaitClient(MessageDispatcher messageDispatcher) {
        messageDispatcher.awaitAndResume();
    }
}
