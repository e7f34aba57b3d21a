package unnamed;

/**
 * Simple queue structure for handling outgoing message tasks. This queue <em>MUST</em> be thread safe.
 */
public class PacketQueue {
    private int count;
    private QueueNode head;

    /**
     * Create a new queue by initializing a blank head node and connecting it to itself
     */
    public PacketQueue() {
        head = new QueueNode(null, null, null);
        count = 0;
        head.next = head.previous = head;
    }

    /**
     * Return and remove the head of the queue
     */
    public synchronized Object dequeue() {
        Object object = head.next.value;
        unlink(head.next);
        return object;
    }

    /**
     * Create a new node representing the location on the queue and insert its reference into the queue.
     * Then update the counter
     */
    public synchronized void enqueue(Object object) {
        QueueNode node = new QueueNode(object, head, head.previous);
        node.previous.next = node;
        node.next.previous = node;
        count++;
    }

    public int size() {
        return count;
    }

    /**
     * Clear out the queue and reset to defaults
     */
    public synchronized void clear() {
        head.next = head.previous = head;
        count = 0;
    }

    private void unlink(QueueNode node) {
        if (node != head) {
            node.previous.next = node.next;
            node.next.previous = node.previous;
            count--;
        }
    }
}
