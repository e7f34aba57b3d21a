package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * A runnable client connecting to a specified server and port over a socket connection.
 */
public class SocketClient implements Runnable {

    private SocketConnection connection; // connection object
    private InputStream inputStream;  // the read side of socket
    private OutputStream outputStream; // the write side of the socket
    private int bytesSent; //stats
    private int bytesReceived; //stats
    public byte[] buffer;

    public String host;
    public String port;
    public String url;
    public String gameName;
    public volatile boolean stopped;
    public long interval;

    public GameSession session;
    public PacketQueue queue;

    /**
     * Simple connection defaults
     */
    public SocketClient() {
        session = GameSession.getInstance();
        buffer = new byte[16192];
        interval = 500;
        stopped = false;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setQueue(PacketQueue queue) {
        this.queue = queue;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Build the connection URL and open the socket, then read from it in a separate thread
     * while writing queued packets from this one.
     */
    public void run() {
        url = "socket://" + host + ":" + port;
        System.out.println("url " + url + " game name " + gameName);

        try {
            connection = (SocketConnection) Connector.open(url, Connector.READ_WRITE, false);
            inputStream = connection.openInputStream();
            outputStream = connection.openOutputStream();
        } catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("line skt 85");
            session.reportError(ex);
            System.out.println("line skt 87");
            return;
        } catch (SecurityException ex) {
            ex.printStackTrace();
            System.out.println("line skt 91");
            session.reportError(ex);
            System.out.println("line skt 95");
            return;
        }

        // create an anonymous inner to handle reading the socket.
        Runnable reader = new Runnable() {

            /**
             * Start the read looper
             */
            public void run() {
                while (!stopped) {
                    try {

                        Thread.sleep(interval);
                        // fetch the inputstream
                        InputStream reader = inputStream;
                        // then dispatch it to the reader
                        readIncoming(reader);

                        synchronized (this) {
			                notify();
		                }

                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        System.out.println("line skt 210");
                        session.reportError(ex);
                        System.out.println("line skt 212");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("line skt 217");
                        session.reportError(ex);
                        System.out.println("line skt 219");
                    }

                }
            }

            /**
             * Read one size-prefixed block, if any is available, and hand it to the session as a packet.
             */
            private void readIncoming(InputStream reader) throws IOException {

                if (reader.available() == 0) {
                    return;
                } else {
                    DataInputStream in = new DataInputStream(reader);

                    if (in.available() == 0) {
                        return;
                    } else {
                        //swollow the size and reconstruct a quasi-packet
                        int byteSize = in.readInt();
                        if (byteSize < 0) {
                            throw new IOException("Invalid block size: " + byteSize);
                        }
                        byte[] block = readBlock(in, byteSize);

                        // note that the 4 receive bytes are in the stats line
                        bytesReceived += block.length + 4;

                        // make a packet
                        Packet[] packets = new Packet[] {
                                Packet.wrapArray(block)
                        };
                        // then pass it to the session
                        session.handlePackets(packets);
                    }
                }
            }

            /**
             * Read a block of the given size in chunks, so memory grows only with the data actually received.
             */
            private byte[] readBlock(DataInputStream in, int size) throws IOException {
                byte[] chunk = new byte[Math.min(size, buffer.length)];
                ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
                int remaining = size;
                while (remaining > 0) {
                    int n = Math.min(remaining, chunk.length);
                    in.readFully(chunk, 0, n);
                    out.write(chunk, 0, n);
                    remaining -= n;
                }
                return out.toByteArray();
            }
        };

        // get the socket reader going and then drop into the write looper...
        new Thread(reader).start();
        while (!stopped) {
            try {
                Thread.sleep(interval);
                // get the output stream, then write it out if there are packets queued
                OutputStream out = outputStream;
                writeOutgoing(out);
                synchronized (this) {
			        notify();
		        }

            } catch (InterruptedException ex) {
                ex.printStackTrace();
                System.out.println("line skt 115");
                session.reportError(ex);
                System.out.println("line skt 117");
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("line skt 122");
                session.reportError(ex);
                System.out.println("line skt 124");
            }
        }
    }

    /**
     * write queued packets
     */
    private void writeOutgoing(OutputStream out) throws IOException {
        DataOutputStream opWrite = new DataOutputStream(out);

        if (queue.size() > 0) {
            int queueSize = queue.size();

            for(int i=0;i < queueSize; i++) {

                Packet[] packets = (Packet[])queue.dequeue();
                int byteSize = 0;
                for (int x=0; x < packets.length; x++) {
                    packets[x].flip();
                    byteSize += packets[x].remaining();
                }

                // stamp the packet with an int size
                opWrite.writeInt(byteSize);

                for (int k=0; k < packets.length; k++) {
                    // copy the bytes in out
                    byte[] bytes = new byte[packets[k].remaining()];
                    System.arraycopy(packets[k].getBytes(), 0, bytes, 0, bytes.length);
                    out.write(bytes);
                    bytesSent += bytes.length;
                    //finally, flush the buffer
                    out.flush();

                }
            }
        }
    }

    /**
     * close the connection ...
     */
    public void close() {
        try {
            if (outputStream != null)
                outputStream.write(new byte[] {0});
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
            if (connection != null)
                connection.close();
        } catch (IOException e) {
        }
    }
}
