/*
 * Keeps the signed-in user's settings and state in a private SharedPreferences file, one key per
 * value. Each setter commits synchronously, so a following read sees the new value. Integer
 * constants give the codes stored for login method, platform, notification type and user group.
 * bungieAPI loads a site path in a hidden WebView with the saved cookie string and API headers. An
 * injected script then passes the page HTML back through a JavaScript interface, where the JSON is
 * cut out and handed to a BungieRequest.
 */
package eu.brabetec.destinytools.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import eu.brabetec.destinytools.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * Login method codes stored by setLoginMethod; LOGIN_NONE is the default when nothing is
     * saved.
     */
    public static final int LOGIN_NONE = 0;
    public static final int LOGIN_XBOX = 1;
    public static final int LOGIN_PSN = 2;

    /**
     * Platform codes stored by setPlatform; getPlatformName maps them to short names.
     */
    public static final int PLATFORM_PS3 = 1;
    public static final int PLATFORM_PS4 = 2;
    public static final int PLATFORM_XBOX360 = 3;
    public static final int PLATFORM_XBOXONE = 4;

    /**
     * Notification type codes, used as suffixes of the "notification_" preference keys.
     */
    public static final int NOTIFICATION_WEEKLY = 1;
    public static final int NOTIFICATION_XUR = 2;
    public static final int NOTIFICATION_FUSION = 3;
    public static final int NOTIFICATION_NEWS = 4;
    public static final int NOTIFICATION_GROUP = 5;
    public static final int NOTIFICATION_REPLY = 6;
    public static final int NOTIFICATION_CONTACT = 7;

    /**
     * Group codes stored by setGroup; GROUP_USER is the default when nothing is saved.
     */
    public static final int GROUP_USER = 0;
    public static final int GROUP_ADMIN = 1;
    public static final int GROUP_MOD = 2;

    /**
     * Name of the preferences file that every accessor reads and writes.
     */
    private String userInfos = "eu.brabetec.destinytools.user";
    private SharedPreferences prefs;

    public User(Context context){
        prefs = context.getSharedPreferences(userInfos, Context.MODE_PRIVATE);
    }

    public void setId(int id){
        prefs.edit().putInt("id", id).commit();
    }

    public int getId(){
        return prefs.getInt("id", 0);
    }

    public void setBungieID(long bungieid){
        prefs.edit().putLong("bungieid", bungieid).commit();
    }

    public long getBungieID(){
        return prefs.getLong("bungieid", 0);
    }

    public void setPlatform(int platform){
        prefs.edit().putInt("platform", platform).commit();
    }

    public int getPlatform(){
        return prefs.getInt("platform", 0);
    }

    /**
     * Any stored code outside 1 to 4, including the default 0, gives an empty string; code 2 gives
     * "ps4".
     */
    public String getPlatformName(){
        String platformName = "";
        int plat = prefs.getInt("platform", 0);
        switch (plat){
            case User.PLATFORM_PS3:
                platformName = "ps3";
                break;
            case User.PLATFORM_PS4:
                platformName = "ps4";
                break;
            case User.PLATFORM_XBOX360:
                platformName = "xbox360";
                break;
            case User.PLATFORM_XBOXONE:
                platformName = "xboxone";
                break;
        }
        return platformName;
    }

    public void setGamerTag(String gamertag){
        prefs.edit().putString("gamertag", gamertag).commit();
    }

    public String getGamerTag(){
        return prefs.getString("gamertag", "");
    }

    public void setGroup(int group){
        prefs.edit().putInt("group", group).commit();
    }

    public int getGroup(){
        return prefs.getInt("group", User.GROUP_USER);
    }

    public void setGCMID(String gcmid){
        prefs.edit().putString("gcmid", gcmid).commit();
    }

    public String getGCMID(){
        return prefs.getString("gcmid", "");
    }

    public void setOpenFragment(int fragment){
        prefs.edit().putInt("fragment", fragment).commit();
    }

    public int getOpenFragment(){
        return getOpenFragment(true);
    }

    /**
     * Reads the stored fragment, 0 if none. By default it also removes the value, so it is
     * returned only once; pass false to keep it.
     */
    public int getOpenFragment(boolean reset){
        int fragment = prefs.getInt("fragment", 0);
        if(reset) prefs.edit().remove("fragment").commit();
        return fragment;
    }

    public void setNotificationEnabled(int type, boolean enabled){
        prefs.edit().putBoolean("notification_" + type, enabled).commit();
    }

    /**
     * Types never set count as enabled.
     */
    public boolean isNotificationEnabled(int type){
        return prefs.getBoolean("notification_" + type, true);
    }

    public void setVersion(boolean newVersion){
        prefs.edit().putBoolean("newVersionNotify", newVersion).commit();
    }

    public boolean getVersionNotified(){
        return prefs.getBoolean("newVersionNotify", false);
    }

    public void setLoginMethod(int method){
        prefs.edit().putInt("loginMethod", method).commit();
    }

    public int getLoginMethod(){
        return prefs.getInt("loginMethod", User.LOGIN_NONE);
    }

    public void setLoginEMail(String email){
        prefs.edit().putString("login_email", email).commit();
    }

    public String getLoginEMail(){
        return prefs.getString("login_email", "");
    }

    public void setLoginPassword(String password){
        prefs.edit().putString("login_password", password).commit();
    }

    public String getLoginPassword(){
        return prefs.getString("login_password", "");
    }

    /**
     * Stored as a string, with "0" when unset.
     */
    public String getMembershipID(){
        return prefs.getString("membershipID", "0");
    }

    public void setMembershipID(String membershipID){
        prefs.edit().putString("membershipID", membershipID).commit();
    }

    /**
     * Reset times are kept per character under "checklistReset_" plus the character key.
     */
    public void setChecklistReset(int time, String character){
        prefs.edit().putInt("checklistReset_" + character, time).commit();
    }

    public int getChecklistReset(String character){
        return prefs.getInt("checklistReset_" + character, 0);
    }

    /**
     * Checkpoint keys join character and name; character "a" and name "b" give "checkpoint_a_b".
     */
    public void setCheckpoint(boolean check, String name, String character){
        prefs.edit().putBoolean("checkpoint_" + character + "_" + name, check).commit();
    }

    public boolean isCheckpoint(String name, String character){
        return prefs.getBoolean("checkpoint_" + character + "_" + name, false);
    }

    public void setLocale(String lc){
        prefs.edit().putString("locale", lc).commit();
    }

    /**
     * Falls back to the current default language when no locale was saved.
     */
    public String getLc(){
        return prefs.getString("locale", Locale.getDefault().getLanguage());
    }

    public Locale getLocale(){
        return new Locale(getLc());
    }

    /**
     * Applies the stored language to both the process default locale and this context's resources,
     * so later string lookups through these resources use it.
     */
    public void setLanguage(Context context){
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.locale = getLocale();
        Locale.setDefault(getLocale());
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public void setCookies(String cookies){
        prefs.edit().putString("cookies", cookies).commit();
    }

    /**
     * Returns null when no cookies have been saved.
     */
    public String getCookies(){
        return prefs.getString("cookies", null);
    }

    /**
     * Loads the page in a WebView that is added to the given layout but kept hidden. The result
     * arrives asynchronously through listener.completed, and only when the page text parses as
     * JSON.
     */
    public void bungieAPI(Context context, String script, ViewGroup layout, BungieRequest listener){
        String baseUrl = "https://www.bungie.net/";
        String url = baseUrl + script;

        WebView wv = new WebView(context);
        layout.addView(wv);
        wv.setVisibility(View.GONE);

        CookieManager cm = CookieManager.getInstance();
        String cookies = getCookies();
        // No cookies saved yet: the page is asked for without any.
        if(cookies == null)
            cookies = "";
        // The saved string is split into name=value pairs; "a=1; b=2" gives a to 1 and b to 2, and
        // pieces without a value are dropped. The "bungled" value is then sent as the x-csrf
        // header next to the API key.
        String[] cs = cookies.split(";");
        Map<String, String> headers = new HashMap<>();
        Map<String, String> cooks = new HashMap<>();
        for(String cookie : cs){
            String[] pair = cookie.trim().split("=");
            if(pair.length > 1)
                cooks.put(pair[0], pair[1]);
        }
        headers.put("X-API-Key", context.getResources().getString(R.string.api_key));
        headers.put("x-csrf", cooks.get("bungled"));
        // The whole cookie string is also set for the target URL, so the WebView sends it with the
        // request.
        cm.setCookie(url, cookies);
        // JavaScript must be enabled for the script injected in onPageFinished to run.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(new WebViewContent(listener), "ContentInterface");
        wv.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // After each load, the page's html element is wrapped back in html tags and passed
                // to getContent.
                view.loadUrl("javascript:window.ContentInterface.getContent('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                super.onPageFinished(view, url);
            }
        });
        wv.loadUrl(url, headers);
    }

    /**
     * Bridge object exposed to page scripts as ContentInterface.
     */
    private class WebViewContent {
        private BungieRequest listener;
        public WebViewContent(BungieRequest listener){
            this.listener = listener;
        }

        /**
         * Called from page JavaScript, which the WebView runs off the UI thread, so
         * listener.completed runs there too.
         */
        @JavascriptInterface
        public void getContent(String content) {
            // Cut the JSON body out of the page HTML
            String json = content.substring(content.indexOf("{"));
            // Keeps everything up to and including the last '}', so the JSON runs from the first
            // '{' to the last '}'.
            json = json.substring(0, json.lastIndexOf("}")+1);
            try {
                listener.completed(new JSONObject(json));
            } catch (JSONException e) {
                Log.i("jsonError", e.getMessage());
                e.printStackTrace();
                // On a parse error, or a JSONException from the listener, the text is logged in
                // 3000-character pieces. For example, 7000 characters give n = ceil(7000/3000) = 3
                // pieces: 0 to 3000, 3000 to 6000 and 6000 to 7000.
                int l = json.length();
                int n = (int) Math.ceil(l/3000d);
                Log.i("l", String.valueOf(l));
                Log.i("n", String.valueOf(n));
                for(int i = 0; i < n; i++){
                    Log.i("cnt part " + i, json.substring(i * 3000, Math.min(l, i * 3000 + 3000)));
                }
            }
        }
    }

    /**
     * Callback for bungieAPI. A JSONException it throws is caught and logged by getContent.
     */
    public interface BungieRequest{
        public void completed(JSONObject content) throws JSONException ;
    }
}
