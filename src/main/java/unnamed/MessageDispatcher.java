/*
 * Queues outgoing packet arrays for a SocketClient and manages that client's thread. The first
 * enqueue while idle starts the client on a new thread, and that thread drains the shared
 * PacketQueue. flushAndStop and awaitReady block on the client's monitor until its write loop
 * calls notify, then mark it stopped and idle again.
 */
package unnamed;

/**
 * Message manager. This object will relay packets enqueued for sending while in turn receiving packets are relayed
 * to the session object for handling.
 */
public class MessageDispatcher {
    /**
     * True when no client thread has been started since construction or since the last
     * awaitAndResume; enqueue reads it to decide whether a thread must be started.
     */
    private volatile boolean idle;
    private SocketClient client;
    private PacketQueue queue;

    public MessageDispatcher(String hostname) {
        idle = true;

        try {
            client = (SocketClient) Class.forName("unnamed.SocketClient")
                    .newInstance();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        queue = new PacketQueue();
        client.setQueue(queue);
    }

    private void startClient() {
        client.setStopped(false);
        Thread thread = new Thread(client);
        thread.start();
        idle = false;
    }

    /**
     * Synchronized so that two callers cannot both see idle as true and start two client threads,
     * because startClient clears the flag inside this lock.
     */
    public synchronized void enqueue(Packet[] packets) {
        queue.enqueue(packets);
        if (idle) {
            startClient();
        }
    }

    public void flushAndStop() {
        queue.clear();

        Runnable runnable = new Runnable() {
            public void run() {
                if (!idle) {
                    client.setStopped(true);
                    awaitAndResume();
                }
                client.close();
            }
        };

        // The stop runs on its own thread because awaitAndResume blocks until the client's loop
        // notifies, and close must come only after that wait.
        new Thread(runnable).start();
    }

    private void awaitAndResume() {
        try {
            synchronized (client) {
                // Returns once the client's write loop finishes a pass and notifies on this same
                // object; an interrupt ends the wait early, but the client is still marked
                // stopped.
                client.wait();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        client.setStopped(true);
        idle = true;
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

    public void setInterval(long interval) {
        client.setInterval(interval);
    }

    public void awaitReady() {
        awaitAndResume();
    }
}
