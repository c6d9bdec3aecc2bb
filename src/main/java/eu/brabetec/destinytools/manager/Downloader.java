/*
 * Static helper that posts form data to the app's API and returns the parsed JSON response to a
 * listener, retrying and showing an error dialog on failure. download builds the URL from the
 * api_url resource, the app's versionCode and the script name, runs downloadFromURL in an
 * AsyncTask, and parses the result on the main thread. Failures go through failed, which retries
 * and, after the last attempt, asks the user to retry or cancel. Running tasks are kept in a
 * static list so onDestroy can cancel them. Images load through UrlImageViewHelper, and a separate
 * bitmap LruCache keeps per-key timestamps.
 */
package eu.brabetec.destinytools.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import eu.brabetec.destinytools.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {

    /**
     * Each task is added when it starts and removed in its onPostExecute; onDestroy clears
     * whatever remains.
     */
    private static List<AsyncTask> downloads = new ArrayList<AsyncTask>();

    /**
     * Heap limit in KiB; the bitmap cache gets an eighth of it, so a 256 MiB heap gives 262144 KiB
     * and a cacheSize of 32768.
     */
    private final static int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    private final static int cacheSize = maxMemory / 8;
    private static LruCache<String,Bitmap> mMemoryCache = new LruCache<String,Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Reports size in KiB so it matches the unit of cacheSize.
            return value.getByteCount() / 1024;
        }
    };
    /**
     * These caches keep LruCache's default size of 1 per entry, so here cacheSize limits the
     * number of entries, not KiB.
     */
    private static LruCache<String,Long> mMemoryCacheTimestamps = new LruCache<String,Long>(cacheSize);
    private static LruCache<String,Long> mMemoryCacheTimes = new LruCache<String, Long>(cacheSize);

    public static String downloadFromURL(String url) {
        return downloadFromURL(url, null);
    }
    /**
     * Writes params as a URL-encoded body only when the list is non-empty, then reads the whole
     * response as text. Any exception, including one from getInputStream, gives null.
     */
    public static String downloadFromURL(String url, List<NameValuePair> params) {
        String result;
        try {
            URL endpoint = new URL(url);
            HttpURLConnection con = (HttpURLConnection)endpoint.openConnection();
            con.setDoOutput(true);
            con.setInstanceFollowRedirects(false);
            if(params!=null && params.size()>0) {
                String post = "";
                for (NameValuePair pair : params) {
                    post += "&" + URLEncoder.encode(pair.getName(), "UTF-8") + "=" + URLEncoder.encode(pair.getValue(), "UTF-8");
                }
                // Removes the leading "&", so pairs a=1 and b="x y" become "a=1&b=x+y".
                post = post.substring(1);
                OutputStreamWriter output = new OutputStreamWriter(con.getOutputStream());
                output.write(post);
                output.flush();
            }
            InputStream inputStream = con.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            result = "";
            char inputBuffer[] = new char[4096];
            int charRead;
            String readString;
            // Reads 4096-char chunks until read returns -1 at end of stream.
            while ((charRead = inputStreamReader.read(inputBuffer))> 0) {
                readString = String.copyValueOf(inputBuffer, 0, charRead);
                result += readString;
                inputBuffer = new char[4096];
            }
            inputStream.close();
        } catch (Exception e) {
            Log.e("custom", "Downloader: " + e.toString());
            result = null;
        }
        return result;
    }

    /**
     * With displayError false, a failed request is neither retried nor reported to the user.
     */
    public static void download(final Context context, final String script, final List<NameValuePair> post, final DownloadListener listener, boolean displayError) {
        download(context, script, post, listener, displayError, 0, true);
    }
    public static void download(final Context context, final String script, final List<NameValuePair> post, final DownloadListener listener) {
        download(context, script, post, listener, true, 0,true);
    }
    /**
     * With api false, script is used as the full URL and the security_token pair is not added.
     */
    public static void download(final Context context, final String script, final List<NameValuePair> post, final DownloadListener listener, boolean displayError, boolean api) {
        download(context, script, post, listener, displayError, 0, api);
    }
    /**
     * attemp counts how many attempts came before this one, starting at 0.
     */
    private static void download(final Context context, final String script, final List<NameValuePair> post, final DownloadListener listener, final boolean displayError, final int attemp, final boolean api) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final int version = pinfo.versionCode;

            String dUrl = script;
            // Example: version 42 and script "xurLocation" give api_url + "v42/?s=xurLocation".
            if(api)
                dUrl = context.getResources().getString(R.string.api_url) + "v" + version + "/?s=" + script;

            final String url = dUrl;

            if(Network.isConnectedToInternet(context)) {
                AsyncTask<String, String, String> download = new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        // Copies the list so adding the token never changes the caller's list,
                        // which is reused for every retry.
                        List<NameValuePair> nPost;
                        if (post == null)
                            nPost = new ArrayList<>();
                        else
                            nPost = new ArrayList<>(post);

                        if(api)
                            nPost.add(new BasicNameValuePair("security_token", "YOUR_SECURITY_TOKEN"));

                        return downloadFromURL(url, nPost);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);

                        downloads.remove(this);

                        if (result != null) {
                            // An empty body reaches neither the listener nor failed.
                            if (result.length() > 0) {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    // Exceptions thrown by listener.completed, such as a missing
                                    // key, land in the same catch and so also lead to a retry of
                                    // the whole request.
                                    listener.completed(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (displayError)
                                        failed(context, script, post, listener, displayError, attemp, api);
                                    Log.i("custom", script + ": " + result);
                                    Log.i("custom", e.getMessage());
                                    // The report is sent only when the final attempt (attemp 4)
                                    // still fails, and it goes to the "error" script.
                                    if(attemp>3) {
                                        List<NameValuePair> errorpost = new ArrayList<NameValuePair>();
                                        User user = new User(context);
                                        errorpost.add(new BasicNameValuePair("user", String.valueOf(user.getId())));
                                        errorpost.add(new BasicNameValuePair("error", e.getMessage()));
                                        errorpost.add(new BasicNameValuePair("result", result));
                                        errorpost.add(new BasicNameValuePair("script", script));
                                        errorpost.add(new BasicNameValuePair("device", Build.MANUFACTURER + " " + Build.MODEL));
                                        errorpost.add(new BasicNameValuePair("android", String.valueOf(Build.VERSION.SDK_INT)));
                                        errorpost.add(new BasicNameValuePair("versioncode", String.valueOf(version)));
                                        Downloader.download(context, "error", errorpost, new DownloadListener() {
                                            @Override
                                            public void completed(JSONObject json) throws JSONException {

                                            }
                                        });
                                    }
                                }
                            }
                        } else if (displayError)
                            failed(context, script, post, listener, displayError, attemp, api);
                    }
                }.execute();
                // Added after execute; the remove in onPostExecute runs later on the main thread,
                // so it always follows this add.
                downloads.add(download);
            } else
                if (displayError)
                    failed(context, script, post, listener, displayError, attemp, api);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            // This path retries even when displayError is false.
            failed(context, script, post, listener, displayError, attemp, api);
        }
    }

    private static void failed(final Context context, final String script, final List<NameValuePair> post, final DownloadListener listener, final boolean displayError, final int attemp, final boolean api) {
        // Attempts run with attemp 0 through 4, five in all; a failure at attemp 4 shows the
        // dialog instead.
        if(attemp<=3)
            download(context, script, post, listener, displayError, attemp + 1, api);
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The message depends on connectivity when the dialog is built, not when the request
            // failed.
            if (Network.isConnectedToInternet(context))
                builder.setMessage(R.string.error_unknown);
            else
                builder.setMessage(R.string.error_noconnection);

            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry restarts the counter, which allows five more attempts.
                    download(context, script, post, listener, displayError, 0, api);
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without a connection, the activity is closed; the cast requires context to
                    // be an Activity, as the dialog itself does.
                    if (!Network.isConnectedToInternet(context))
                        ((Activity) context).finish();
                    else {
                        dialog.dismiss();
                        // Only a DownloadAllListener learns that the user gave up; a plain
                        // DownloadListener gets no callback.
                        if(listener instanceof Downloader.DownloadAllListener)
                            ((DownloadAllListener)listener).failed();
                    }
                }
            });

            // Not cancelable, so back or an outside tap can't dismiss it; one of the two buttons
            // must be chosen.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public static void downloadImage(Context context, String url, ImageView imageView, int cache) {
        // Converts cache minutes to milliseconds and keeps the view's current drawable as the
        // placeholder.
        UrlImageViewHelper.setUrlDrawable(imageView, url, imageView.getDrawable(), cache*1000*60);
    }
    /**
     * Stores the bitmap along with an expiry time (now plus time_minutes) and the duration used to
     * push that expiry forward.
     */
    private static void addBitmapToMemoryCache(String key, Bitmap bitmap, int time_minutes) {
        mMemoryCache.put(key, bitmap);
        mMemoryCacheTimestamps.put(key, System.currentTimeMillis()+(60000*time_minutes));
        mMemoryCacheTimes.put(key, (long) (60000*time_minutes));
    }
    /**
     * Returns the bitmap only when the current time is past the stored timestamp, and then moves
     * the timestamp forward by the stored duration. For an unknown key, the null Long throws on
     * unboxing, the catch swallows it, and null is returned.
     */
    private static Bitmap getBitmapFromMemCache(String key) {
        try {
            if (System.currentTimeMillis() > mMemoryCacheTimestamps.get(key)) {
                mMemoryCacheTimestamps.put(key, System.currentTimeMillis() + mMemoryCacheTimes.get(key));
                return mMemoryCache.get(key);
            }
        } catch(Exception e) {

        }
        return null;
    }


    public interface DownloadListener {
        void completed(JSONObject json) throws JSONException;
    }

    /**
     * Adds a failed callback, which is called only when the user presses cancel in the error
     * dialog while a connection exists.
     */
    public interface DownloadAllListener extends DownloadListener {
        void failed();
    }

    /**
     * cancel(true) may interrupt the background thread, and a cancelled task gets no
     * onPostExecute, so the list is cleared here instead.
     */
    public static void onDestroy() {
        for(AsyncTask task : downloads)
            if(!task.isCancelled())
                task.cancel(true);

        downloads.clear();

    }
}
