/*
 * Runs a timed Wi-Fi provisioning session through JDConfig and waits for a device reply over UDP,
 * keeping all state in static fields. Init stores the progress callback; Start stops any earlier
 * run and stores the key, escaped SSID and password, then SendbroadCast opens a session and starts
 * a thread that pumps it and reports progress, while ReceiveUDPBroadCast starts a thread that
 * listens on port 8208 for a reply containing "ok". Both threads share _isRunning, _isConnected,
 * _JoyLinkSession and _UDPServer, and each compares its captured session or socket with the
 * current one to learn whether it has been replaced.
 */
package com.torsavio.cloud;

import android.content.Context;

import com.jd.smart.jdlink.JDConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class JoyLink
{
    //Variable
    private static JoyLink _thisIterator = new JoyLink();
    private static Context _Context = null;
    private static ProgressCallback _Callback = null;
    /**
     * Zero means no open session; Stop releases only positive values.
     */
    private static long _JoyLinkSession = 0;
    /**
     * In milliseconds; used both to open the session and as the loop limit.
     */
    private static int _TimeOut = 30000;
    /**
     * Non-null while a receiver thread owns it, and ReceiveUDPBroadCast returns early then.
     */
    private static DatagramSocket _UDPServer = null;
    private static String _SecertKey = "";
    private static String _SSID = "";
    private static String _Password = "";
    private static boolean _isRunning   = false;
    private static boolean _isConnected = false;

    //Function
    private JoyLink()
    {}

    /**
     * Must run before Start for progress and finish callbacks to be delivered.
     */
    public static void Init(Context Context, ProgressCallback Callback)
    {
        try
        {
            _Context  = Context;
            _Callback = Callback;

            Tools.Log_2.Print(2, "Joy Link Init : " + JDConfig.getInstance().getVersion());
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    public static void SetTimeOut(int TimeOut)
    {
        try
        {
            // The pump loop reads _TimeOut on every pass, so a change also shortens or lengthens a
            // run already in progress.
            _TimeOut = TimeOut;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    public static void Start(String SecertKey, String SSID, String Password)
    {
        try
        {
            // Stop sleeps 100 ms, then clears the flags and releases the session and socket; the
            // loops of an earlier start end once they see them replaced, and leave the new ones.
            Stop();
            _SecertKey = SecertKey;
            // For example, "My Net" becomes "My%20Net", and its length of 8 is the one passed on.
            _SSID      = SSID.replace(" ", "%20");
            _Password  = Password;
            // SendbroadCast sets _isRunning before the receiver starts, since the receiver loop
            // exits at once while the flag is false.
            SendbroadCast();
            ReceiveUDPBroadCast();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    public static void Stop()
    {
        try
        {
            Thread.sleep(100);
            // A run that is still going has not connected; a finished run keeps its result.
            if (_isRunning)
                _isConnected = false;
            _isRunning = false;
            if (_JoyLinkSession > 0)
                JDConfig.getInstance().release(_JoyLinkSession);
            if (_UDPServer != null)
            {
                // Closing makes a blocked receive throw, so the receiver thread sees the closed
                // socket and leaves its loop.
                _UDPServer.disconnect();
                _UDPServer.close();
            }
            _JoyLinkSession = 0;
            _UDPServer = null;

            Tools.Log_2.Print(2, "Joy Link Stop !!");
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    private static void SendbroadCast()
    {
        try
        {
            Tools.Log_2.Print(2, "Joy Link Start");
            byte[] ExInfo = new byte[1024];
            // Both flags are reset before the session opens, so IsConnected reads false for the
            // whole new run.
            _isConnected = false;
            _isRunning = true;

            _JoyLinkSession = JDConfig.getInstance().init(0, _TimeOut);
            JDConfig.getInstance().startWifiConfig(_JoyLinkSession, _SSID, _SSID.length(), _Password, _Password.length(), _SecertKey, _SecertKey.length(), ExInfo);
            // Captured so the loop can tell its own session from one opened by a later Start.
            final long Session = _JoyLinkSession;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        long CurrentTime = System.currentTimeMillis();
                        do
                        {
                            long SpentTime = (System.currentTimeMillis() - CurrentTime);
                            // The loop ends on timeout, when the receiver sets _isRunning false
                            // after an "ok" reply, or when Stop or a new Start has replaced this
                            // session. OnFinish then reports _isConnected.
                            if ((SpentTime >= _TimeOut) || (_isRunning == false) || (_JoyLinkSession != Session))
                                break;
                            JDConfig.getInstance().loop(Session);
                            Thread.sleep(3);

                            // SpentTime runs from 0 up to _TimeOut milliseconds and is reported on
                            // this background thread.
                            if (_Callback != null)
                                _Callback.OnProgress((int)SpentTime, _TimeOut);
                        }
                        while (true);
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                    }
                    finally
                    {
                        try
                        {
                            // Runs in a finally block, so every loop thread reports once, even
                            // after an exception or when a new Start replaced it.
                            if (_Callback != null)
                                _Callback.OnFinish(_isConnected);
                            // Only a run that timed out is stopped here: the receiver stops a
                            // run that got its answer, and Stop has already ended the others.
                            if (_isRunning && (_JoyLinkSession == Session))
                                Stop();
                        }
                        catch (Exception ex)
                        {
                            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                        }
                    }
                }
            }).start();

            Tools.Log_2.Print(2, "Sending JoyLink broadCast");
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    private static void ReceiveUDPBroadCast()
    {
        try
        {
            if (_UDPServer != null)
                return;
            // If the port is already bound, the exception is logged and no receiver runs for this
            // Start.
            _UDPServer = new DatagramSocket(8208);
            // The one-second timeout makes receive return regularly so the loop condition is
            // checked again.
            _UDPServer.setSoTimeout(1000);
            final DatagramSocket Server = _UDPServer;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Datagrams longer than 128 bytes are truncated to fit this buffer.
                        byte[] buf = new byte[128];
                        DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
                        while ((_UDPServer == Server) && (Server.isClosed() == false) && (_isRunning))
                        {
                            try
                            {
                                Server.receive(receivePacket);
                                String ReceiveData = new String(receivePacket.getData());
                                // The check is case-insensitive and matches "ok" anywhere in the
                                // text.
                                if (ReceiveData.toLowerCase().contains("ok"))
                                {
                                    _isConnected = true;
                                    _isRunning = false;
                                }
                            }
                            catch (Exception ex) { }
                        }
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
                    }
                    finally
                    {
                        // The receiver stops the run whose answer it got; a socket that Stop
                        // closed or a new Start replaced is left alone.
                        if (_isConnected && (_UDPServer == Server))
                            Stop();
                    }
                }
            }).start();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Stays true after a successful run until the next Start resets it.
     */
    public static boolean IsConnected()
    {
        try
        {
            return _isConnected;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            return false;
        }
    }

    /**
     * Progress callback interface
     */
    public static abstract class ProgressCallback
    {
        /**
         * Called from the session thread about every 3 ms with the time spent and the timeout,
         * both in milliseconds.
         */
        public abstract void OnProgress(int CostTime, int Timeout);
        public abstract void OnFinish(boolean IsSuccess);
    }
}
