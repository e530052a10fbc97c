/*
 * Fetches one hub URL in the background for JSInterface and returns the reply to the WebView page
 * through a javascript: callback picked by the command tag. For the three reset tags the HTTP
 * reply is discarded. One task then runs a shell command over SSH on the host saved in
 * preferences, and a second task polls the static _lastSSHCommandResult until it is set or roughly
 * 31 seconds pass. The define callback combines the reply with the id and type that
 * JSInterface.Define stores in the static fields beforehand.
 */
package com.cyvivia.arimasshnew;

import android.os.AsyncTask;
import android.webkit.WebView;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Takes URLs in, of which only the first is fetched, and produces a reply string or error marker
 * that onPostExecute handles on the main thread.
 */
public class SmartHomeRpiConnector extends AsyncTask<String, Void, String> {
    private WebView _webvMain;

    /**
     * Tag matched in onPostExecute. An unrecognised tag still downloads but triggers no callback.
     */
    private String _command="";
    /**
     * Static, so every instance and thread sees one value. Empty means an SSH run is pending, and
     * each reset clears it before starting its own run.
     */
    public static String _lastSSHCommandResult="";
    /**
     * Written by JSInterface.Define just before execute and read back when the define reply
     * arrives.
     */
    public static String _lastDefineId="";
    public static String _lastDefineType="";

    public SmartHomeRpiConnector(WebView wv, String cmd){
        _webvMain=wv;
        _command=cmd;
    }
    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // The order matters: backslashes are escaped first, otherwise the ones inserted for quotes
        // and newlines would be doubled. A null input stays null and appears as the word null in
        // the concatenated script.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    @Override
    protected String doInBackground(String... urls) {
        // Survives only when closing the stream throws, since downloadContent swallows all other
        // errors and returns OPFAILED.
        String response="FAILED";

        try {
            response = downloadContent(urls[0]);
        } catch (IOException e) {
        }
        return response;
    }
    @Override
    protected void onPostExecute(String result) {
        if (_command.equals("homeid")==true) {
            _webvMain.loadUrl("javascript:_callbackGetHomeID('" + escapeJs(result) + "')");
        }
        else if (_command.equals("homedata")==true){
            _webvMain.loadUrl("javascript:_callbackGetHomeData('" + escapeJs(result) + "')");
        }
        else if (_command.equals("resethomedata")==true){
            // Reset first so the poller does not see a leftover result from an earlier SSH run.
            _lastSSHCommandResult="";
            AsyncTask<Integer, Void, Void> asyncTask = new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    try {
                        // A normal return always sets a non-empty value, either SSHResult:… or
                        // SSHFAILED. A thrown exception leaves it empty, and the poll then ends
                        // only by timeout.
                        _lastSSHCommandResult = executeSSHcommand("rm -f /home/pi/homedat*");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            // Default serial executor.
            asyncTask.execute(1);
            // Placed on the thread pool so polling proceeds while the SSH task is still running.
            new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    try{
                        // Gives the SSH task a one-second head start.
                        Thread.sleep(1000);
                    }
                    catch(Exception ex){}
                    final int TIMEOUT=3000;
                    int _sshTimeout=TIMEOUT;
                    // 3000 rounds of 10 ms make about 30 seconds. When the counter drops below
                    // one, SSHTIMEOUT is stored, and that ends the loop on its next check.
                    while(_lastSSHCommandResult.equals("")==true) {
                        if ((--_sshTimeout)<1){
                            _lastSSHCommandResult="SSHTIMEOUT";
                        }
                        try{
                            Thread.sleep(10);
                        }
                        catch(Exception ex){}
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    // Appends a fixed suffix to the result, so empty remote output gives
                    // SSHResult:RESETHOMEDATA and a timeout gives SSHTIMEOUTRESETHOMEDATA.
                    _webvMain.loadUrl("javascript:_callbackResetHomeData('" + escapeJs(_lastSSHCommandResult) + "RESETHOMEDATA')");
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
        }
        else if (_command.equals("resetalarmdata")==true){
            // Same clear, run and poll sequence as above, deleting the rfAlarm files and reporting
            // through _callbackResetAlarmData.
            _lastSSHCommandResult="";
            AsyncTask<Integer, Void, Void> asyncTask = new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    try {
                        _lastSSHCommandResult = executeSSHcommand("rm -f /home/pi/rfAlarm*");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            asyncTask.execute(1);
            new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    try{
                        Thread.sleep(1000);
                    }
                    catch(Exception ex){}
                    final int TIMEOUT=3000;
                    int _sshTimeout=TIMEOUT;
                    while(_lastSSHCommandResult.equals("")==true) {
                        if ((--_sshTimeout)<1){
                            _lastSSHCommandResult="SSHTIMEOUT";
                        }
                        try{
                            Thread.sleep(10);
                        }
                        catch(Exception ex){}
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    _webvMain.loadUrl("javascript:_callbackResetAlarmData('" + escapeJs(_lastSSHCommandResult) + "RESETALARMDATA')");
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
        }
        else if (_command.equals("resetdevice")==true){
            // Same sequence for the reboot command. The page receives any printed output,
            // SSHFAILED or SSHTIMEOUT, each followed by RESETDEVICE.
            _lastSSHCommandResult="";
            AsyncTask<Integer, Void, Void> asyncTask = new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    try {
                        _lastSSHCommandResult=executeSSHcommand("sudo reboot");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            asyncTask.execute(1);
            new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    try{
                        Thread.sleep(1000);
                    }
                    catch(Exception ex){}
                    final int TIMEOUT=3000;
                    int _sshTimeout=TIMEOUT;
                    while(_lastSSHCommandResult.equals("")==true) {
                        if ((--_sshTimeout)<1){
                            _lastSSHCommandResult="SSHTIMEOUT";
                        }
                        try{
                            Thread.sleep(10);
                        }
                        catch(Exception ex){}
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    _webvMain.loadUrl("javascript:_callbackResetDevice('" + escapeJs(_lastSSHCommandResult) + "RESETDEVICE')");
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
        }
        else if (_command.equals("getrfalarmdata")==true) {
            _webvMain.loadUrl("javascript:_callbackGetRfAlarmData('" + escapeJs(result) + "')");
        }
        else if (_command.equals("getdefined")==true){
            _webvMain.loadUrl("javascript:_callbackGetDefined('" + escapeJs(result) + "')");
        }
        else if (_command.equals("saveactivealarmdata")==true){
            _webvMain.loadUrl("javascript:_callbackSaveActiveAlarmData('" + escapeJs(result) + "')");
        }
        else if (_command.equals("setdefined")==true){
            _webvMain.loadUrl("javascript:_callbackSetDefined('" + escapeJs(result) + "')");
        }
        else if (_command.equals("define")==true){
            // The id and type come from the static fields set before the request, not from the
            // reply text.
            _webvMain.loadUrl("javascript:_callbackRefreshModuleInfo('" + escapeJs(_lastDefineId) + "','" + escapeJs(_lastDefineType) + "','" + escapeJs(result) + "')");
        }
    }
    private String downloadContent(String myurl) throws IOException {
        InputStream is = null;
        // Chunk size for each read, not a limit on reply length.
        int len = 500;
        // Any exception, including an HTTP error status that makes getInputStream throw, leaves
        // this marker as the result.
        String sResult="OPFAILED";

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Reads may stall up to 15 seconds, and connecting up to 5 seconds.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();

            sResult=convertInputStreamToString(is, len);
        } catch(Exception ex){}
        finally {
            if (is != null) {
                // An IOException from close escapes to doInBackground, which then reports FAILED.
                is.close();
            }
        }
        return sResult;
    }

    private String convertInputStreamToString(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        int n;
        int i;
        String sResult="";
        // Keeps reading to the end of the stream. Within each chunk, copying stops at the first
        // NUL character, yet following chunks are still appended.
        while ((n=reader.read(buffer))>0){
            for (i=0;i<n;i++){
                if (buffer[i]==0){
                    break;
                }
                sResult=sResult+buffer[i];
            }
        }
        return sResult;
    }
    private String getPw() {
        return "SSH_PASSWORD_PLACEHOLDER";
    }

    public String executeSSHcommand(String commandStr)
    {
        String user = "pi";
        String password = getPw();
        // Uses the same host preference as the HTTP requests, so it depends on the WebView's
        // context being available.
        String host = JSInterface.getHost(_webvMain.getContext());
        int port=22;//as default
        String result="SSHFAILED";
        Session session=null;

        try{
            JSch jsch=new JSch();
            session=jsch.getSession(user, host, port);
            session.setPassword(password);
            Properties prop = new Properties();
            // Strict host-key checking is turned off so that a host with no known key does not
            // make connect fail.
            prop.put("StrictHostKeyChecking", "no");
            session.setConfig(prop);
            // Session socket timeout of 30 seconds.
            session.setTimeout(30000);
            session.connect();

            ChannelExec channel=(ChannelExec)session.openChannel("exec");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Captures only standard output from the remote command.
            channel.setOutputStream(baos);
            channel.setCommand(commandStr);
            channel.connect();
            // Sleeps 100 ms at a time until the remote command has exited and the channel is
            // closed.
            while(channel.isClosed()==false){
                try{
                    Thread.sleep(100);
                }
                catch(Exception ex){}
            }
            channel.disconnect();
            // Decoded with the platform default charset. The prefix means a successful run never
            // returns an empty string.
            result="SSHResult:"+baos.toString();
        }
        catch(JSchException e){
        }
        finally{
            if (session!=null){
                // The session is disconnected on every path once it has been created.
                session.disconnect();
            }
        }
        return result;
    }

}
