package unnamed;

/**
 * Owns the queue and the worker. Every outgoing packet array goes through enqueue.
 */
public class PacketSender {
	// This container holds a list of packets that need to still
	// be processed and send to the host server.
	private PacketQueue queue;

	// This value indicates if the sender has been instructed to
	// run, or wait while the queue is idle.
	private volatile boolean idle = true;

	// This runnable is the class that will actually send the
	// packet data that is within the queue to the host server.
	private SocketClient worker;

	/**
	 * Constructs a sender with a fresh packet queue.
	 * @param server Not used.
	 */
	public PacketSender(String server) {
		try {
			// If loading fails, worker stays null and setQueue below throws NullPointerException.
			worker = (SocketClient) Class.forName("unnamed.SocketClient").newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		queue = new PacketQueue();
		worker.setQueue(queue);
	}

	private void startWorker() {
		worker.setStopped(false);

		// Get the runnable to be executed by a thread,
		// put the thread in control of the sending of all
		// packets.
		Thread thread = new Thread(worker);
		thread.start();
		idle = false;
	}

	public synchronized void enqueue(Packet[] packets) {
		// The whole array is pushed as one element. Only an idle sender starts a new worker
		// thread; later calls just push.
		queue.enqueue(packets);
		if (idle)
			startWorker();
	}

	public void stop() {
		queue.clear();
		// The queue is cleared at once. Stopping runs on its own thread because awaitSignal
		// blocks.
		Runnable action = new Runnable() {

			public void run() {
				if (!idle) {
					worker.setStopped(true);
					awaitSignal();
				}
				worker.close();
			}
		};
		new Thread(action).start();
	}

	private void awaitSignal() {
		try {
			// Waits until something notifies on the worker object.
			synchronized (worker) {
				worker.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		worker.setStopped(true);
		// Also reached after an interrupt, so the next enqueue always starts a fresh thread.
		idle = true;
	}

	public void setGameName(String gameName) {
		worker.setGameName(gameName);
	}

	public void setHost(String host) {
		worker.setHost(host);
	}

	public void setPort(String port) {
		worker.setPort(port);
	}

	public void setInterval(long interval) {
		worker.setInterval(interval);
	}

	public void pause() {
		awaitSignal();
	}
}
