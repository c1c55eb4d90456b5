/*
 * Maps logging, exception reports and device queries onto Android calls, and moves work between
 * worker threads and the UI thread. Both loggers go through one private Print that turns levels
 * 0..4 into Android priorities. Exception reports name their place from an anonymous class the
 * caller creates. SafeThread runs Processor on its own thread, then hands PostProcessorUI to the
 * owner's UI thread. The single waiting dialog is shared state kept in one static field under the
 * Tools class lock: ShowWaitingDialog creates or reuses it on the UI thread, and
 * CloseWaitingDialog takes it out of the field before dismissing it.
 */
package com.torsavio.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the libraries and the app: logging, byte and file helpers,
 * worker threads, the waiting dialog and a few device queries.
 */
public class Tools
{
	private static final String _Tag="Torsavio";
	/**
	 * The one waiting dialog, or null when none is held; the shown code reads and writes it only
	 * under the Tools class lock.
	 */
	private static ProgressDialog _WaitingDialog=null;

	/**
	 * Main logger. Levels 0..4 are verbose, debug, info, warning and error.
	 */
	public static class Log_2
	{
		public static void Print(int level, String msg)
		{
			Tools.Print(_Tag, level, msg);
		}
	}

	/**
	 * Second logger with the same levels, used by MetaClient.
	 */
	public static class Log
	{
		public static void Print(int level, String msg)
		{
			Tools.Print(_Tag+".Client", level, msg);
		}
	}

	private static void Print(String tag, int level, String msg)
	{
		try {
			// Adding VERBOSE (2) shifts levels 0..4 onto VERBOSE..ERROR (2..6), clamped at both
			// ends: level 2 gives 4 (INFO), level 9 gives ERROR, level -5 gives VERBOSE.
			android.util.Log.println(Math.max(android.util.Log.VERBOSE, Math.min(android.util.Log.ERROR, level+android.util.Log.VERBOSE)), tag, msg==null ? "null" : msg);
		} catch(Throwable t) {
			// If the Android log call throws, the message goes to standard output instead, so
			// logging itself never throws.
			System.out.println(tag+": "+msg);
		}
	}

	/**
	 * Name of the method that encloses the (anonymous) class given, or its class name when it has none.
	 */
	public static String GetFunctionName(Class<?> where)
	{
		try {
			// For a new Object(){} made inside a method this is that method; inside a constructor
			// it is null, and the next branch names the class instead.
			Method m=where.getEnclosingMethod();
			if(m!=null)
				return m.getName();
			if(where.getEnclosingConstructor()!=null)
				return where.getEnclosingClass().getSimpleName();
			return where.getSimpleName();
		} catch(Throwable t) {
			return "";
		}
	}

	/**
	 * Logs an exception with the class and method it was caught in; never throws.
	 */
	public static void ExceptionMsgPrintOut(Exception e, Class<?> where)
	{
		try {
			// The caller passes new Object(){}.getClass(), so the enclosing class is the catching
			// class; an exception caught in File2Bytes is logged at level 4 as "Tools.File2Bytes
			// Exception: " plus the stack trace.
			Class<?> owner=where==null ? null : where.getEnclosingClass();
			String place=(owner!=null ? owner.getSimpleName()+"." : "")+(where==null ? "" : GetFunctionName(where));
			Print(_Tag, 4, place+" Exception: "+android.util.Log.getStackTraceString(e));
		} catch(Throwable t) {
		}
	}

	public static String GetAVAPIErrorDescription(int avErr)
	{
		switch(avErr) {
			case -20000: return "AV_ER_INVALID_ARG";
			case -20001: return "AV_ER_BUFPARA_MAXSIZE_INSUFF";
			case -20002: return "AV_ER_EXCEED_MAX_CHANNEL";
			case -20003: return "AV_ER_MEM_INSUFF";
			case -20006: return "AV_ER_EXCEED_MAX_ALARM";
			case -20007: return "AV_ER_EXCEED_MAX_SIZE";
			case -20009: return "AV_ER_WRONG_VIEWACCorPWD";
			case -20010: return "AV_ER_INVALID_SID";
			case -20011: return "AV_ER_TIMEOUT";
			case -20012: return "AV_ER_DATA_NOREADY";
			case -20013: return "AV_ER_INCOMPLETE_FRAME";
			case -20014: return "AV_ER_LOSED_THIS_FRAME";
			case -20015: return "AV_ER_SESSION_CLOSE_BY_REMOTE";
			case -20016: return "AV_ER_REMOTE_TIMEOUT_DISCONNECT";
			case -20017: return "AV_ER_SERVER_EXIT";
			case -20018: return "AV_ER_CLIENT_EXIT";
			case -20019: return "AV_ER_NOT_INITIALIZED";
			case -20020: return "AV_ER_CLIENT_NOT_SUPPORT";
			case -20021: return "AV_ER_SENDIOCTRL_ALREADY_CALLED";
			case -20023: return "AV_ER_CLIENT_NO_AVLOGIN";
			case -20024: return "AV_ER_WRONG_ACCPWD_LENGTH";
			// Codes not listed fall through to the number, e.g. -20005 gives "AV error -20005".
			default: return "AV error "+avErr;
		}
	}

	public static String GetIOTCAPIErrorDescription(int iotcErr)
	{
		switch(iotcErr) {
			case -1: return "IOTC_ER_SERVER_NOT_RESPONSE";
			case -6: return "IOTC_ER_FAIL_CREATE_SOCKET";
			case -10: return "IOTC_ER_UNLICENSE";
			case -12: return "IOTC_ER_NOT_INITIALIZED";
			case -13: return "IOTC_ER_TIMEOUT";
			case -14: return "IOTC_ER_INVALID_SID";
			case -18: return "IOTC_ER_REMOTE_TIMEOUT_DISCONNECT";
			case -19: return "IOTC_ER_DEVICE_NOT_LISTENING";
			case -22: return "IOTC_ER_SESSION_CLOSE_BY_REMOTE";
			case -24: return "IOTC_ER_CAN_NOT_FIND_DEVICE";
			case -48: return "IOTC_ER_DEVICE_EXCEED_MAX_SESSION";
			case -90: return "IOTC_ER_DEVICE_OFFLINE";
			default: return "IOTC error "+iotcErr;
		}
	}

	/**
	 * A NUL-padded C string field as a Java String: cut at the first 0, then trimmed.
	 */
	public static String ExtTrim(byte[] buf)
	{
		if(buf==null)
			return "";
		// Counts bytes up to the first NUL so the padding after it is dropped; a buffer with no
		// NUL uses its whole length, and a leading NUL gives "".
		int len=0;
		while(len<buf.length && buf[len]!=0)
			len++;
		return new String(buf, 0, len, StandardCharsets.UTF_8).trim();
	}

	public static String BytesToBase64(byte[] b)
	{
		return Base64.encodeToString(b, Base64.DEFAULT);
	}

	public static byte[] Base64ToBytes(String s)
	{
		// Null or empty text gives an empty array without calling the decoder.
		if(s==null || s.length()==0)
			return new byte[0];
		return Base64.decode(s, Base64.DEFAULT);
	}

	public static byte[] File2Bytes(String path)
	{
		try {
			File f=new File(path);
			// A missing path or a directory gives null with no exception; read errors are logged
			// and also give null.
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		} catch(Exception e) {
			ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return null;
	}

	public static boolean Bytes2File(String path, byte[] data)
	{
		// try-with-resources closes the stream on success and on failure; an existing file is
		// overwritten, and any error is logged and reported as false.
		try(FileOutputStream out=new FileOutputStream(path)) {
			out.write(data);
			return true;
		} catch(Exception e) {
			ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}

	public static Bitmap DecodeImage(byte[] data)
	{
		if(data==null || data.length==0)
			return null;
		// decodeByteArray also returns null for bytes it cannot decode, so callers must check for
		// null in every case.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * A worker thread: runs Processor(), then PostProcessorUI() on the owner's UI thread
	 * (on this thread when there is no owner), whatever Processor() did.
	 */
	public static abstract class SafeThread extends Thread
	{
		private final Activity _Owner;

		public SafeThread(String name)
		{
			this(null, name);
		}

		public SafeThread(Activity owner, String name)
		{
			super(name);
			_Owner=owner;
		}

		public SafeThread(Activity owner, Class<?> where)
		{
			this(owner, GetFunctionName(where));
		}

		public abstract void Processor();

		public void PostProcessorUI()
		{
		}

		public void Sleep(int ms)
		{
			try {
				Thread.sleep(ms);
			} catch(InterruptedException e) {
				// Re-sets the interrupt flag so that code after Sleep, which returns early on
				// interruption, can still see it.
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void run()
		{
			try {
				Processor();
			} catch(Exception e) {
				// Exceptions from Processor are logged, not rethrown, so PostProcessorUI still
				// runs after a failure.
				ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			Runnable post=new Runnable() {
				@Override
				public void run()
				{
					try {
						PostProcessorUI();
					} catch(Exception e) {
						ExceptionMsgPrintOut(e, new Object(){}.getClass());
					}
				}
			};
			// With an owner the follow-up is only queued on its UI thread and run() returns
			// without waiting; without one it runs here on the worker thread, where it must not
			// touch views.
			if(_Owner!=null)
				_Owner.runOnUiThread(post);
			else
				post.run();
		}
	}

	public static void ShowWaitingDialog(Activity owner, String title, String msg)
	{
		ShowWaitingDialog(owner, title, msg, false);
	}

	/**
	 * Shows the one waiting dialog, or updates its text; callable from any thread.
	 */
	public static void ShowWaitingDialog(final Activity owner, final String title, final String msg, final boolean cancelable)
	{
		runOnUiThreadSafe(owner, new Runnable() {
			@Override
			public void run()
			{
				synchronized(Tools.class) {
					// A dialog made for another activity is dismissed and replaced, because a
					// dialog is tied to the activity it was built with.
					if(_WaitingDialog!=null && _WaitingDialog.getOwnerActivity()!=owner) {
						_WaitingDialog.dismiss();
						_WaitingDialog=null;
					}
					if(_WaitingDialog==null) {
						_WaitingDialog=new ProgressDialog(owner);
						_WaitingDialog.setOwnerActivity(owner);
					}
					_WaitingDialog.setTitle(title);
					_WaitingDialog.setMessage(msg);
					_WaitingDialog.setCancelable(cancelable);
					// Showing for a finishing activity is skipped, but the dialog stays in the
					// field, so a later CloseWaitingDialog still dismisses it.
					if(!owner.isFinishing())
						_WaitingDialog.show();
				}
			}
		});
	}

	public static void CloseWaitingDialog()
	{
		final ProgressDialog dlg;
		// The field is taken and cleared under the lock, so a second close finds null, and a show
		// after it builds a fresh dialog.
		synchronized(Tools.class) {
			dlg=_WaitingDialog;
			_WaitingDialog=null;
		}
		if(dlg!=null)
			runOnUiThreadSafe(dlg.getOwnerActivity(), new Runnable() {
				@Override
				public void run()
				{
					dlg.dismiss();
				}
			});
	}

	public static void runOnUiThreadSafe(Activity a, final Runnable r)
	{
		// A null activity or runnable makes this a no-op; exceptions thrown by the runnable are
		// logged instead of reaching the UI thread.
		if(a==null || r==null)
			return;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				try {
					r.run();
				} catch(Exception e) {
					ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
		});
	}

	public static void HideSoftKeyboard(View v)
	{
		InputMethodManager imm=(InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm!=null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * The active network, or null when there is none.
	 */
	public static NetworkInfo IsNetworkAvailable(Context c)
	{
		ConnectivityManager cm=(ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm==null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * This phone's IPv4 address on its network, or the loopback address when it has none.
	 */
	public static String GetLocalIPv4Address()
	{
		try {
			// Returns the first non-loopback IPv4 address in enumeration order and skips IPv6;
			// with none found, or on error, the fallback below is returned.
			for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for(InetAddress addr : Collections.list(ni.getInetAddresses()))
					if(addr instanceof Inet4Address && !addr.isLoopbackAddress())
						return addr.getHostAddress();
		} catch(Exception e) {
			ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return "127.0.0.1";
	}

	/**
	 * A stable ID of this phone for the push servers, made once and kept in the app's preferences.
	 */
	public static synchronized String GetDeviceUDID(Context c)
	{
		SharedPreferences pref=c.getSharedPreferences("Tools", Context.MODE_PRIVATE);
		String udid=pref.getString("UDID", null);
		// The first call builds "AN" plus the 32 uppercase hex digits of a random UUID (34
		// characters); the method is synchronized so two threads cannot store two different IDs.
		if(udid==null) {
			udid="AN"+UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
			pref.edit().putString("UDID", udid).apply();
		}
		return udid;
	}

	public static String GetLocaleLanguage()
	{
		Locale l=Locale.getDefault();
		// Gives e.g. "en-US"; a locale with no country yields "en-" with a trailing dash.
		return String.format("%s-%s", l.getLanguage(), l.getCountry());
	}
}
