/*
 * Connects over Bluetooth RFCOMM to one device and turns the incoming byte stream into images for
 * the bound video callback. The constructor stores the address and the default adapter. Start
 * launches a single worker thread that connects, reads 1024-byte chunks and gathers them in a
 * ByteBuffer until the byte marker "End" appears. Each completed frame goes to receiveByteBuffer,
 * which decodes it with BitmapFactory and calls the callback. _State and _Socket are shared
 * between that thread and Stop, which sets STATE_NONE and closes the socket so the loop exits.
 * BindVideoCallback should come before Start, because frames decoded while no callback is set are
 * dropped.
 */
package com.torsavio.cloud;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * BluetoothTunnel
 * 藍芽傳輸
 * <p/>
 * 支援：mJPEG碼流。
 * <p/>
 * 支援API：BindVideoCallback
 */
public class BluetoothTunnel extends AbstractObject.ITunnel {

    /**
     * The worker loop keeps reading only while the state is not STATE_NONE; Stop and the worker's
     * finally block both reset it to STATE_NONE.
     */
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_CONNECTING = 1; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 2;  // now connected to a remote device

    /**
     * Set to this in the constructor, and the worker thread calls receiveByteBuffer through it;
     * the thread starts only from Start, so this is never null there.
     */
    private BluetoothTunnel _Self = null;
    private Activity _Parent = null;
    private AbstractObject.IVideoDataCallback _VideoCallback = null;
    private BluetoothAdapter _BluetoothAdapter = null;

    private int _State = STATE_NONE;
    private String _DeviceAddress = "";
    private BluetoothSocket _Socket = null;
    /**
     * Created once with the object, so each instance can run only one connection: java.lang.Thread
     * cannot be restarted, and a second Start throws IllegalThreadStateException, which Start
     * logs.
     */
    private Thread _Processor = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                // getRemoteDevice expects a hardware address string, so _DeviceAddress must hold the
                // device address, not a UUID.
                BluetoothDevice device = _BluetoothAdapter.getRemoteDevice(_DeviceAddress);            // Get the BluetoothDevice object
                // The RFCOMM socket targets the fixed service UUID in _LocalUUID, so the remote
                // side must offer the same service record for connect to succeed.
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(_LocalUUID));// Get a BluetoothSocket to connect with the given BluetoothDevice
                _Socket = socket;                                           // Stop closes it, which ends a blocked connect or read
                ByteBuffer image = null;
                byte[] temp = null;
                try {
                    Tools.Log_2.Print(2, "BluetoothSocket try to connect : " + _DeviceAddress);
                    socket.connect();                                       // Connect the device through the socket. This will block until it succeeds or throws an exception
                    // connect either returns connected or throws; a throw skips to the inner
                    // catch, and the finally block then closes the socket and resets _State.
                    _State = socket.isConnected() ? STATE_CONNECTED : STATE_NONE;
                    Tools.Log_2.Print(2, "BluetoothSocket connected : " + socket.isConnected());
                    // Later frame buffers are 2 MB. A frame larger than the remaining capacity
                    // makes put throw BufferOverflowException, which the per-read catch logs
                    // before the loop reads on.
                    image = ByteBuffer.allocate(1024 * 1024 * 20);  // 這裡設定mJPEG影像最大為20MB
                    byte[] recivedbyte = new byte[1024];
                    String recievdStr = "";
                    // Ends when the socket drops, when Stop sets STATE_NONE, or on the
                    // end-of-stream break; an exception in one pass is logged and the loop
                    // continues.
                    while (socket.isConnected() && _State != STATE_NONE) {
                        try {
                            int count = 0;
                            InputStream input = socket.getInputStream();
                            socket.getOutputStream();       //可做為送出端

                            // Receive a message from the server
                            count = input.read(recivedbyte);
                            // A read of -1 is the end of the stream: the remote side is gone.
                            if (count < 0) {
                                break;
                            }
                            // Copies exactly the bytes read, so the search and put never see stale
                            // bytes left in recivedbyte by a longer earlier read.
                            temp = new byte[count];
                            System.arraycopy(recivedbyte, 0, temp, 0, count);
                            recievdStr = new String(temp);
                            // 每張影像以"End"結尾
                            if (recievdStr.contains("End")) {
                                // Example: temp = "abcEndxy" with count 8 makes IndexOf return 3,
                                // so "abc" completes the frame, result becomes 6, and the two
                                // bytes "xy" start the next frame.
                                int result = IndexOf(temp, "End".getBytes());
                                if (result >= 0) {
                                    image.put(temp, 0, result);
                                    // flip sets limit to the bytes written and position to 0, so
                                    // receiveByteBuffer decodes array bytes 0 to limit.
                                    image.flip();
                                    _Self.receiveByteBuffer(image);                                 // Process a image and return it
                                    Tools.Log_2.Print(0, "receiveByteBuffer : " + image.limit());
                                    image = ByteBuffer.allocate(1024 * 1024 * 2);
                                    result += 3;
                                    if (count - result > 0) {
                                        image.put(temp, result, temp.length - result);
                                    }
                                } else {
                                    // The String saw "End" but the byte search did not, so the
                                    // partial frame is dropped and a fresh buffer is started.
                                    image = ByteBuffer.allocate(1024 * 1024 * 2);
                                }
                            } else {
                                image.put(temp, 0, temp.length);
                            }
                            Thread.sleep(1);
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                        }
                    }
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                } finally {
                    // Runs on every exit from the inner block, including a failed connect, so the
                    // socket is closed and _State returns to STATE_NONE.
                    socket.close();
                    _State = STATE_NONE;
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }
    });
    /**
     * Static, so it is already set when the worker thread, created during field initialization,
     * reads it at run time.
     */
    private static final String _LocalUUID = "fa87c0d0-afac-11de-8a39-0800200c9a66";

    /**
     * BluetoothTunnel
     * 建構子
     *
     * @param parent 父親類別：Activity
     * @param address 連線的裝置位址
     */
    public BluetoothTunnel(Activity parent, String address) {
        // Only stores state; no connection is made until Start. If the device has no Bluetooth,
        // getDefaultAdapter returns null and the worker's getRemoteDevice call throws, which its
        // outer catch logs.
        try {
            _Self = this;
            _DeviceAddress = address;
            _Parent = parent;
            _BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();      // Get the local Bluetooth _BluetoothAdapter
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Does nothing here; the Bluetooth link is ended through Stop.
     */
    @Override
    public void CloseTCPService() {

    }

    @Override
    public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback) {
        _VideoCallback = callback;
        return true;
    }

    /**
     * The audio callback is not stored, so no audio is ever delivered, yet the call reports true.
     */
    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback) {
        return true;
    }

    /**
     * Sets STATE_CONNECTING before the thread starts, so the loop condition sees a state other
     * than STATE_NONE. Returns false on every path.
     */
    @Override
    public boolean Start() {
        try {
            _State = STATE_CONNECTING;
            _Processor.start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    /**
     * Sets STATE_NONE first so the loop exits after the current read, then waits at most 200 ms
     * for the worker; returns false on every path.
     */
    @Override
    public boolean Stop() {
        try {
            _State = STATE_NONE;
            // Closing the socket ends a read that is blocked waiting for data.
            if (_Socket != null) {
                _Socket.close();
            }
            _Processor.join(200);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    /**
     * 處理完封包後，將解出的影像交給影像回呼。
     *
     * @param data 資料
     */
    public void receiveByteBuffer(ByteBuffer data) {
        // Runs on the worker thread, so the callback runs there too. The Bitmap is null when data
        // is null or BitmapFactory cannot decode the bytes, and the callback still receives it,
        // with channel 0 and timestamp 0. data.array() needs a heap buffer whose content starts at
        // index 0, which ByteBuffer.allocate gives.
        try {
            if (_VideoCallback != null) {
                Bitmap map4Android = null;
                if (data != null) {
                    map4Android = BitmapFactory.decodeByteArray(data.array(), 0, data.limit());
                }
                _VideoCallback.OnDecodedData(0, AVCodec.VCodecID_BITMAP, map4Android, 0, 0);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * 從尾端往前搜尋target，回傳找到的位置往前兩個byte的索引，找不到回傳-1。
     */
    public int IndexOf(byte[] source, byte[] target) {
        // Scans from the end, so the last match wins. i - 1 is the match's last byte, and i - 3 is
        // its first byte for a three-byte target such as "End"; for example "xxEnd" returns 2.
        int index = -1;
        for (int i = source.length; i > 1; i--) {
            try {
                if (source[i - 1] == target[target.length - 1]) {
                    boolean isFound = true;
                    for (int j = 0; j < target.length; j++) {
                        if (source[i - 1 - j] != target[target.length - 1 - j]) {
                            isFound = false;
                            break;
                        }
                    }
                    if (isFound == true) {
                        index = i - 3;
                        break;
                    }
                }

            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                break;
            }
        }
        return index;
    }
}
