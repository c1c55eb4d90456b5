/*
 * Runs UDP multicast and TCP servers that hand each peer's incoming bytes to a SocketListener on a
 * SocketThread of its own. A TCP server accepts sockets on a background thread and starts one
 * SocketThread per connection, which loops reading until the peer closes or an idle limit passes.
 * A UDP server receives datagrams and starts one short-lived SocketThread per datagram. RemoteHost
 * is the per-peer handle a listener answers through, by datagram or by socket write. SocketThread
 * resets keep-alive to false before each session; the servers' PostCallback hooks, stored in the
 * listener's func_PostProcess, close non-keep-alive TCP hosts or pool keep-alive UDP hosts, which
 * an ACK thread pings every 15 seconds.
 */
package com.torsavio.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class NetServer {
	/**
	 * One enclosing instance serves the factory methods below, since UDPServer, TCPServer and
	 * SocketThread are inner classes and need an outer object to be created.
	 */
	private static final NetServer _thisIterator = new NetServer();
	/**
	 * Fifteen seconds is both the idle limit after which a UDP host counts as closed in IsClosed
	 * and the interval at which ACKProcessor pings pooled UDP hosts.
	 */
	private static final int _DefaultConectionTimeOut = 15;// ~ seconds
	
	/**
	 * Private so that _thisIterator stays the only instance.
	 */
	private NetServer() {}	
	
	//USING...
	public static class RemoteHost
	{
		/**
		 * One peer, reached over UDP when _UDPServer and _UDPSocket are both set, or over TCP when
		 * _TCPSocket is set. SocketThread.run forces _IsKeepAlive to false before each session, so
		 * a listener must set it true to keep a TCP host open past PostCallback or to let a UDP
		 * host into its server's pool.
		 */
		public boolean _IsKeepAlive = false;
		public boolean _IsWebClient = false;
		/**
		 * Stays -1 unless set; TCPServer sets it to 0 for accepted connections.
		 */
		public int _ID = -1;

		/**
		 * ClearData resets _ContentLength and _Text, while _Auth and _EncodeMethod last until
		 * Reset.
		 */
		public int _ContentLength = -1;
		public JSONObject _Auth = null;			
		public String _EncodeMethod = "";		
		public String _Text = "";
		
		/**
		 * UDP peers share the server's socket, so _UDPSocket holds only the peer's address, port
		 * and last datagram, and Close just drops both references.
		 */
		public UDPServer _UDPServer = null;
		public UDPSocket _UDPSocket = null;
		
		
		/**
		 * _TCPServer stays set after Close, so SocketThread.ShutDown can still take the thread off
		 * the server's list.
		 */
		public TCPServer _TCPServer = null;
		public Socket _TCPSocket = null;		
		
		/**
		 * Encodes as UTF-8 and, if the first send reports failure, tries exactly once more;
		 * encoding errors are logged and give false.
		 */
		public boolean SendData(String data) {
			try {				
				if(SendData(data.getBytes("UTF-8")) == false) {
					return SendData(data.getBytes("UTF-8"));
				}else {
					return true;
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				return false;
			}			
		}
			
		/**
		 * Returns true when the datagram send or the socket write did not throw; false when no
		 * transport is attached or the write fails, with write errors swallowed without logging.
		 */
		public boolean SendData(byte[] data, int offset, int len) {
			try {				
				// A UDP host is answered with a datagram, a TCP host with a write on its socket.
				if(_UDPServer != null && _UDPSocket != null) {
					return _UDPServer.SendData(data, _UDPSocket._Address, _UDPSocket._Port);
				}						
				if(_TCPSocket != null && _TCPSocket.isConnected() == true) {	
					OutputStream out = _TCPSocket.getOutputStream();	
					out.write(data, offset, len);
					out.flush();
					return true;
				}
			} catch (Exception e) {}
			return false;		
		}
			
		public boolean SendData(byte[] data, int len) {		
			try {			
				return SendData(data, 0, len);
			} catch (Exception e) {
				return false;
			}
		}
			
		/**
		 * A null array gives false rather than an exception; otherwise the whole array is sent
		 * from offset 0.
		 */
		public boolean SendData(byte[] data) {	
			if(data == null) { return false; }
			try {			
				return SendData(data, 0, data.length);
			} catch (Exception e) {
				return false;
			}
		}
			
		/**
		 * Clears per-message data only, including the held datagram bytes of a UDP host; auth and
		 * encoding survive.
		 */
		public void ClearData() {
			try {
				_ContentLength = -1;
				_Text = "";
				if(_UDPSocket != null) {_UDPSocket._Data = null;}	
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}			
		}

		/**
		 * Clears auth, encoding and message data but leaves the transport attached.
		 */
		public void Reset() {
			try {			
				_Auth = null;
				_EncodeMethod = "";
				ClearData();
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		
		/**
		 * UDP hosts report the server socket's local address, since they have no socket of their
		 * own; null when no transport is attached or the TCP socket is not connected.
		 */
		public InetAddress GetLocalAddress() {
			try {			
				if(_UDPServer != null) {
					return _UDPServer.GetServerSocket().getLocalAddress();
				}else if(_TCPSocket != null && _TCPSocket.isConnected() == true) {
					return _TCPSocket.getLocalAddress();
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());				
			}
			return null;
		}
		
		/**
		 * A UDP host counts as closed once its last activity is older than
		 * _DefaultConectionTimeOut: 16 000 ms ago gives 16000 > 15000 and true. A host with no
		 * transport is closed too; errors fall through to false.
		 */
		public boolean IsClosed() {
			try {			
				if(_TCPSocket == null && _UDPSocket == null) { return true; }
				if(_TCPSocket != null && _TCPSocket.isClosed() == true) { return true; }
				if(_UDPSocket != null && _UDPSocket.IsActive(_DefaultConectionTimeOut) == false) { return true; }			
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;			
		}
		
		/**
		 * Reset runs first. The TCP socket is closed and dropped only if connected, and the UDP
		 * references are dropped only when both are set; once both transports are gone, IsClosed
		 * returns true.
		 */
		public void Close() {
			try {	
				Reset();
				if(_TCPSocket != null && _TCPSocket.isConnected() == true)
				{
					_TCPSocket.close();
					_TCPSocket = null;
				}
				if(_UDPServer != null && _UDPSocket != null) {
					_UDPServer = null;
					_UDPSocket = null;
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		
		/**
		 * Takes a UDP host out of its server's keep-alive pool; TCP hosts are left untouched.
		 */
		public void Release() {
			try {			
				if(_UDPServer != null && _UDPSocket != null) {
					_UDPServer.Remove(this);
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
	}	
	
	/**
	 * Address, port and payload of a UDP peer with the time it was last heard from; _ActiveTime
	 * starts at construction and is moved forward by keep-alive datagrams and by PostCallback.
	 */
	public static class UDPSocket
	{
		public int _Port=-1;
		public InetAddress _Address=null;
		public byte[] _Data=null;
		private long _ActiveTime = System.currentTimeMillis();

		UDPSocket(InetAddress address, int port, byte[] data) {
			this._Address = address;
			this._Port = port;
			this._Data = data;
			Tools.Log_2.Print(1, "UDP Socket created : " + port);
		}

		 public void SetActiveTime(long time) {
			 try {			
				 _ActiveTime = time;
			 } catch (Exception e) {
				 Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			 }
		}

		// timeout is given in seconds
		public boolean IsActive(int timeout)
		{
			try {			
				// Inclusive bound: with timeout 15, a gap of exactly 15 000 ms still counts as
				// active.
				if(System.currentTimeMillis() - _ActiveTime <= (timeout*1000)) {
					return true;
				}else {
					return false;
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			// After an error the peer is treated as active, so it is not dropped.
			return true;
		}
	}

	
	/**
	 * Base for command handlers: ProcessCommand takes a parsed JSON command with its raw text and
	 * returns a String, and Bind collects objects a subclass can reach through _BindObjects.
	 */
	public static abstract class ICommandProcessor
	{
		protected ArrayList<Object> _BindObjects = new ArrayList<Object>();

		protected void Bind(Object o)
		{
			_BindObjects.add(o);
		}

		public abstract String ProcessCommand(JSONObject json, String data);
	}
	
	/**
	 * Callbacks SocketThread drives per session: OnSocketConnected once at start, OnSocketData per
	 * chunk read or for the single datagram, and OnSocketDisconnect once from ShutDown. The data
	 * array may be reused for the next read, so only the first len bytes are valid and must be
	 * copied to be kept.
	 */
	public static abstract class SocketListener
	{		
		/**
		 * Each TCPServer, and each UDPServer built with auto-release, overwrites func_PostProcess,
		 * so a listener shared by two servers keeps only the last one's hook.
		 */
		public SocketListenerCallbackFunction func_PreProcess=null;
		public SocketListenerCallbackFunction func_PostProcess=null;
	 
		public void OnSocketConnected(RemoteHost host){}
		public abstract void OnSocketData(RemoteHost host, byte[] data, int len);
		public void OnSocketDisconnect(RemoteHost host){}
	}
	
	
	
	//UDP MULTICAST FUNCTION
	public static UDPServer CreateUDPServer(int port, SocketListener listener, boolean enableAutoRelease_NoKeepAlive) {
		// With enableAutoRelease_NoKeepAlive set, the server gets a keep-alive pool and a
		// PostCallback; the socket exists only for a non-null listener, otherwise run does
		// nothing.
		return _thisIterator.new UDPServer(port, listener, enableAutoRelease_NoKeepAlive);
	}
	
	
	//CLIENT FUNCTION
	public static SocketThread CreateTCPThread(SocketListener listener, int timeout_ms) {
		// timeout_ms is the idle limit of the read loop; 0 disables it, as UDP datagram threads
		// use.
		return _thisIterator.new SocketThread(listener, timeout_ms);
	}
	
	public static TCPServer CreateTCPServer(int port, int clientBreakTimeout_ms, SocketListener listener) {
		// clientBreakTimeout_ms is both each accepted socket's read timeout (30 s when 0 or less)
		// and the idle limit of its SocketThread.
		return _thisIterator.new TCPServer(port, clientBreakTimeout_ms,listener);
	}
	
	
	//UDP MULTICAST PROCESS
	public class UDPServer extends Thread {
		/**
		 * Receives datagrams on one MulticastSocket and starts a SocketThread per datagram;
		 * _Clients is an optional pool of 65 536 lists, one per first-two-octet prefix, which has
		 * no slots unless auto-release is enabled.
		 */
		public String _Name = "";
		private int _Port = 0;
		private MulticastSocket _Server = null;		
		
		private ArrayList<String> _MulticastGroup = new ArrayList<String>();
		private ArrayList<ArrayList<RemoteHost>> _Clients = new ArrayList<ArrayList<RemoteHost>>();
		/**
		 * Datagrams longer than 4 KiB are truncated on receive, and SendMulticastData does not
		 * send them.
		 */
		private final int _MaxBufferSize = 4*1024;
		
		private boolean _IsRunning = false;
		private SocketListener _Listener = null;
		private PostCallback _func_PostCallback = null;
		private ACKProcessor _ACKProcessor = null;
		/**
		 * Flag that Remove polls so that Remove calls take turns.
		 */
		private boolean _IsLock = false;	
		
		public UDPServer(int port, SocketListener listener, boolean enableAutoRelease_NoKeepAlive) {
			try {
				_Port = port;
				_Listener = listener;
				if(_Listener != null) {
					Properties sysprops = System.getProperties();
					// Requested before the socket is created; FindContainer can only index dotted
					// IPv4 addresses.
					sysprops.setProperty("java.net.preferIPv4Stack",  "true");
					System.setProperties(sysprops);
					_Server = new MulticastSocket(_Port);
					// receive wakes at least every 10 s with a timeout, which the loop in run
					// swallows, so _IsRunning is checked again.
					_Server.setSoTimeout(10 * 1000);
					// TTL 1 keeps multicast datagrams from being forwarded past the local network.
					_Server.setTimeToLive(1);
					if(enableAutoRelease_NoKeepAlive == true)
					{
						// one slot per first-two-octet address prefix
						int i = 0;
						while(i<0x10000) {
							_Clients.add(null); i++;
						}
						// run starts the ACK thread only when this callback exists, so pinging is
						// tied to auto-release.
						_func_PostCallback = new PostCallback(this);
						_Listener.func_PostProcess = _func_PostCallback;
					}
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
				
		/**
		 * The group is recorded before joining so ShutDown leaves it and SendMulticastData targets
		 * it, even if the join then fails.
		 */
		public void Join(String address) {
			try {			
				if(_Server != null) {
					_MulticastGroup.add(address);
					_Server.joinGroup(InetAddress.getByName(address));
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		
		/**
		 * Sends the whole array as one datagram; false only when there is no socket or the send
		 * throws.
		 */
		public boolean SendData(byte[] data, InetAddress addr, int port) {
			try {
				if(_Server != null) {          
					DatagramPacket packet = new DatagramPacket(data, data.length, addr, port);
					_Server.send(packet);
					return true;
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}		
			return false;
		}
		
		/**
		 * Sends one copy to each joined group on this server's own port; empty or over-4 KiB
		 * payloads are dropped silently.
		 */
		public void SendMulticastData(byte[] data) {
			try {
				if(data.length > 0 && data.length <= _MaxBufferSize) {
					if(_MulticastGroup.size() > 0) {
						Iterator<String> groups = _MulticastGroup.iterator();
						while (groups.hasNext())
						{
							String group = groups.next();
							DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(group), _Port);
							_Server.send(packet);									
						}
					}
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		
		/**
		 * Counts keep-alive hosts across all pools, skipping empty slots; with auto-release off
		 * there are no pools and this gives 0.
		 */
		public int GetKeepAliveCount() {
			try {			
				int count = 0;
				Iterator<ArrayList<RemoteHost>> pools = _Clients.iterator();
				while (pools.hasNext()) {
					ArrayList<RemoteHost> hosts = pools.next();
					if(hosts != null) {
						Iterator<RemoteHost> clients = hosts.iterator();
						while (clients.hasNext()) {
							RemoteHost client = clients.next();
							if(client != null && client._IsKeepAlive) {
								count++;
							}
						}
					}
				}
				return count;
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return 0;
		}
		
		/**
		 * Each datagram is copied to its exact length because the buffer is reused by the next
		 * receive. A one-byte datagram from a pooled host is a keep-alive: it refreshes that host
		 * and is answered with a single zero byte. Any other datagram gets its own SocketThread
		 * with no idle limit.
		 */
		@Override
		public void run() {
			try		
			{    
				if(_Server != null) {
					Tools.Log_2.Print(1, "UDPServer actived at port : " + _Port);
					_IsRunning = true;
					if(_func_PostCallback != null) {
						_ACKProcessor = new ACKProcessor(this);
						_ACKProcessor.start();
					}
					byte[] buffer = new byte[_MaxBufferSize];						
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					while (_IsRunning)	
					{
						if (_Server.isClosed()) {break;}   
						if(_Server.getReceiveBufferSize() > 0) {
							try {								
								_Server.receive(packet);
								if (_Listener != null)
								{
									byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
									// A one-byte datagram from a peer that is not pooled, or with
									// pooling off, is not a keep-alive and reaches the listener
									// like any other.
									if(data.length == 1) {
										RemoteHost host = FindHost(packet);
										if(host != null && host._UDPSocket != null) {
											host._UDPSocket.SetActiveTime(System.currentTimeMillis());
											host.SendData("\0");
											continue;//ack
										}
									}
									SocketThread t = CreateTCPThread(_Listener, 0);
									// Setting both UDP fields makes the SocketThread take its
									// datagram branch and makes SendData reply by datagram to the
									// sender's address and port.
									t._Host._UDPServer = this;
									t._Host._UDPSocket = new UDPSocket(packet.getAddress(), packet.getPort(), data);
									t.start();
								}
							}catch(Exception eTime) {}
						}
					}
					Tools.Log_2.Print(1, "UDPServer de-actived at port : " + _Port);
				}
			} catch (Exception e) {
				// Errors that mention a closed socket are expected on shutdown and are not logged.
				if(e.getMessage().contains("closed") == false) {
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			} finally {
				// Cleared in finally so ShutDown's wait on _IsRunning ends however the loop exits;
				// the ACK thread is stopped with it.
				_IsRunning = false;
				if(_ACKProcessor != null) { _ACKProcessor.Release(); }
				Tools.Log_2.Print(1, "UDPServer stop listening");
			}
		}

		/**
		 * Maps an IPv4 address to its pool by the first two octets: octets 10 and 20 give (10 <<
		 * 8) + 20 = 2580. The pool is created on first use. With no pools, or an address that does
		 * not parse as dotted decimal, null is returned.
		 */
		private ArrayList<RemoteHost> FindContainer(InetAddress address) {
			try {
				if(address!=null && _Clients.size() > 0) {
					String[] nums = address.getHostAddress().split("\\.");
					int a = Integer.parseInt(nums[0]);
					int b = Integer.parseInt(nums[1]);
					int idx = (a<<8) + b;
					ArrayList<RemoteHost> hosts = _Clients.get(idx);
					if(hosts == null) {
						hosts = new ArrayList<RemoteHost>();
						_Clients.set(idx, hosts);
					}
					return hosts;
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return null;
		}
		
		/**
		 * Matches on address alone, so a host from any port counts; PostCallback uses it to find
		 * an already pooled peer.
		 */
		private RemoteHost FindHost(ArrayList<RemoteHost> hosts, InetAddress address) {
			if(hosts != null && address != null) {
				try {
					Iterator<RemoteHost> clients = hosts.iterator();
					while (clients.hasNext()) {
						RemoteHost client = clients.next();
						if(client._UDPSocket!=null && client._UDPSocket._Address.equals(address)) {
							return client;
						}
					}
				} catch (Exception e) {
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}	
			}			
			return null;
		}
		
		/**
		 * Matches address and port, so a keep-alive from a new source port of a pooled address is
		 * not recognized here.
		 */
		private RemoteHost FindHost(DatagramPacket packet) {
			try {			
				InetAddress address = packet.getAddress();
				ArrayList<RemoteHost> hosts = FindContainer(address);
				if(hosts != null) {
					Iterator<RemoteHost> clients = hosts.iterator();
					while (clients.hasNext()) {
						RemoteHost client = clients.next();
						if(client._UDPSocket!=null) {
							if(client._UDPSocket._Address.equals(address) && client._UDPSocket._Port == packet.getPort()) {
								return client;
							}
						}
					}
				}				
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return null;
		}
		
		//USING LISTEST THREAD...
		public void Remove(RemoteHost host)
		{
			// Waits while another Remove holds _IsLock, polling every 100 ms, then removes the
			// first pooled entry with the same address, ports not compared; the flag is released
			// after the catch, so also after an error.
			try {		
				if(host == null || host._UDPSocket == null) {
					return;
				}
				while(_IsLock == true)
				{
					sleep(100);
				}
				_IsLock = true;
				ArrayList<RemoteHost> hosts = FindContainer(host._UDPSocket._Address);
				if(hosts != null) {
					Iterator<RemoteHost> clients = hosts.iterator();
					while (clients.hasNext()) {
						RemoteHost client = clients.next();
						if(client._UDPSocket!=null && client._UDPSocket._Address.equals(host._UDPSocket._Address)) {
							// The break comes right after remove because the iterator would throw
							// on its next step once the list has changed.
							hosts.remove(client); break;
						}
					}
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			this._IsLock = false;
		}
		
		public void Remove(SocketThread t)
		{
			try {
				if(t != null && t._Host != null) {
					// Only keep-alive hosts were ever added to a pool, so only those need to be
					// taken out again; before Close, which drops the address the pool is found by.
					if(t._Host._IsKeepAlive) {
						this.Remove(t._Host);
					}
					t._Host.Close();
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}			
		}
		
		/**
		 * Leaves every joined group and closes the socket so run stops receiving, then blocks
		 * until run has cleared _IsRunning; a server that never ran returns at once.
		 */
		public void ShutDown() {
			try {			
				if(_Server != null) {
					if(_Server.isClosed() == false)	{
						Iterator<String> groups = _MulticastGroup.iterator();
						while (groups.hasNext()) {
							String group = groups.next();
							_Server.leaveGroup(InetAddress.getByName(group));
						}
						_Server.close();
						while(_IsRunning == true) {
							sleep(1);
						}
						Tools.Log_2.Print(2, "UDPServer is shuting down");	
					}
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}			
		}
		
		public boolean IsRunning() {
			try {			
				Tools.Log_2.Print(0, "UDPServer is running : " + _IsRunning);
				return _IsRunning;
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				return false;
			}		
		}

		/**
		 * Also serves RemoteHost.GetLocalAddress for UDP hosts.
		 */
		public DatagramSocket GetServerSocket() {
			try {			
				return _Server;
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				return null;
			}			
		}
		
		public SocketListener GetSocketListener() {
			try {			
				return _Listener;
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				Tools.Log_2.Print(0, "UDPServer has no listener");
				return null;
			}		
		}
		
		/**
		 * Adds a keep-alive host that is not yet pooled, matched by address, and refreshes the
		 * active time of one already pooled; non-keep-alive hosts are never added.
		 */
		private class PostCallback implements SocketListenerCallbackFunction {
			private UDPServer _Server = null;
			public PostCallback(UDPServer s) {
				_Server = s;
			}
			
			public void OnCalled(RemoteHost host) {
				try {
					if(_Server==null || host==null || host._UDPSocket==null || host._UDPSocket._Address == null) { return; }
					ArrayList<RemoteHost> hosts = _Server.FindContainer(host._UDPSocket._Address);
					if(hosts != null) {
						RemoteHost client = _Server.FindHost(hosts, host._UDPSocket._Address);
						if(client == null)
						{
							if(host._IsKeepAlive == true) {
								hosts.add(host);
							}
						}else
						{
							client._UDPSocket.SetActiveTime(System.currentTimeMillis());
						}
					}
				} catch (Exception e) {
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
		}

		/**
		 * Every _DefaultConectionTimeOut seconds sends a single zero byte to each pooled host. It
		 * checks the clock every millisecond, so Release stops it within about that time.
		 */
		class ACKProcessor extends Thread {
			private UDPServer _Server = null;
			/**
			 * The ACK thread's own flag, shadowing the server's _IsRunning.
			 */
			private boolean _IsRunning = false;
			
			public ACKProcessor(UDPServer s) {
				_Server = s;
			}

			public void run() {
				try {
					long tick = System.currentTimeMillis();
					_IsRunning = true;
					while(_IsRunning==true) {
						sleep(1);
						long curr = System.currentTimeMillis();
						long pass = curr - tick;
						if(pass >= _DefaultConectionTimeOut * 1000) {
							Iterator<ArrayList<RemoteHost>> pools = _Server._Clients.iterator();
							while (pools.hasNext()) {
								ArrayList<RemoteHost> clients = pools.next();
								if(clients != null) {
									sleep(1);
									Iterator<RemoteHost> iter = clients.iterator();
									while (iter.hasNext()) {
										RemoteHost client = iter.next();
										client.SendData("\0");								
									}
								}							
							}
							// tick moves to the time read before the round, so rounds start 15 s
							// apart however long sending took: a round due at 15 000 ms puts the
							// next at 30 000 ms.
							tick = curr;
						}
					}
				} catch (Exception e) {
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}	
			}
			
			public void Release() {
				try {			
					_IsRunning = false;
				} catch (Exception e) {
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
		}
	}
	
	//TCP ASYNC CONNECTION FUNCTION
	public class TCPServer extends Thread
	{
		/**
		 * Accepts TCP connections on a ServerSocket and keeps each connection's SocketThread in
		 * _Sockets until it ends, is kicked or is removed on shutdown.
		 */
		public String _Name = "";
		/**
		 * Lets the accept thread's anonymous Runnable refer to this server, where this would mean
		 * the Runnable.
		 */
		private TCPServer _thisIterator = null;
		private ServerSocket _Server = null;
		private int _Port = 0;
		private int _TimeOut = 15*1000;
		private boolean _IsRunning = false;
		/**
		 * Copy-on-write, so the accept thread can add while other threads iterate over snapshots,
		 * count or remove.
		 */
		private CopyOnWriteArrayList<SocketThread> _Sockets = new CopyOnWriteArrayList<SocketThread>();

		private PostCallback _func_PostCallback = null;
		private SocketListener _Listener = null;

		/**
		 * The ServerSocket is bound here, so a port in use leaves _Server null and run returns
		 * without listening; without a listener no socket is created.
		 */
		public TCPServer(int port, int clientBreakTimeout_ms, SocketListener listener)
		{
			try {
				_func_PostCallback = new PostCallback(this);
				_thisIterator = this;
				_Port = port;
				_TimeOut = clientBreakTimeout_ms;
				_Listener = listener;
				if(_Listener != null) {
					_Listener.func_PostProcess = _func_PostCallback;
					_Server = new ServerSocket(_Port);
				}				
			} catch (IOException e) {
				_Server = null;
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}			
		}
			
		public int GetConnectionCount() {
			try {			
				return _Sockets.size();
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return 0;
		}
		
		/**
		 * Counts threads whose host has set keep-alive; Remove logs this number.
		 */
		public int GetKeepAliveCount() {
			try {			
				int count = 0;
				Iterator<SocketThread> sockets = _Sockets.iterator();
				while (sockets.hasNext()) {
					SocketThread t = sockets.next();
					if(t != null && t._Host._IsKeepAlive) {
						count++;
					}
				}
				return count;
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return 0;
		}
		
		@Override
		public void run()
		{
			try {
				if(_Server == null){
					return;
				}
	
				Tools.Log_2.Print(1,"TcpServer actived at port : "+_Port);
				// Accepting runs on a separate thread, so run() returns right away while the
				// server keeps listening; it counts as running from here, so a caller of run()
				// sees IsRunning() at once.
				_IsRunning = true;
				new Thread(new Runnable() {
					public void run()
					{
						try
						{
							while(_IsRunning == true)
							{
								if(_Server.isClosed() == true){break;}
								Thread.sleep(1);
								// accept blocks until a client arrives; ShutDown closing the
								// socket makes it throw, ending the loop through the catch below.
								Socket socket = _Server.accept();
								if(socket != null)
								{
									socket.setKeepAlive(true);
									socket.setTcpNoDelay(true);
									// The read timeout bounds each blocking read in SocketThread
									// so its idle check still runs; 30 s is used when no positive
									// timeout was given.
									socket.setSoTimeout(_TimeOut <= 0 ? (30 * 1000) : _TimeOut);
									
									Tools.Log_2.Print(0,"TcpServer get connection from : "+socket.getInetAddress().getHostAddress());
									// Each connection's thread uses the server timeout as its idle
									// limit and this server as owner, so ShutDown(true) takes it
									// off _Sockets.
									SocketThread t = CreateTCPThread(_Listener, _TimeOut);
									t._Host._ID = 0;
									t._Host._TCPServer = _thisIterator;
									t._Host._TCPSocket = socket;
									t.start();
									_Sockets.add(t);
								}
							}
							Tools.Log_2.Print(1,"TcpServer de-actived at port : "+_Port);
						}
						catch(Exception ex)
						{
							// A message mentioning closed is the normal result of ShutDown and is
							// not logged.
							if(ex.getMessage().contains("closed") == false)
							{
								Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
							}
						}
						finally
						{
							// Always cleared, so ShutDown's wait ends.
							_IsRunning = false;
							Tools.Log_2.Print(1,"TcpServer stop listening");
						}
					}
				}).start();
			} catch (Exception e) {}
		}
			
		/**
		 * Indexes the current list; an index out of range gives null.
		 */
		public SocketThread Get(int index) {
			try {
				if(index>=0 && index<_Sockets.size()) {
					return _Sockets.get(index);
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return null;
		}
			
		//USING LISTEST THREAD...
		public void Remove(SocketThread t) {
			// Closes the socket if still attached, then drops the thread from the list; a thread
			// not in the list is ignored.
			if(t==null) { return; }
			try {			
				if(t._Host._TCPSocket != null) {
					t._Host._TCPSocket.close();
					Tools.Log_2.Print(0,"TcpServer remove connection from : "+t._Host._TCPSocket.getInetAddress());
				}
				_Sockets.remove(t);
				Tools.Log_2.Print(2,"TcpServer remove connection, connecting count : "+GetKeepAliveCount());
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}		
		}
			
		/**
		 * Each thread is shut down with removeFromServer false so none calls back into Remove
		 * during the walk, and the list is cleared in one step afterwards.
		 */
		public void RemoveAll() {
			try {
				if(_Sockets != null) {
					Iterator<SocketThread> iter = _Sockets.iterator();
					while (iter.hasNext())
					{
						SocketThread t = iter.next();
						if(t == null) { continue; }
						t.ShutDown(false);
					}
					_Sockets.clear();
				}
				Tools.Log_2.Print(2,"Remove All Clinet");
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}		
		}
			
		/**
		 * The keyword is matched as a substring of InetAddress.toString(), of the form
		 * hostname/address, so part of an address kicks every peer sharing it. Matches are
		 * collected first, then shut down with removal; an empty keyword kicks nobody.
		 */
		public void Kick(String keyword) {
			try {
				if(keyword.length() <= 0){
					return;
				}
				ArrayList<SocketThread> sockets = new ArrayList<SocketThread>();
				Iterator<SocketThread> iter = _Sockets.iterator();
				while (iter.hasNext()) {
					SocketThread t = iter.next();
					if(t!=null && t._Host._TCPSocket!=null) {
						if(t._Host._TCPSocket.getInetAddress().toString().contains(keyword))	{
							sockets.add(t);
						}
					}
				}
				iter = sockets.iterator();
				while (iter.hasNext()) {
					SocketThread t = iter.next();
					t.ShutDown(true);
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}		
		}
			
		/**
		 * Closes the listener and waits for the accept thread to stop, so no connection is added
		 * while RemoveAll shuts down the rest; RemoveAll runs even when the server was already
		 * closed.
		 */
		public void ShutDown() {
			try {
				if(_Server != null) {
					if(_Server.isClosed() == false)	{
						_Server.close();
						while(_IsRunning == true) {
							sleep(1);
						}
						Tools.Log_2.Print(2, "TcpServer is shuting down");						
					}
				}
				RemoveAll();
				Tools.Log_2.Print(2, "TcpServer ShutDown");
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}			
		}
		
		public boolean IsRunning() {
			try {
				return _IsRunning;
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}	
			Tools.Log_2.Print(0,"TcpServer is running : "+_IsRunning);
			return false;
		}
		
		public ServerSocket GetServerSocket() {
			try {			
				return _Server;
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				return null;
			}	
		}
		
		public SocketListener GetSocketListener() {
			try {
				return _Listener;
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}	
			Tools.Log_2.Print(0, "TcpServer has no listener");
			return null;
		}
		
		/**
		 * Closes any host the listener did not mark keep-alive.
		 */
		private class PostCallback implements SocketListenerCallbackFunction
		{
			private TCPServer _Server = null;
			public PostCallback(TCPServer s)
			{
				_Server = s;
			}
				
			public void OnCalled(RemoteHost host)
			{
				if(host == null){return;}
				try {
					if(host._IsKeepAlive == false) {
						host.Close();
					}
				} catch (Exception e){
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
		}
	}
	
	//MULTITHREAD ASYNC METHOD
	public class SocketThread extends Thread
	{
		/**
		 * Runs one session for one host, a single datagram for UDP or a read loop for TCP, then
		 * ShutDown(true).
		 */
		public RemoteHost _Host = null;
		public SocketListener _Listener = null;
		/**
		 * Idle limit in milliseconds for the TCP read loop; 0 or less disables it.
		 */
		public int _DataTimeOut = 0;//~no timeout
		
		
		public SocketThread(SocketListener listener, int timeout_ms) {
			try {			
				this._Listener = listener;
				this._DataTimeOut = timeout_ms;
				_Host = new RemoteHost();
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
			
		/**
		 * Polls isConnected up to 10 times, 100 ms apart, so it waits about one second at most.
		 * With no socket attached the final check throws, which is logged, and false is returned.
		 */
		public boolean WaitForConnected(int timeout_msec) {
			try {			
				if(_Host._TCPSocket != null) {
					int index = 0;
					while(index < 10 && _Host._TCPSocket.isConnected() == false) {
						Thread.sleep(100);
						index++;
					}
				}
				return _Host._TCPSocket.isConnected();
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
			
		/**
		 * Keep-alive is reset before OnSocketConnected, so each session starts unpooled and only
		 * the listener can turn it on. A UDP host gets its one datagram in a single OnSocketData
		 * call; a TCP host loops until the peer closes, the connection resets or the idle limit
		 * passes. finally always runs ShutDown(true).
		 */
		public void run()
		{
			try {
				if(_Host == null || _Listener == null) {return;}
				sleep(1);
				_Host._IsKeepAlive = false;
				_Listener.OnSocketConnected(_Host);
				if(_Host._UDPServer != null && _Host._UDPSocket != null) {
					byte[] data = _Host._UDPSocket._Data;
					_Listener.OnSocketData(_Host, data, data.length);
				}else if(_Host._TCPSocket != null && _Host._TCPSocket.isConnected() == true) {
					long tick = System.currentTimeMillis();
					// One 16 KiB buffer is reused for every read, and the receive buffer is sized
					// to match.
					byte[] data = new byte[1024*16];
					InputStream in = _Host._TCPSocket.getInputStream();
					
					Tools.Log_2.Print(1,"TCP client connected : "+_Host._TCPSocket.getInetAddress());
					Tools.Log_2.Print(1,"TCP client data time out : "+_DataTimeOut);
					try {
						_Host._TCPSocket.setTcpNoDelay(true);
						_Host._TCPSocket.setKeepAlive(true);
						_Host._TCPSocket.setReceiveBufferSize(data.length);
						_Host._TCPSocket.setTrafficClass(16);
					}catch(Exception connExcept) {}
					while (_Host._TCPSocket.isConnected() == true && _Host._TCPSocket.isClosed() == false)
					{
						try {							
							long curr = System.currentTimeMillis();
							int len = 0;
							int count = in.available();
							if(count > 0) {								
								// Reads at most what is already buffered and at most the buffer
								// size, so this read does not block.
								if(count >= data.length) count = data.length;
								len = in.read(data, 0, count);
							}else {
								// Nothing buffered: wait for data at most the socket's timeout, so
								// the idle timeout below can still be checked; -1 is the peer's close.
								try {
									len = in.read(data, 0, data.length);
								}catch (SocketTimeoutException idle) {}
								// curr is read again after the wait so idle time includes the time
								// spent blocked.
								curr = System.currentTimeMillis();
							}
							if(len > 0) {
								_Listener.OnSocketData(_Host, data, len);
								tick = curr;
							}
							if(len == 0) {								
								sleep(1);
							}
							// With _DataTimeOut 15 000 and last data at tick 1 000, a wait ending
							// at 16 000 gives 15 000 >= 15 000 and the loop ends.
							if(len < 0 || (_DataTimeOut > 0 && (curr - tick) >= _DataTimeOut)) {
								break;
							}
						}catch (Exception eTime) {
							// A reset connection closes the socket so the loop condition ends the
							// session; other errors just start the next pass.
							if(eTime.getMessage().toLowerCase().contains("connection reset")) {
								_Host._TCPSocket.close();
							}
						}
					}
					Tools.Log_2.Print(1,"TCP client close : "+_Host._TCPSocket.getInetAddress());
					// Cleared so ShutDown closes this host and takes it off its server.
					_Host._IsKeepAlive = false;
				}
			} catch (Exception e) {
			} finally {
				this.ShutDown(true);
			}
		}
		
		/**
		 * OnSocketDisconnect fires at most once because _Listener is cleared after it; a second
		 * ShutDown still runs the close and removal steps.
		 */
		public void ShutDown(boolean removeFromServer) {
			try {
				if(_Listener != null) {
					_Listener.OnSocketDisconnect(_Host);
					_Listener = null;
				}					
				// A pooled UDP host outlives its datagram's thread: its next keep-alive finds it.
				if(_Host != null && (_Host._UDPSocket == null || _Host._IsKeepAlive == false)) {
					if(_Host.IsClosed() == false) {
						_Host.Close();
					}					
					if(_Host._UDPServer != null && removeFromServer == true) {
						_Host._UDPServer.Remove(this);
					}					
					// Close leaves _TCPServer set, so a TCP host is still taken off its server's
					// list here after its socket was dropped.
					if(_Host._TCPServer!= null && removeFromServer == true) {
						_Host._TCPServer.Remove(this);
					}
				}
			} catch (Exception e) {
				// A Socket closed error is expected when the socket is already gone and is not
				// logged.
				if(e.getMessage().contains("Socket closed") == false) {
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}		
		}
	}
	
	

	/**
	 * Hook called with a host; both servers' PostCallback classes implement it and are stored in
	 * SocketListener.func_PostProcess.
	 */
	public interface SocketListenerCallbackFunction {void OnCalled(RemoteHost host);}
}
