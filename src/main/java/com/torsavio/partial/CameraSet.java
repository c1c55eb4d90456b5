/*
 * Keeps one shared list of P2P camera clients and finds them by the "uid" that each client's
 * tunnel reports in its information object. Initial sets the channel count that later client
 * creation uses, waits for the P2P library and stops any earlier connections. CreateCamera then
 * finds or creates a client and starts it on a background thread. Lookups by index, client or uid
 * return the client or its tunnel. Clear closes every client, and Finish runs Clear and then
 * DeInitial. Every public method catches its own exceptions, reports them through Tools and
 * returns null, false or 0 instead.
 */
package com.torsavio.partial;

import android.app.Activity;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.MetaClient.Client;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import java.util.ArrayList;

import org.json.JSONArray;

public class CameraSet
{
	public static final int _DefaultMaxChannelCount=4;
	
	private static final int _DefaultConnectTimeOut=10000;
	private static final CameraSet _thisIterator=new CameraSet();
	
	/**
	 * Passed to each new client as its channel count; it stays 1 until Initial replaces it, so
	 * Initial must run before CreateCamera for another value to take effect.
	 */
	private static int _MaxChannelCount=1;
	private static ArrayList<Client> _Clients=new ArrayList<Client>();
	
	private CameraSet()
	{}
	
	public static void Initial()
	{
		try
		{
			int option=0;
			int maxChannelCount=1;
			int waitTimeInMilli=2000;
			// Defaults are debug option 0, one channel and a wait of up to 2000 ms for the P2P
			// library.
			Initial(option,maxChannelCount,waitTimeInMilli);
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
	}
	
	public static void Initial(int p2pDebugOption,int maxChannelCount,int waitTimeInMilli)
	{
		try
		{
			// The count is stored before the library wait, so it is already set even if the wait
			// or the stop call throws.
			_MaxChannelCount=maxChannelCount;
			P2PTunnel.WaitForP2PLibReady(waitTimeInMilli,p2pDebugOption);
			P2PTunnel.StopAllConnection();
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
	}
	
	public static void DeInitial()
	{
		try
		{
			P2PTunnel.StopAllConnection();
			P2PTunnel.DeInit();
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
	}
	
	public static void Finish()
	{
		try
		{
			// The lock is held across Clear and DeInitial, so no client can be added between
			// closing the list and shutting down the tunnel layer; Clear takes the same monitor
			// again, which Java allows.
			synchronized(_Clients)
			{
				try
				{
					Clear();
					DeInitial();
				}
				catch(Exception e)
				{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
	}
	
	public static void Clear()
	{
		try
		{
			synchronized(_Clients)
			{
				try
				{
					// Each client is closed before the list is emptied, so none is dropped while
					// still open.
					for(int n=0;n<_Clients.size();n++)
					{
						_Clients.get(n).Close();
					}
					_Clients.clear();
				}
				catch(Exception e)
				{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
	}
	
	public static void Remove(String _uid, int _ch)
	{
		try
		{int n=0;
			// A miss gives -1 and nothing is removed; a hit takes out only the first client with
			// that uid.
			if((n=GetMetaClientIndex(_uid))>=0)
			{
				_Clients.remove(n).Close();
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
	}
	
	public static int GetClientSize()
	{
		try
		{return _Clients.size();}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return 0;
	}
	
	public static JSONArray SearchByLan(int timeoutInMS)
	{
		try
		{return P2PTunnel.SearchByLan(timeoutInMS);}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return null;
	}
	
	private static int GetMetaClientIndex(String _uid)
	{
		try
		{
			// Each client with a null entry or null tunnel is skipped, and a tunnel without a
			// "uid" field is compared as "", so it matches only an empty uid; the first match
			// wins.
			if(_uid.length()<0)
				return -1;
			
			synchronized(_Clients)
			{
				for(int n=0;n<_Clients.size();n++)
				{
					Client metaClient=_Clients.get(n);
					if(metaClient!=null)
					{
						P2PTunnel tunnel=(P2PTunnel)metaClient.GetTunnel();
						if(tunnel!=null && tunnel.GetInformation().optString("uid","").equals(_uid))
							return n;
					}
				}
				
				// The miss is logged only for a non-empty uid when the list has clients.
				if(_uid.length()>0 && _Clients.size()>0)
					Tools.Log_2.Print(3,"Found camera FAIL : "+_uid);
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return -1;
	}
	
	public static Client GetMetaClient(int n)
	{
		try
		{
			// Any index outside 0 to size-1, negative included, returns null instead of throwing.
			if(n>=0 && n<_Clients.size())
			{
				synchronized(_Clients)
				{return _Clients.get(n);}
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return null;
	}
	
	public static Client GetMetaClient(String _uid)
	{
		try
		{
			int index=GetMetaClientIndex(_uid);
			return index<0?null:_Clients.get(index);
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return null;
	}
	
	public static P2PTunnel GetTunnel(int n)
	{
		try
		{
			Client metaClient=GetMetaClient(n);
			if(metaClient!=null)
				return (P2PTunnel)metaClient.GetTunnel();
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return null;
	}
	
	public static P2PTunnel GetTunnel(Client metaClient)
	{
		try
		{
			if(metaClient!=null)
			{
				synchronized(_Clients)
				{return (P2PTunnel)metaClient.GetTunnel();}
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return null;
	}
	
	public static P2PTunnel GetTunnel(String _uid)
	{
		try
		{return GetTunnel(GetMetaClient(_uid));}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return null;
	}
	
	/**
	 * Returns true as soon as a client exists for the uid, before the background start finishes,
	 * so true does not mean connected.
	 */
	public static boolean CreateCamera(Activity activity,String _uid,int _ch,String account,String password)
	{
		try
		{
			Client client=GetMetaClient(_uid);
			if(client==null)
			{
				// A new client uses the current channel count and a 10000 ms connect timeout; if
				// creation returns null, nothing is added and the method returns false.
				client=MetaClient.CreateP2PClient(activity,_uid,_MaxChannelCount,account,password,_DefaultConnectTimeOut,null);
				if(client!=null)
					_Clients.add(client);
			}

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Tools.Log_2.Print(2,"ResetCamera ---------> "+_uid);
						
						// The thread looks the client up again by uid and starts it only when it
						// is not alive, so a second call for a live camera does not restart it.
						Client client=GetMetaClient(_uid);
						if(client!=null && !client.IsAlive())
						{
							// A single attempt: channel _ch is opened only when it is non-zero and
							// the client is alive after Start.
							for(int n=0;n<1;n++)
							{
								client.Start();
								if(client.IsAlive())
									if(_ch!=0 && ((P2PTunnel)client.GetTunnel()).OpenChannel(_ch))
										break;
							}
						}
					}
					catch(Exception e)
					{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
				}
			}).start();
			
			return client!=null;
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return false;
	}
}
