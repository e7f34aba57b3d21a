package unnamed;

/**
 * One link of the PacketQueue's circular list.
 */
public class QueueNode {
    public Object value;
    public QueueNode next;
    public QueueNode previous;

    public QueueNode(Object value, QueueNode next, QueueNode previous) {
        this.value = value;
        this.next = next;
        this.previous = previous;
    }
}
