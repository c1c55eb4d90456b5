/*
 * Fetches a URL with an HTTP GET on a background thread and broadcasts the response body under the
 * action string the caller supplied. AsyncTask runs onPreExecute first, on the UI thread, and it
 * records whether an active network is connected and available. doInBackground reads that flag and
 * skips the request entirely when it is false. The body goes out as the "result" extra of a
 * broadcast Intent whose action is the constructor's action string. Nothing is broadcast if the
 * task was cancelled or no body was received.
 */
package com.jaldemex.mycamview;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.torsavio.cloud.Tools;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetTool extends AsyncTask<String, Void, String> {
    private Context context;
    /**
     * Set only by onPreExecute, which AsyncTask always runs before doInBackground, so the request
     * sees the network state taken just before it starts.
     */
    private boolean isConnect;
    private String from;

    public HttpGetTool(Context context, String action) {
        this.context = context;
        this.from = action;
        this.isConnect = false;
    }

    @Override
    protected void onPreExecute() {
        try {
            super.onPreExecute();
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                if (activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
                    this.isConnect = true;
                }
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            String str = null;
            // Only the first URL is fetched; any further arguments are ignored.
            if (this.isConnect && urls != null && urls.length != 0) {
                DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(urls[0]);
                httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded");
                BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
                try {
                    // BasicResponseHandler returns the body as a string and throws for any status
                    // of 300 or above, so str stays null on error responses as well as on I/O
                    // failures.
                    str = defaultHttpClient.execute(httpGet, basicResponseHandler);
                } catch (Exception unused) {
                    System.out.println("error");
                }
                defaultHttpClient.getConnectionManager().shutdown();
            }
            // A null str means no broadcast at all, so receivers never see an empty or missing
            // result extra.
            if (!isCancelled() && str != null) {
                Intent intent = new Intent(this.from);
                intent.putExtra("result", str);
                this.context.sendBroadcast(intent);
            }
            if (str != null) {
                System.out.println(str);
            }
            return str;
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
            // This path returns an empty string, while a skipped or failed request above returns
            // null.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String str) {
    }
}
