/*
 * Receives a media stream, either as a TCP server that announces itself by UDP broadcast on the
 * local subnet or over a UDP socket registered with a cloud server, depending on the constructor
 * used. TCP data arrives through the inner listener and UDP datagrams through the UDP loop. Both
 * go through dataReceived to OnData, which cuts the stream into frames at start codes in one
 * buffer shared by every channel and hands each frame to the video or audio callback. JSON text
 * starting with '{' goes to cmdReceived, which can record a peer address and forwards the object
 * to the command callback. Start launches the chosen path's background thread, and Stop ends it by
 * clearing the server fields.
 */
package com.torsavio.cloud;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * _UseUDP is set only by the constructors, so the mode chosen at construction decides whether
 * Start builds the TCP path or the cloud UDP path.
 */
public class StreamServerTunnel extends AbstractObject.ITunnel {
	/**
	 * Shared by broadcasts, receive loops and sends; Stop closes it and sets it to null, which
	 * ends the UDP loop.
	 */
	private DatagramSocket _UDPServer=null;

	private NetServer.TCPServer  _TCPServer = null;
	private TcpListener   _Listener = new TcpListener();;
	/**
	 * Destination of every broadcast; a system property overrides it, otherwise the constructors
	 * derive a subnet broadcast address from the local IPv4 address.
	 */
	private String	_BroadcastIP=System.getProperty("mycamview.broadcast", "255.255.255.255");
	private int _Port=20001;
	/**
	 * Local UDP port; 0 lets the system pick a free port, which the TCP path then advertises in
	 * set_connect.
	 */
	private int _UDPport=0;
	private int _BroadcastPort=31000;
	/**
	 * Passed unchanged to the TCP server when it is created.
	 */
	private int _TimeOut = 30000;
	private boolean _IsRunning=false;

	private boolean _UseUDP=false;
	private boolean _UseAnnexB=true;
	//用于UDP
	private String _CloudServerName="www.streamhub.example";
	private String _CloudServerIP="";
	private int    _ServerPort=30001;
	/**
	 * Peer learned from a pair_dev or dev_pair command; while the port is 0, every send to it
	 * returns without sending.
	 */
	private String _RemoteIP_UDP="";
	private int		_RemotePort_UDP=0;

	private int     _CurChannel=0;
	/**
	 * Command the TCP loop broadcasts while no client is connected; every Set and Send method
	 * overwrites it, so after SetSSIDname the periodic broadcast carries SSID_NAME until
	 * SetChannel, SetMirror or SetDual changes it.
	 */
	private String	_Command="server_ready";
	private AbstractObject.IVideoDataCallback  _VideoCallback=null;
	private AbstractObject.IAudioDataCallback  _AudioCallback=null;
	private AbstractObject.IJSONObjectCallback  _CommandCallback=null;

	/**
	 * Only sizes the other two buffers: 256 KiB here, so the copy buffer and the frame buffer each
	 * hold 512 KiB.
	 */
	private byte[] _FrameData =new byte[1024*256];
	private byte[] _TempBuffer=new byte[_FrameData.length * 2];
	/**
	 * Holds the frame being assembled; its position is the frame length so far, and
	 * SendFrameBuffer resets it.
	 */
	private ByteBuffer _FrameBuffer=ByteBuffer.allocate(_TempBuffer.length);
	public StreamServerTunnel(int port, boolean useUDP, int timeOut) {
		try {
			//IP地址获取
			String[] ips=Tools.GetLocalIPv4Address().split("\\.");
			if(ips != null)
			_BroadcastIP=System.getProperty("mycamview.broadcast", ips[0]+"."+ips[1]+"."+ips[2]+".255");

			//参数获取
			_UseUDP = useUDP;
			_Port = port;
			_TimeOut = timeOut;

			//初始化
			_Listener._Parent=this;	//绑定Listener

			// Permitting everything lets the constructor and the Set methods do name lookups and
			// socket sends on the calling thread, which the platform otherwise refuses on the main
			// thread.
			android.os.StrictMode.ThreadPolicy policy;
			if (android.os.Build.VERSION.SDK_INT > 9) {
				policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
				android.os.StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Keeps TCP mode but fixes the local UDP port, so set_connect announces udpPort instead of a
	 * system-chosen port.
	 */
	public StreamServerTunnel(int port, int udpPort,int timeOut) {
		try {
			//IP地址获取
			String[] ips=Tools.GetLocalIPv4Address().split("\\.");
			if(ips != null)
				_BroadcastIP=System.getProperty("mycamview.broadcast", ips[0]+"."+ips[1]+"."+ips[2]+".255");

			//参数获取
			_Port = port;
			_UDPport = udpPort;
			_TimeOut = timeOut;

			//初始化
			_Listener._Parent=this;	//绑定Listener

			android.os.StrictMode.ThreadPolicy policy;
			if (android.os.Build.VERSION.SDK_INT > 9) {
				policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
				android.os.StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Always selects UDP mode; the cloud name is resolved here to its first address, and if
	 * resolution fails the exception is logged and the address stays empty.
	 */
	public StreamServerTunnel(String cloudServerName, int port, int timeOut) {
		try {
			//参数获取
			_UseUDP = true;

			_Port = port;
			_TimeOut = timeOut;

			//初始化
			_Listener._Parent=this;	//绑定Listener

			android.os.StrictMode.ThreadPolicy policy;
			if (android.os.Build.VERSION.SDK_INT > 9) {
				policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
				android.os.StrictMode.setThreadPolicy(policy);
			}

			if(_UseUDP) {
				_CloudServerName = cloudServerName;
				_CloudServerIP = InetAddress.getAllByName(_CloudServerName)[0].getHostAddress();
				Tools.Log_2.Print(2, "Resloved Server IP : " + _CloudServerIP);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	public boolean IsAlive()
	{
		// Only the TCP server counts, so in UDP mode this stays false even while the UDP loop
		// runs.
		return (_TCPServer!=null);
	}

	/**
	 * When false, OnData skips the start-code scan and flushes whatever has collected once it
	 * exceeds 32 KiB.
	 */
	public void  UseAnnexB(boolean useAnnexB)
	{
		_UseAnnexB=useAnnexB;
	}

	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback) {
			_VideoCallback=callback;
			Tools.Log_2.Print(2, "BindVideoCallback Success");
			return true;
	}
	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback)
	{
			_AudioCallback=callback;
			Tools.Log_2.Print(2, "BindVideoCallback Success");
			return true;
	}
	@Override
	public boolean BindCommandCallback(AbstractObject.IJSONObjectCallback callback)
	{
			_CommandCallback=callback;
			Tools.Log_2.Print(2, "BindCommandCallback Success");
			return true;
	}

	public int GetChannel() 
	{
		try {
			return _CurChannel;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return -1;
		}
	}

	/**
	 * After RemoveAll, whenever the server reports no connection, the TCP loop broadcasts the
	 * reset command with the new channel every 100 ms. With no TCP server (UDP mode, or before
	 * Start), the call throws internally and returns false.
	 */
	public boolean SetChannel(int channel) {
		try {
			_Command= "server_ready";
			_CurChannel = channel;
			_TCPServer.RemoveAll();
			Tools.Log_2.Print(0, "SetChannel : " + _CurChannel);
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return false;
		}
	}
	/**
	 * Same as SetChannel, but the broadcast command becomes mirror.
	 */
	public boolean SetMirror(int channel) {
		try {
			_Command= "mirror";
			_CurChannel = channel;
			_TCPServer.RemoveAll();
			Tools.Log_2.Print(0, "SetMirror : " + _CurChannel);
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return false;
		}
	}
	/**
	 * Same as SetChannel, but the broadcast command becomes dual.
	 */
	public boolean SetDual(int channel) {
		try {
			_Command= "dual";
			_CurChannel = channel;
			_TCPServer.RemoveAll();
			Tools.Log_2.Print(0, "SetDual : " + _CurChannel);
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return false;
		}
	}

	/**
	 * If the TCP loop has not yet created the UDP socket, this broadcast is dropped without error.
	 */
	public boolean SetSSIDname(String name) {
		try {
			_Command="SSID_NAME";
			JSONObject js=new JSONObject();
			js.put("cmd", _Command);
			js.put("method", "tcp");
			js.put("port", _Port);
			js.put("ip", Tools.GetLocalIPv4Address());
			js.put("value", name);
			SendBroadcaseCMD(js);
			Tools.Log_2.Print(0, "SetSSIDname : " + name);
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return false;
		}
	}

	public boolean SetSSIDpassWord(String password) {
		try {
			_Command="SSID_PW";
			JSONObject js=new JSONObject();
			js.put("cmd", _Command);
			js.put("method", "tcp");
			js.put("port", _Port);
			js.put("ip", Tools.GetLocalIPv4Address());
			js.put("value", password);
			SendBroadcaseCMD(js);
			Tools.Log_2.Print(0, "SetSSIDpassword");
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return false;
		}
	}

	/**
	 * The RSSI is sent as a number, unlike the string values of the two SSID commands.
	 */
	public boolean SendWiFiRSSI(int rssi) {
		try {
			_Command= "RSSI";
			JSONObject js=new JSONObject();
			js.put("cmd", _Command);
			js.put("method", "tcp");
			js.put("port", _Port);
			js.put("ip", Tools.GetLocalIPv4Address());
			js.put("value", rssi);
			SendBroadcaseCMD(js);
			Tools.Log_2.Print(0, "SendWiFiRSSI : " + rssi);
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return false;
		}
	}

	/**
	 * Uses the same socket as the receive loop; the JSON text is encoded with the platform default
	 * charset.
	 */
	public boolean SendBroadcaseCMD(JSONObject js) {
		try {
			SendUDPData(_UDPServer,_BroadcastIP,_BroadcastPort, js.toString().getBytes());
			Tools.Log_2.Print(0, "Boradcast Domain : " + js.toString());
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return false;
		}
	}

	/**
	 * Sends count times, 10 ms apart, so a count of 5 takes about 50 ms; a count of zero or less
	 * sends nothing and still returns true.
	 */
	public boolean SendBroadcaseCMD(JSONObject js,int count) {
		try {
			for(int n=0;n<count;n++)
			{
				SendBroadcaseCMD(js);
				Thread.sleep(10);
			}
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return false;
		}
	}
	
	
	/**
	 * The UDP socket is created inside the thread, so broadcasts issued right after Start can find
	 * it still null and be dropped.
	 */
	private void InitTCPPService() {
		try {
			//启用一个TCPServer
			_TCPServer = NetServer.CreateTCPServer(_Port,_TimeOut,_Listener);
			_TCPServer.run();
			
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						long nutime=System.currentTimeMillis();
						byte[] recvbuffer = new byte[1024 * 512];
			            DatagramPacket  recv_p = new DatagramPacket(recvbuffer, recvbuffer.length);
			            if(_UDPport==0) _UDPServer=new DatagramSocket();
			            else _UDPServer=new DatagramSocket(_UDPport);
			            // With the 30 ms receive timeout, an idle pass lasts about 31 ms including
			            // the 1 ms sleep; each timeout raises an exception that the inner try
			            // swallows.
			            _UDPServer.setSoTimeout(30);
			            _UDPServer.setBroadcast(true);

						JSONObject js=new JSONObject();
						js.put("cmd", "set_connect");
						// Ports go out as strings here, while later broadcasts send port as a
						// number.
						js.put("tcpport", String.valueOf(_Port));
						js.put("udpport", String.valueOf(_UDPServer.getLocalPort()));
						js.put("ip", Tools.GetLocalIPv4Address());

			            //尚无TCP连接时持续广播连接指令
			            while (_TCPServer!=null && _TCPServer.IsRunning() && _TCPServer.GetConnectionCount()<=0) {
				            Thread.sleep(1);
				            SendBroadcaseCMD(js);
			                //检查网络消息
				            DatagramPacket recvPacket =null;
							try {
								_UDPServer.receive(recv_p);
								recvPacket = recv_p;
							}catch(Exception err){}
			                if(recvPacket!=null && recvPacket.getLength()>0)
			                {
		                		int len=recvPacket.getLength();
		                		byte[] databuf=recvPacket.getData();
		                		cmdReceived(0, databuf, len);
			                }
			            }
	            		js=new JSONObject();
	            		js.put("cmd", _Command);
	            		js.put("method", "tcp");
			            js.put("port", _Port);
			            
			            long ontime=System.currentTimeMillis();
			            // Runs until Stop clears the server field or the server stops. nutime
			            // still holds the thread start time, so the first 100 ms check normally
			            // fires at once.
			            while (_TCPServer!=null && _TCPServer.IsRunning()) {
			            	Thread.sleep(1);
							ontime=System.currentTimeMillis();
							//每间隔100ms检查一次,无TCP连接时发送广播指令
							if(ontime-nutime>=100)
				            {
			            		if(_TCPServer.GetConnectionCount()<=0)
				            	{
				            		js.put("cmd", _Command);
				            		js.put("ip", Tools.GetLocalIPv4Address());
				            		// The same object is reused, so cmd, ip and channel are
				            		// refreshed each time and pick up changes from the Set
				            		// methods.
				            		js.put("channel", _CurChannel);
				            		SendBroadcaseCMD(js);
				            	}
			            		nutime=ontime;
				            }
			                //检查网络消息
				            DatagramPacket recvPacket=null;
							try {
								_UDPServer.receive(recv_p);
								recvPacket = recv_p;
							}catch(Exception err){}

			                if(recvPacket!=null && recvPacket.getLength()>0)
			                {
		                		int len=recvPacket.getLength();
		                		byte[] databuf=recvPacket.getData();
		                		cmdReceived(0, databuf, len);
			                }
			            }  
		        	} catch (Exception e) {
		        		Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		        	}
			        
				}
			}).start();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
	
	/**
	 * The socket is created on the calling thread, so Start sees it set and does not launch a
	 * second loop; the thread keeps its own reference and stops once the field no longer points to
	 * that socket.
	 */
	public void InitUDPService() {
		try {
			if(_UDPport==0) _UDPServer=new DatagramSocket();
			else _UDPServer=new DatagramSocket(_UDPport);
			_UDPServer.setSoTimeout(30);
			final DatagramSocket server=_UDPServer;
			
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						long nutime=System.currentTimeMillis();

						JSONObject js=new JSONObject();
						js.put("cmd", "registry");
						js.put("uuid", "mobile_001");
						js.put("ip_lan", Tools.GetLocalIPv4Address());
						js.put("max_camera_count", 4);
						// Announces this device to the cloud server once; nothing waits for a
						// reply.
						SendUDPData(_UDPServer, _CloudServerIP, _ServerPort, js.toString().getBytes("utf-8"));
						nutime=System.currentTimeMillis();

						byte[] inBuf = new byte[1024 * 512];
						DatagramPacket recv_p = new DatagramPacket(inBuf, inBuf.length);
						Tools.Log_2.Print(2, "Local UDP Host : " + Tools.GetLocalIPv4Address() + " / " + _UDPServer.getLocalPort());
			            //Stop关闭UDP socket后结束
			            while (_UDPServer==server) {
							Thread.sleep(1);

							long ontime=System.currentTimeMillis();
							//每间隔5000ms向云服务器发送心跳
							if(ontime-nutime>5000)
				            {
								SendUDPData(_UDPServer,_CloudServerIP,_ServerPort, "heartbit".getBytes("utf-8"));
			            		nutime=ontime;
				            }

			                //检查网络消息
				            DatagramPacket recvPacket=null;
							try {
								_UDPServer.receive(recv_p);
								recvPacket = recv_p;
							}catch(Exception err){}
			                if(recvPacket!=null && recvPacket.getLength()>0)
			                {
		                		int len=recvPacket.getLength();
		                		byte[] databuf=recvPacket.getData();

			                	boolean isCommand=false;
			                	// Only datagrams under 256 bytes are tried as commands; larger
			                	// ones, and short ones that fail to parse, go to the frame
			                	// assembler as media on channel 0.
			                	if(recvPacket.getLength()<256)
								{
									isCommand=cmdReceived(0, databuf, len);
								}
			                	//命令不是媒体数据
			                	if(!isCommand) dataReceived(0,databuf,len);
								// Acks every datagram, whether command or media, to the paired
								// peer.
								SendUDPData(_UDPServer,_RemoteIP_UDP,_RemotePort_UDP, "ack".getBytes());
			                }
			            }  
		        	} catch (Exception e) {
		        		Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		        	}
			        
				}
			}).start();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
	@Override
	public void CloseTCPService() {
		try {
			// Unlike Stop, this leaves the field set, so IsAlive keeps returning true and Start
			// will not create another server.
			_TCPServer.ShutDown();;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	public boolean Start() {
		try {
			// Each path starts only if its object is absent, so repeated Start calls do nothing
			// until Stop clears the fields.
			if(!_UseUDP && _TCPServer==null)
			InitTCPPService();	//TCP Server

			if(_UseUDP && _UDPServer==null)
			InitUDPService();


			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return false;
		}
	}


	private void SendUDPData(DatagramSocket socket, String dstIP, int dstPort, byte[] data)
	{
		try {
			// A port of zero or less means no destination, as before pairing. Every send failure
			// is swallowed, so callers cannot tell whether a datagram left.
			if (dstIP.length() < 0 || dstPort <= 0) return;
			DatagramPacket sendPacket = new DatagramPacket(data, data.length, InetAddress.getByName(dstIP), dstPort);
			if (socket != null) socket.send(sendPacket);
		}catch(Exception err){
		}
	}

	public boolean cmdReceived(int channel, byte[] datas, int length)
	{
		try {
			// Cheap checks before JSON parsing: the data must begin with '{' and contain a colon;
			// the text is decoded with the platform default charset.
			if(datas[0]!='{') return false;
			String text=new String(datas,0,length);
			if(!text.contains(":")) return false;
			JSONObject js=new JSONObject(text);
			switch (js.optString("cmd", ""))
			{
				// Both pairing spellings store the peer and send hello three times with 300, 200
				// and 100 ms pauses, which holds the receive loop for about 600 ms. A missing ip
				// or port throws, so false is returned and the callback is skipped.
				case "pair_dev":
				{
					_RemoteIP_UDP=js.getString("ip");
					_RemotePort_UDP=js.getInt("port");
					SendUDPData(_UDPServer,_RemoteIP_UDP,_RemotePort_UDP, "hello".getBytes("UTF-8"));Thread.sleep(300);
					SendUDPData(_UDPServer,_RemoteIP_UDP,_RemotePort_UDP, "hello".getBytes("UTF-8"));Thread.sleep(200);
					SendUDPData(_UDPServer,_RemoteIP_UDP,_RemotePort_UDP, "hello".getBytes("UTF-8"));Thread.sleep(100);
				}
				break;
				case "dev_pair":
					_RemoteIP_UDP=js.getString("ip");
					_RemotePort_UDP=js.getInt("port");
					SendUDPData(_UDPServer,_RemoteIP_UDP,_RemotePort_UDP, "hello".getBytes("UTF-8"));Thread.sleep(300);
					SendUDPData(_UDPServer,_RemoteIP_UDP,_RemotePort_UDP, "hello".getBytes("UTF-8"));Thread.sleep(200);
					SendUDPData(_UDPServer,_RemoteIP_UDP,_RemotePort_UDP, "hello".getBytes("UTF-8"));Thread.sleep(100);
					break;
			}

			// Any parsed object reaches the callback and returns true, including unknown cmd
			// values.
			Tools.Log_2.Print(0,"cmdReceived : "+text);
			if(_CommandCallback!=null)
				_CommandCallback.OnResult(js);
			return true;
		}catch(Exception err){}
		return false;
	}

	public void dataReceived(int channel,byte[] datas, int length) {
		try {
			OnData(channel,0, datas, length, 0);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Passes the status as the error code, on channel 0, with an empty message.
	 */
	public void statusChanged(int status)
	{
		if(_VideoCallback!=null)
			_VideoCallback.OnError(0,status,"");
	}

	/**
	 * Copies the collected bytes to _TempBuffer and clears the frame buffer before dispatch, so
	 * the buffer ends empty whether or not a callback takes the frame. A frame starting 00 00 00
	 * 01 goes to video with the given type; one starting 00 00 01 B8 loses its first six bytes and
	 * goes to audio with type 0x80; anything else is dropped.
	 */
	private void SendFrameBuffer(int channel,int type,long timestamp)
	{
		try{
			int len=_FrameBuffer.position();
			((Buffer) _FrameBuffer).flip();
			_FrameBuffer.get(_TempBuffer, 0, len);
			((Buffer) _FrameBuffer).clear();
			if (_VideoCallback != null && _TempBuffer[0] == 0 && _TempBuffer[1] == 0 && _TempBuffer[2] == 0 && _TempBuffer[3] == 1)
			{
				_VideoCallback.OnRawData(channel,type, _TempBuffer, len, timestamp);
			}
			else if (_AudioCallback != null && _TempBuffer[0] == 0 && _TempBuffer[1] == 0 && _TempBuffer[2] == 1 && _TempBuffer[3] == (byte)0xB8) {
				byte[] _AudioFrame =new byte[len -  6];
				System.arraycopy(_TempBuffer, 6, _AudioFrame, 0, len -  6);
				_AudioCallback.OnRawData(channel,0x80, _AudioFrame, _AudioFrame.length, timestamp);
			}
		}catch(Exception err){
			Tools.ExceptionMsgPrintOut(err, new Object() {}.getClass());
		}
	}

	/**
	 * Nothing is buffered without a video callback, not even audio. While buffered plus new bytes
	 * stay under 256 KiB, a chunk is split at its first start code. For example, with 1000 bytes
	 * buffered and a 500-byte chunk whose start code is at 200, 200 bytes are appended, the
	 * 1200-byte frame is sent, and the last 300 bytes begin the next frame.
	 */
	private void OnData(int channel,int type,Object data, int length, long timestamp) {
		try {
			if (_VideoCallback == null || length<=0) return;
			byte[] datas=(byte[])data;
			if(_UseAnnexB && _FrameBuffer.position() + length < _TempBuffer.length/2) {
				//查找第一个视频或音频帧起始码的位置
				int ps = length;
				// The scan stops at the first match; since k stays below length-4, a start code
				// beginning in the last four bytes of a chunk is not found.
				for (int k = 0; k < length - 4 && ps == length; k++) {
					if ((datas[k] == 0 && datas[k + 1] == 0 && datas[k + 2] == 0 && datas[k + 3] == 1) || (datas[k] == 0 && datas[k + 1] == 0 && datas[k + 2] == 1 && datas[k + 3] == (byte)0xB8)) ps = k;
				}
				if(ps>0) _FrameBuffer.put(datas,0,ps);
				// A chunk with no start code (ps equals length) is only appended; a chunk starting
				// with one (ps 0) appends nothing first and flushes the previous frame.
				if(_FrameBuffer.position()>0 && ps!=length) SendFrameBuffer(channel,type,timestamp);
				if(ps<length) _FrameBuffer.put(datas,ps,length-ps);
			}else
			{
				// Here frames are cut by size: once more than 32 KiB is held, it is flushed before
				// appending, and the flush forwards it only if it begins with a start code.
				if(_FrameBuffer.position()>32*1024) SendFrameBuffer(channel,type,timestamp);
				_FrameBuffer.put(datas,0,length);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
	private void OnError(int errorCode,String errorMsg) {
		try {
			if(_VideoCallback!=null)
			_VideoCallback.OnError(0,errorCode,errorMsg);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
	

	@Override
	public boolean Stop() {
		try {
			if (_TCPServer!=null)
				_TCPServer.ShutDown();
			_TCPServer=null;
			if (_UDPServer!=null)
				_UDPServer.close();
			_UDPServer=null;
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return false;
		}
	}

	/**
	 * Forwards TCP data to the parent with the connection's ID as the channel; each constructor
	 * sets _Parent unless an earlier exception skipped that step.
	 */
	private class TcpListener extends NetServer.SocketListener
	{
		private StreamServerTunnel _Parent = null;

		@Override
		public void OnSocketData(NetServer.RemoteHost con, byte[] datas, int datalen) {
			try {
				if(_Parent!=null)
					_Parent.dataReceived(con._ID,datas,datalen);
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}
		}
	}

	@Override
	public Object GetBindingObject() {
		return null;
	}
}
