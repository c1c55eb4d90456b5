package standin;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push servers the app registers with (vendor servers, can't be had here): the IOTC
 * TPNS server (apns.php: reg_client, reg_mapping, unreg_mapping, sync), the MARS and JPush binding
 * servers (binddevice, unbinddevice) and the MARS push API (pushmsg). One HTTP server on loopback (JDK
 * com.sun.net.httpserver), port from system property mycamview.push.port (default 0: any free port).
 * Start() points the app's server URLs at it with the system properties mycamview.push.tpns,
 * mycamview.push.mars, mycamview.push.jpush and mycamview.push.api. It keeps what it is told, answers
 * as the app reads the replies, and sends pushes to registered phones through the Firebase stand-in:
 * GET /push?uid=UID&alert=TEXT is a camera event, sent in the IOTC form (uid, alert, sn, timestamp)
 * to every phone mapped to UID; POST /api/pushmsg?uuid=UID sends its body to every phone bound to
 * UID at the MARS server (a JSON body as the "message" extra, text as uuid, alert and timestamp).
 * Every request is kept in Requests ("METHOD uri body").
 */
public class PushServer
{
	private static PushServer running;
	private final HttpServer http;
	public final String Base;
	public final List<String> Requests=new ArrayList<>();
	/** TPNS: udid -> reg_client parameters (token, appid, os, lang, ...). */
	public final Map<String, Map<String, String>> Clients=new HashMap<>();
	/** TPNS: camera uid -> udid -> interval. */
	public final Map<String, Map<String, Integer>> Mappings=new HashMap<>();
	/** "mars" / "jpush": camera uid -> token -> binding payload. */
	public final Map<String, Map<String, Map<String, JSONObject>>> Bindings=new HashMap<>();
	private int sn=0;

	/**
	 * Starts the server once per class loader and points the app's push URLs at it.
	 */
	public static synchronized PushServer Start() throws Exception
	{
		if(running==null)
			running=new PushServer(Integer.getInteger("mycamview.push.port", 0));
		System.setProperty("mycamview.push.tpns", running.Base+"/tpns/apns.php");
		System.setProperty("mycamview.push.mars", running.Base+"/mars");
		System.setProperty("mycamview.push.jpush", running.Base+"/jpush");
		System.setProperty("mycamview.push.api", running.Base+"/api");
		return running;
	}

	private PushServer(int port) throws Exception
	{
		http=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::Handle);
		http.start();
		Base="http://127.0.0.1:"+http.getAddress().getPort();
		System.err.println("push server stand-in at "+Base);
	}

	private void Handle(HttpExchange ex)
	{
		int status=200;
		String reply;
		try {
			String path=ex.getRequestURI().getPath();
			Map<String, String> q=Query(ex.getRequestURI().getRawQuery());
			String body=Read(ex.getRequestBody());
			synchronized(this) {
				Requests.add(ex.getRequestMethod()+" "+ex.getRequestURI()+(body.length()>0 ? " "+body : ""));
			}
			if(path.equals("/tpns/apns.php"))
				reply=Tpns(body.length()>0 ? Flat(new JSONObject(body)) : q);
			else if(path.endsWith("/binddevice") || path.endsWith("/unbinddevice"))
				reply=Bind(path.substring(1, path.lastIndexOf('/')), path.endsWith("/binddevice") && !"false".equals(q.get("binding")), new JSONObject(body));
			else if(path.equals("/api/pushmsg"))
				reply=PushMsg(q.get("uuid"), body);
			else if(path.equals("/push"))
				reply="sent "+Push(q.get("uid"), q.get("alert"));
			else {
				status=404;
				reply="no such call";
			}
		} catch(Exception e) {
			status=400;
			reply="error "+e;
		}
		try {
			byte[] b=reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, b.length);
			OutputStream os=ex.getResponseBody();
			os.write(b);
			os.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized String Tpns(Map<String, String> q)
	{
		String cmd=q.get("cmd"), udid=q.get("udid"), uid=q.get("uid");
		if(cmd==null || udid==null || udid.length()==0)
			return "error: cmd and udid needed";
		switch(cmd) {
		case "reg_client":
			if(q.get("token")==null || q.get("token").length()==0)
				return "error: no token";
			boolean known=Clients.containsKey(udid);
			Clients.put(udid, q);
			return known ? "login success" : "reg_client success";
		case "sync":
			if(q.get("token")!=null && Clients.containsKey(udid))
				Clients.get(udid).put("token", q.get("token"));
			JSONArray map=new JSONArray();
			for(Map.Entry<String, Map<String, Integer>> e : Mappings.entrySet())
				if(e.getValue().containsKey(udid))
					map.put(e.getKey());
			return "{\"result\":\"success\",\"map\":"+map+"}";
		case "reg_mapping":
			if(uid==null || uid.length()==0)
				return "error: no uid";
			if(!Mappings.containsKey(uid))
				Mappings.put(uid, new HashMap<String, Integer>());
			Integer was=Mappings.get(uid).put(udid, Integer.parseInt(q.get("interval")));
			return was==null ? "reg_mapping success" : "mapping updated";
		case "unreg_mapping":
			if(uid==null || !Mappings.containsKey(uid) || Mappings.get(uid).remove(udid)==null)
				return "error: not mapped";
			return "unreg_mapping success";
		}
		return "error: unknown cmd "+cmd;
	}

	private synchronized String Bind(String server, boolean bind, JSONObject p) throws Exception
	{
		String token=p.getString("token");
		if(token.length()==0 || p.getString("udid").length()==0)
			return "error: token and udid needed";
		List<String> uids=new ArrayList<>();
		if(p.has("uuid"))
			uids.add(p.getString("uuid"));
		JSONArray map=p.optJSONArray("map");
		for(int i=0; map!=null && i<map.length(); i++)
			uids.add(map.getJSONObject(i).optString("uid", map.getJSONObject(i).optString("uuid")));
		if(!Bindings.containsKey(server))
			Bindings.put(server, new HashMap<String, Map<String, JSONObject>>());
		Map<String, Map<String, JSONObject>> bound=Bindings.get(server);
		int n=0;
		for(String uid : uids) {
			if(!bound.containsKey(uid))
				bound.put(uid, new LinkedHashMap<String, JSONObject>());
			if(bind)
				bound.get(uid).put(token, p);
			if(bind || bound.get(uid).remove(token)!=null)
				n++;
		}
		return "{\"result\":\"success\",\""+(bind ? "bound" : "unbound")+"\":"+n+"}";
	}

	private String PushMsg(String uuid, String body) throws Exception
	{
		List<String> tokens=new ArrayList<>();
		synchronized(this) {
			if(Bindings.containsKey("mars") && uuid!=null && Bindings.get("mars").containsKey(uuid))
				tokens.addAll(Bindings.get("mars").get(uuid).keySet());
		}
		Map<String, String> data=new HashMap<>();
		if(body.trim().startsWith("{"))
			data.put("message", body);
		else {
			data.put("uuid", uuid);
			data.put("alert", body);
			data.put("timestamp", ""+System.currentTimeMillis()/1000);
		}
		int n=0;
		for(String token : tokens)
			if(FirebaseMessagingService.Send(token, data))
				n++;
		return "{\"result\":\"success\",\"sent\":"+n+"}";
	}

	/**
	 * Sends a camera event for uid to every phone mapped to it at the TPNS server; the number reached.
	 */
	public int Push(String uid, String alert)
	{
		List<String> tokens=new ArrayList<>();
		Map<String, String> data=new HashMap<>();
		synchronized(this) {
			if(Mappings.containsKey(uid))
				for(String udid : Mappings.get(uid).keySet())
					if(Clients.containsKey(udid))
						tokens.add(Clients.get(udid).get("token"));
			data.put("uid", uid);
			data.put("alert", alert);
			data.put("sn", ""+(++sn));
			data.put("timestamp", ""+System.currentTimeMillis()/1000);
		}
		int n=0;
		for(String token : tokens)
			if(FirebaseMessagingService.Send(token, data))
				n++;
		return n;
	}

	private static Map<String, String> Flat(JSONObject json) throws Exception
	{
		Map<String, String> m=new HashMap<>();
		for(java.util.Iterator<String> k=json.keys(); k.hasNext();) {
			String key=k.next();
			m.put(key, json.getString(key));
		}
		return m;
	}

	private static Map<String, String> Query(String raw) throws Exception
	{
		Map<String, String> m=new HashMap<>();
		if(raw!=null)
			for(String kv : raw.split("&"))
				if(kv.length()>0) {
					int i=kv.indexOf('=');
					m.put(URLDecoder.decode(i<0 ? kv : kv.substring(0, i), "UTF-8"), i<0 ? "" : URLDecoder.decode(kv.substring(i+1), "UTF-8"));
				}
		return m;
	}

	private static String Read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		byte[] b=new byte[4096];
		for(int n; (n=in.read(b))>0;)
			out.write(b, 0, n);
		return out.toString("UTF-8");
	}
}
