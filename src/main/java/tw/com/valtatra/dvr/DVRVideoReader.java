/*
 * Keeps a TCP connection to a given host and port and passes the bytes it receives to a listener,
 * if one is set. A background thread checks the shared volatile status once per second. It turns a
 * start request into a socket thread, a stop request into STATUS_STOP and an error into a delayed
 * retry. The socket thread connects, sends a request string, moves to STATUS_START and reads until
 * the status changes, then closes the socket. Every status change goes through changeStatus, which
 * tells the listener.
 */
package tw.com.valtatra.dvr;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class DVRVideoReader {

    /**
     * Usual path: INITIAL, TO_START on start(), START after connecting or ERROR on failure, and
     * TO_STOP then STOP after stop().
     */
    public static final int STATUS_INITIAL = 0;
    public static final int STATUS_TO_START = 1;
    public static final int STATUS_START = 2;
    public static final int STATUS_TO_STOP = 3;
    public static final int STATUS_STOP = 4;
    public static final int STATUS_ERROR = 5;
    private DataInputStream in;
    private Socket socket = null;
    private InetSocketAddress socketAddress = null;
    private Thread background, socketThread;
    /**
     * Volatile so the caller's thread, the background thread and the socket thread each see the
     * others' writes.
     */
    private volatile int status = STATUS_INITIAL;
    private String ip;
    private int port;
    private DVRVideoListener listener;
    private PrintWriter out;

    private DVRVideoReader() {

    }

    public DVRVideoReader(String ip, int port) {
        this.ip = ip;
        this.port = port;
        // The background thread starts here but does nothing while the status is INITIAL, START or
        // STOP.
        startThread();
    }

    public void start() {
        // Only records the request; the background thread acts on it on its next pass, up to a
        // second later.
        changeStatus(STATUS_TO_START);
    }

    public void stop() {
        changeStatus(STATUS_TO_STOP);
    }

    /**
     * Callbacks run on the reader's own threads, not on the caller's thread.
     */
    public void setDVRVideoListener(DVRVideoListener listener) {
        this.listener = listener;
    }

    private void startThread() {
        background = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    switch (status) {
                        // An error leads to STATUS_STOP, then after a second to STATUS_TO_START,
                        // so reconnecting repeats until a connection succeeds or stop() is called.
                        case STATUS_ERROR:
                            // Stop, wait a moment and try to connect again
                            changeStatus(STATUS_STOP);
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // If stop() ran during the sleep, the status is TO_STOP and stays that
                            // way.
                            changeStatus(STATUS_STOP, STATUS_TO_START);
                            break;
                        case STATUS_TO_START:
                            // One socket thread at a time: a slow connect is not replaced by another
                            if (socketThread != null && socketThread.isAlive()) break;
                            socketThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because stop() may have run before this thread
                                    // began; the connect and the read loop are then skipped.
                                    if (status == STATUS_TO_START) {
                                        try {
                                            // Closes a socket left over from an earlier connection
                                            // before the field is replaced.
                                            waitForSocketClosed();
                                            synchronized (this) {
                                                socket = new Socket();
                                                socketAddress = new InetSocketAddress(ip, port);
                                                // Blocks until the connection is made or fails,
                                                // which is why the background thread waits while
                                                // this thread is alive.
                                                socket.connect(socketAddress);
                                                if (socket.isConnected()) {
                                                    in = new DataInputStream(socket.getInputStream());
                                                    out = new PrintWriter(socket.getOutputStream(), true);
                                                    // The autoflush of PrintWriter applies to println
                                                    // and not to write, so the flush below is needed.
                                                    out.write("/VDO?PARM=0,0,0,0");
                                                    out.flush();
                                                    // If stop() arrived during the connect, the status
                                                    // stays TO_STOP, the read loop is skipped and the
                                                    // socket is closed.
                                                    changeStatus(STATUS_TO_START, STATUS_START);
                                                    System.out.println("send data");
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // The background thread turns ERROR into STOP and then
                                            // TO_START, so a new attempt follows a few seconds
                                            // later.
                                            changeStatus(STATUS_TO_START, STATUS_ERROR);
                                        }
                                    }
                                    byte[] data = new byte[1024];
                                    int readDataLength = 0;
                                    while (status == STATUS_START) {
                                        try {
                                            // Reads only bytes that have already arrived, so the
                                            // loop keeps checking status instead of blocking in
                                            // read.
                                            if (in.available() > 0) {
                                                readDataLength = in.read(data);
                                                if (readDataLength > 0) {
                                                    // Copies only the bytes read: a 300-byte read gives
                                                    // the listener a 300-byte array, and the shared
                                                    // buffer can be reused.
                                                    byte[] trimData = new byte[readDataLength];
                                                    for (int index = 0; index < readDataLength; index++) {
                                                        trimData[index] = data[index];
                                                    }
                                                    if (listener != null) {
                                                        listener.dataReceived(trimData);
                                                    }
                                                }
                                                Thread.sleep(100);
                                            }
                                        } catch (Exception e) {
                                            // Returns without closing the socket; the next connect
                                            // attempt closes it through waitForSocketClosed.
                                            changeStatus(STATUS_ERROR);
                                            return;
                                        }
                                    }
                                    synchronized (this) {
                                        // Reached when the status leaves START without an error,
                                        // for example after stop().
                                        waitForSocketClosed();
                                    }
                                }
                            });
                            socketThread.start();
                            break;
                        case STATUS_TO_STOP:
                            changeStatus(STATUS_STOP);
                            break;
                    }
                    try {
                        // This one-second pause sets how quickly start and stop requests are acted
                        // on.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        background.start();
    }

    private void waitForSocketClosed() {
        // The socket is null before the first connect, and then nothing is done.
        if (socket != null && !socket.isClosed()) {
            boolean isClose = false;
            // Tries close again until it returns without an IOException.
            while(!isClose){
                try {
                    socket.close();
                    isClose = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized, so the check and the set in the two-argument form happen as one step; the
     * listener is called while the lock is held.
     */
    private synchronized void changeStatus(int status){
        this.status = status;
        if(listener!=null){
            listener.statusChanged(this.status);
        }
    }

    /**
     * Changes the status only if it is still the expected one, so a stop() is not overwritten.
     */
    private synchronized void changeStatus(int expected, int status){
        // For example, an expected TO_START while the status is TO_STOP changes nothing and sends
        // no callback.
        if(this.status == expected){
            changeStatus(status);
        }
    }

}
