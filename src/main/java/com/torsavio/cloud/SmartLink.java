/*
 * Sends Wi-Fi credentials to a listening device by encoding each byte as the length of a UDP
 * broadcast payload of random characters sent to port 8300. Start stores the SSID, the password
 * and the four bytes of an int address. It then runs a worker thread that calls SendbroadCast up
 * to 20 times, while a second thread listens on UDP port 8208 for a reply containing "OK". Each
 * pass rebuilds the RC4 keystream and sends noise packets. It then builds three CRC-tagged
 * commands with sequence bytes, encrypts them and sends them, and finally starts a TCP listener on
 * port 8209. All state is static and shared by these threads, with _isRunning the flag every loop
 * checks and _isConnected recording a device reply.
 */
package com.torsavio.cloud;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

public class SmartLink {

	private static String _SSID="", _PASSWORD="";
	/**
	 * Number of commands built per pass; it sizes packetData and seqData and bounds both command
	 * loops in SendbroadCast.
	 */
	private static int cmdNumber=3;
	private static StringBuffer [] packetData = new StringBuffer[cmdNumber];
	private static StringBuffer [] seqData = new StringBuffer[cmdNumber];
	/**
	 * Repeat counts per command index, parsed with Integer.valueOf: commands 0 and 1 go out ten
	 * times, command 2 five times.
	 */
	private static String retryNumber [] = {"10","10","5"};
	private static StringBuffer ipData;
	private static String magicNumber = "iot";
	private static String rc4Key = "Key";
	/**
	 * Alphabet for filler characters; payload content is random, so only each packet's length
	 * carries a value.
	 */
	private static String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * stable is the RC4 state permutation, sonkey receives 256 keystream values, and tempPacket
	 * and tempSeq hold the encrypted command and sequence values; all are static buffers rewritten
	 * on each pass.
	 */
	private static int stable [] = new int [256];
	private static int tempPacket [] = new int [256];
	private static int tempSeq [] = new int [256];
	private static int sonkey [] = new int [256];
	/**
	 * Read by every sender and listener loop; clearing it ends them at their next check, while
	 * _isConnected is set once a device answers over UDP or TCP.
	 */
	private static boolean _isRunning = false;
	private static Thread _runThread=null;
	private static boolean _isConnected = false;
	/**
	 * Rounds of noise in sendTestData, each sending four packets of one to four characters.
	 */
	private static int testDataRetryNum = 150;
	
	public static void Start(String psSSID, String psPassword,int piIP)
	{	
		try 
		{
			// A running session is asked to stop first, since a second send thread would share the
			// same static buffers.
			if(_runThread != null)
			{
				Stop();
			}
			_SSID = psSSID;
			_PASSWORD = psPassword;
			ipData = new StringBuffer();
			// The int is split low byte first; e.g. 0x0101A8C0 yields chars 0xC0, 0xA8, 0x01,
			// 0x01.
			ipData.append((char)(piIP & 0xFF));
			ipData.append((char)((piIP >> 8) & 0xFF));
			ipData.append((char)((piIP >> 16) & 0xFF));
			ipData.append((char)((piIP >> 24) & 0xFF));
			_isConnected = false;
			
			_isRunning = true;
			_runThread = new Thread(new Runnable() {
				
				@Override
				public void run() 
				{
					Tools.Log_2.Print(2, "Try Smart Link : " + _SSID);
					// Each iteration is one full SendbroadCast pass; a reply clears _isRunning and
					// ends the loop early.
					for(int i=0;i<20 && _isRunning;i++)
					{
						SendbroadCast();
					}
					_isRunning = false;
				}
			});
			_runThread.start();
			// The UDP listener starts after _isRunning is set, because its loop exits at once if
			// the flag is false.
			ReceiveUDPBroadCast();
		} 
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
	}
	/**
	 * Clears the run flag and waits at most 500 ms for the send thread; the listener threads exit
	 * on their own when they next test the flag.
	 */
	public static void Stop()
	{	
		try 
		{
			if(_runThread == null)
			{
				return;
			}
			
			_isRunning = false;
			_runThread.join(500);
			_runThread = null;
			Tools.Log_2.Print(2, "Smart Link Stop !!");
		} 
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	// RC4 key scheduling
	private static void KSA() 
		{ 
			try 
			{
	            // Starts from the identity permutation 0..255, then swaps each slot i with slot j,
	            // where j accumulates the slot value and the key character at i modulo the key
	            // length.
	            for (int i=0; i<256; ++i) 
	            {
		            stable[i] = i; 
	            }
	            int j = 0; 
	            for (int i=0; i<256; ++i) 
		        { 
	                j = (j + stable[i] + rc4Key.charAt(i%rc4Key.length())) % 256; 
	                int temp = stable[i]; 
	                stable[i] = stable[j]; 
	                stable[j] = temp; 
                } 
	    	} 
	        catch (Exception e)
	        {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
	} 

	// RC4 keystream generation into sonkey
	private static void PRGA() 
		{
			// i is incremented before use, so the first keystream value comes from slot 1.
			int i = 0, j = 0; 
			int length = 256;  
	        int keyindex = 0; 
	        try 
	        { 
	                // Produces exactly 256 keystream values, one per state step, filling sonkey
	                // from index 0.
	                while (length>0) 
	                { 
		                i++; 
		                i %= 256; 
		                j = (j + stable[i]) % 256; 
		                int temp = stable[i]; 
		                stable[i] = stable[j]; 
		                stable[j] = temp; 
		                int k = (stable[i] + stable[j]) % 256; 
		                sonkey[keyindex] = stable[k]; 
		                length--; 
	                	keyindex++; 
	                } 
	        } 
	        catch (Exception e)
	        {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
	} 

	/**
	 * CRC-8 over the first length chars of packetData[index], most significant bit first: each
	 * char is XORed in, then eight shifts run, XORing ui8Data after a shift whenever bit 7 was
	 * set.
	 */
	private static char crc8_msb(char ui8Data,  int length, int index) 
	{ 
	        char crc = 0; 
	        char i = 0; 
	        int count = 0; 
	        try 
	        { 
	            while (length > 0) 
	            { 
	                crc = (char) (crc^packetData[index].charAt(count)); 
	                count++; 
	                i = 0; 
	                while (i < 8) 
	                { 
	                	crc = (char) ((crc & 0x80&0xff) != 0 ? (char)((crc << 1&0xff)^ui8Data) : (crc << 1)); 
	                          i += 1; 
	                } 
	                length--; 
	            } 
	            return crc; 
	    	} 
	        catch (Exception e)
	        {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				// On an exception the CRC is 0, and SendbroadCast still appends it.
				return 0;
			}
	} 

	/**
	 * Encrypts command index into tempPacket by XORing value i with keystream value i, and masks
	 * every sequence value with keystream value 0; a newline value is stored in the slot after the
	 * last one.
	 */
	private static void cmdCryption(int index) 
	{ 
	        int i = 0; 
	        try 
	        { 
	            while(i<packetData[index].length()){ 
	            	tempPacket[i] = packetData[index].charAt(i) ^ sonkey[i]; 
	            	tempSeq[i] = seqData[index].charAt(i) ^ sonkey[0]; 
	                i++; 
	            } 
	            tempPacket[i]='\n'; 
	            tempSeq[i]='\n'; 
	    	} 
	        catch (Exception e)
	        {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
	} 

	/**
	 * Builds one sequence value per packet char: command 0 uses the position, command 1 shifts it
	 * left once and sets bit 0, command 2 shifts it left twice and sets bit 1; e.g. position 5
	 * gives 5, 11 and 22.
	 */
	private static void addSeqPacket(int index) 
	{ 
	    int i = 0; 
	    try 
	    { 
	    	seqData[index] = new StringBuffer(packetData[index]); //make sure that the size is the same
	    	char ch;
	            while (i<seqData[index].length()) 
	            { 
	            	if(index == 0)
	            	{
	            		ch=((char)((i)&0xff));
	            	}else if(index == 1)
	            	{
	            		ch=((char)(((i)<<1&0xff)|0x01));
	            	}else
	            	{
	            		ch=((char)(((i)<<2&0xff)|0x02));
	            	}
	            	seqData[index].setCharAt(i, ch);
	                i++; 
	            } 
	    } 
	    catch (Exception e)
	    {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	/**
	 * Sends noise before the real data: 150 rounds of four broadcasts with random payloads of 1,
	 * 2, 3 and 4 characters, each from a fresh socket followed by a 10 ms pause.
	 */
	private static void sendTestData()
	{
		try
		{
			int [] dataLen = {1,2,3,4};
			Random rand = new Random();
			int intDataLen = dataLen.length;
			Tools.Log_2.Print(2, "sendTestData : " + _SSID);
			for(int i=0;i<testDataRetryNum;i++)
			{
				for(int j=0;j<intDataLen;j++)
				{
					AtomicReference<StringBuffer> randomNumber = new AtomicReference<StringBuffer>(new StringBuffer()); 
					for(int k=0;k<dataLen[j];k++)
					{
						randomNumber.get().append(AB.charAt(rand.nextInt(AB.length())));
					}
					try 
					{
						DatagramSocket socket = new DatagramSocket();
						socket.setBroadcast(true);
						// The target is the limited broadcast address unless the system property
						// mycamview.broadcast overrides it.
						InetAddress IPAddress = InetAddress.getByName(System.getProperty("mycamview.broadcast", "255.255.255.255"));
						DatagramPacket sendPacket = new DatagramPacket(randomNumber.get().toString().getBytes(),randomNumber.get().length(),IPAddress,8300);
						socket.send(sendPacket);
						Thread.sleep(10);
						socket.close();
					} 
					catch (Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
					}
					// Checked after every packet, so Stop or a reply cuts the 600-packet run
					// short.
					if(_isRunning == false)
					{
						return;
					}
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
	}
	private static void SendbroadCast() 
	{
		try 
		{
			// KSA must run before each PRGA, because PRGA swaps entries in stable and a second run
			// without a reset would give different keystream values.
			KSA();
			PRGA();
			sendTestData();
			if(_isRunning == false)
			{
				return;
			}
			for (int cmd=0; cmd<cmdNumber; cmd++) 
			{ 
				// build packet content
				packetData[cmd] = new StringBuffer();
			    if (cmd == 0)
			    {
			    	packetData[0].append(magicNumber);
			    }
			    else if (cmd == 1) 
			    {
			    	// Command 1 holds the SSID length, the password length and the four address
			    	// bytes, each as one char; command 2 concatenates SSID and password, with
			    	// their boundary given only by those lengths.
			    	packetData[1].append((char)_SSID.length()).append(((char)_PASSWORD.length())).append(ipData.charAt(0)).append(ipData.charAt(1)).append(ipData.charAt(2)).append(ipData.charAt(3));
			    }
			    else if(cmd == 2) 
			    {
			    	packetData[2].append(_SSID).append(_PASSWORD);
			    }
			    // add crc
			    char crc8 = crc8_msb((char)29, packetData[cmd].length(), cmd); 
				packetData[cmd].append(crc8); 
			    addSeqPacket(cmd);
			}
			if(_isRunning == false)
			{
				return;
			}
			Random rand = new Random();
			for (int cmd=0; cmd < cmdNumber; cmd++) {
				cmdCryption(cmd);
			    for (int q=0; q < Integer.valueOf(retryNumber[cmd]); q++){
			        for (int k=0; k < packetData[cmd].length(); k++) 
			        {
			            AtomicReference<StringBuffer> randomNumber = new AtomicReference<StringBuffer>(new StringBuffer()); 
			            AtomicReference<StringBuffer> randomNumberSeq = new AtomicReference<StringBuffer>(new StringBuffer()); 
			            // An encrypted value v is sent as v+1 random chars, so a zero value still
			            // yields a one-char packet.
			            for (int l=0; l< tempPacket[k]+1; l++)
			            {
			                randomNumber.get().append(AB.charAt(rand.nextInt(AB.length())));
			            } 
			            
			            // A sequence value s is sent as s+1+256 chars, so every sequence packet is
			            // longer than 256 while a data packet stays at most 256 when its value is
			            // below 256.
			            for (int m=0; m<tempSeq[k]+1+256; m++) 
			            {
			                randomNumberSeq.get().append(AB.charAt(rand.nextInt(AB.length())));
			            }
			            try
			            {
			            	InetAddress IPAddress = InetAddress.getByName(System.getProperty("mycamview.broadcast", "255.255.255.255"));
			            	DatagramSocket socket = new DatagramSocket();
				            try 
				        	{
				        		
				        		// AB holds only ASCII characters, so the byte count equals the
				        		// char count that carries the value.
				        		byte[] bytes = randomNumberSeq.get().toString().getBytes();
				        		Tools.Log_2.Print(0, "sendPacketSeqSocket length : " + bytes.length);
				        		DatagramPacket sendPacketSeq = new DatagramPacket(bytes,bytes.length,IPAddress,8300);
				        		socket.setBroadcast(true);
				        		socket.send(sendPacketSeq);
				        		Thread.sleep(10);
				        		
				        	} 
				        	catch (Exception e)
				        	{
								Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
							}
				            try 
				        	{ 
				        		byte[] bytes = randomNumber.get().toString().getBytes();
				        		Tools.Log_2.Print(0, "sendPacketDataSocket length : " + bytes.length);
				        		DatagramPacket sendPacketData = new DatagramPacket(bytes,bytes.length,IPAddress,8300);
				        		socket.setBroadcast(true);
				        		socket.send(sendPacketData);
				        		Thread.sleep(10);
				        	} 
				        	catch (Exception e)
				        	{
								Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
							}
				        	socket.close();
				        	// Checked after each sequence-and-data pair, so a reply stops sending
				        	// in the middle of a command.
				        	if(_isRunning == false)
				        	{
					        	return;
				        	}
				        } 
			            catch (Exception e)
			        	{
							Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
						}
			        }
			    }
			}
			// Reached only when every command went out without a stop; each completed pass calls
			// this again.
			StartToDetectConnecton();
		} 
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	/**
	 * Handles one TCP connection: polls up to three times, 100 ms apart, for a message, logs it,
	 * answers "ok" and closes; a null socket and every other path mark the session connected and
	 * stop all loops.
	 */
	private static void SocketReceive(Socket socket)
	{
		if(socket == null)
		{
			_isConnected = true;
			_isRunning = false;
			return;
		}
		try
		{
			Tools.Log_2.Print(2, "SmartLink device responed");
			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();
			byte[] byte_ = new byte[1024];
			for(int i=0;i<3;i++)
			{
				try
				{
					Thread.sleep(100);
					if(inputStream.read(byte_)>0)
					{
						// The whole 1024-byte buffer is decoded, and trim removes the trailing
						// zero chars after the message.
						String strMsg = new String(byte_,"UTF-8").trim();
						Tools.Log_2.Print(2, "SmartLink message : " + strMsg);
						break;
					}
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
					// A read error ends the wait early, but the "ok" reply is still attempted.
					break;
				}
			}
			outputStream.write("ok".getBytes("UTF-8"));
			outputStream.flush();
			Tools.Log_2.Print(2, "SmartLink connected : " + socket.getInetAddress().getHostAddress());
			
			inputStream.close();
			outputStream.close();
			socket.close();
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		finally
		{
			// Set in finally, so even a failed exchange ends the session as connected.
			_isConnected = true;
			_isRunning = false;
		}
		
	}
	/**
	 * Listens on TCP port 8209 with a backlog of 10 and passes each accepted socket to
	 * SocketReceive, which clears _isRunning, so the loop normally ends after the first
	 * connection.
	 */
	private static void StartToDetectConnecton()
	{
		try 
		{
			Thread thRun = new Thread(new Runnable() {
			@Override
			public void run() 
			{
				try 
				{
					Tools.Log_2.Print(2, "Wait for SmartLink device respone ...");
					final ServerSocket serverSocket = new ServerSocket(8209,10);
					while(_isRunning)
					{
						SocketReceive(serverSocket.accept());
					}
					serverSocket.close();
				} 
				catch (Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
				}
			});
			thRun.start();
		} 
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	/**
	 * Receives on UDP port 8208 with a one-second timeout, so the loop rechecks _isRunning at
	 * least once a second; timeouts land in the inner catch and are logged.
	 */
	private static void ReceiveUDPBroadCast()
	{
		try
		{
			Thread udpRun = new Thread(new Runnable() {
				@Override
				public void run() 
				{
			    	try
			    	{    
			    		byte[] buf = new byte[1024];
			    		DatagramSocket udpSocket = new DatagramSocket(8208); 
			    		DatagramPacket dp=new DatagramPacket(buf, buf.length);
			    		udpSocket.setSoTimeout(1000);
				    	while(_isRunning)
				    	{
				    		try
				    		{
				    			udpSocket.receive(dp);
				    			String str = new String(dp.getData());
				    			// Any datagram whose buffer text contains "OK" ends the session as
				    			// connected.
				    			if(str.contains("OK"))
				    			{
				    				_isConnected = true;
				    				_isRunning = false;
				    			}
				    			
				    		}
				    		catch(Exception e)
				    		{
				    			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				    		}
				        }       
				    	udpSocket.close();
				    }
			    	catch(Exception e)
			    	{
			    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			    	}
			 	}
			});
			udpRun.start();
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	/**
	 * Reports whether a device answered over UDP or TCP since the last Start, which resets the
	 * flag.
	 */
	public static boolean IsConnected()
	{
		try 
		{
			return _isConnected; 
		} 
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			return false;
		}
	}
}
