/*
 * Bridges JavaScript in a WebView page to native Android features and to the home hub's HTTP
 * endpoints. Local calls such as toast, IP, network type, preferences and vibration act or return
 * at once. Each hub call starts a new SmartHomeRpiConnector task with a command tag and URL, and
 * the result comes back later as a javascript: callback named after that tag. The hub address is
 * read from default SharedPreferences on every request.
 */
package com.cyvivia.arimasshnew;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class JSInterface {
    /**
     * Context used for toasts, preference access, the vibrator service and the host lookup.
     */
    Context mContext;

    /**
     * Passed to every connector task so that results can be injected back into this same page.
     */
    WebView mWebView;

    JSInterface(Context c, WebView webView) {
        mContext=c;
        mWebView=webView;
    }

    // The hub's address: the preference "host", 192.168.1.4 when unset
    static String getHost(Context c) {
        // Reads the same default preferences that SavePreferences writes, so the page can retarget
        // every later hub request by saving the key "host".
        return PreferenceManager.getDefaultSharedPreferences(c).getString("host", "192.168.1.4");
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public String getIP() {
        return NetworkUtils.getIPAddress(true);
    }

    @JavascriptInterface
    public String getNetworkType() {
        String sResult="none";
        boolean bAnyNetwork=NetworkUtils.isConnected(mContext);
        boolean bIsWifi=NetworkUtils.isConnectedWifi(mContext);
        boolean bIsMobile=NetworkUtils.isConnectedMobile(mContext);
        // Both flags are tested before either alone, so Wi-Fi plus mobile yields "both". Connected
        // with neither flag set gives "other".
        if (bAnyNetwork==false) {
            sResult="none";
        }
        else if (bIsWifi==true && bIsMobile==true) {
            sResult="both";
        }
        else if (bIsWifi==true) {
            sResult="wifi";
        }
        else if (bIsMobile==true) {
            sResult="mobile";
        }
        else {
            sResult="other";
        }
        return sResult;
    }

    @JavascriptInterface
    public void scanDevices() {
        String sMessage;
        sMessage="[";
        // Builds a debug string in the order any, Wi-Fi, mobile, for example "[true,true,false]".
        sMessage=sMessage+NetworkUtils.isConnected(mContext);
        sMessage=sMessage+",";
        sMessage=sMessage+NetworkUtils.isConnectedWifi(mContext);
        sMessage=sMessage+",";
        sMessage=sMessage+NetworkUtils.isConnectedMobile(mContext);
        sMessage=sMessage+"]";
        Toast.makeText(mContext, sMessage, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void SavePreferences(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, and its boolean success result is ignored.
        editor.commit();
    }

    @JavascriptInterface
    public String LoadPreferences(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing key returns an empty string, not null.
        return sharedPreferences.getString(key, "");
    }

    @JavascriptInterface
    public void Vibrate(long milliseconds) {
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    @JavascriptInterface
    public void GetHomeID() {
        // A fresh task is needed per call because an AsyncTask instance can run only once. The
        // reply reaches _callbackGetHomeID.
        new SmartHomeRpiConnector(mWebView, "homeid").execute("http://" + getHost(mContext) + ":1455/homeid");
    }

    @JavascriptInterface
    public void GetHomeData() {
        new SmartHomeRpiConnector(mWebView, "homedata").execute("http://" + getHost(mContext) + ":1455/homedata");
    }

    @JavascriptInterface
    public void ResetHomeData() {
        // The GET reply is not passed on for this tag. Instead, the connector's onPostExecute runs
        // an SSH delete and reports through _callbackResetHomeData.
        new SmartHomeRpiConnector(mWebView, "resethomedata").execute("http://" + getHost(mContext) + ":1455/homeid");
    }

    @JavascriptInterface
    public void ResetAlarmData() {
        new SmartHomeRpiConnector(mWebView, "resetalarmdata").execute("http://" + getHost(mContext) + ":1455/homeid");
    }

    @JavascriptInterface
    public void ResetDevice() {
        new SmartHomeRpiConnector(mWebView, "resetdevice").execute("http://" + getHost(mContext) + ":1455/homeid");
    }

    @JavascriptInterface
    public void GetRfAlarmData() {
        new SmartHomeRpiConnector(mWebView, "getrfalarmdata").execute("http://" + getHost(mContext) + ":1455/GetRfAlarmData");
    }

    @JavascriptInterface
    public void SaveActiveAlarmData(String data) {
        // The data goes into the path after "->" exactly as given, so "x" requests
        // .../SaveActiveAlarmData->x.
        new SmartHomeRpiConnector(mWebView, "saveactivealarmdata").execute("http://" + getHost(mContext) + ":1455/SaveActiveAlarmData->" + data);
    }

    @JavascriptInterface
    public void GetDefined() {
        // Definition requests go to port 1456 rather than 1455.
        new SmartHomeRpiConnector(mWebView, "getdefined").execute("http://" + getHost(mContext) + ":1456/GetDefined");
    }

    @JavascriptInterface
    public void SetDefined(String data) {
        new SmartHomeRpiConnector(mWebView, "setdefined").execute("http://" + getHost(mContext) + ":1456/SetDefined:" + data);
    }

    @JavascriptInterface
    public void Define(String findcode, String type) {
        // Stored in shared statics before execute because onPostExecute reads them when the reply
        // arrives. A second Define before the first returns overwrites them. For example,
        // Define("A1","door") requests .../Define:A1-door and later echoes A1 and door.
        SmartHomeRpiConnector._lastDefineId = findcode;
        SmartHomeRpiConnector._lastDefineType = type;
        new SmartHomeRpiConnector(mWebView, "define").execute("http://" + getHost(mContext) + ":1456/Define:"+findcode+"-"+type);
    }
}
