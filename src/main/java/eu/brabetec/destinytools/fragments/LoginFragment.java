/*
 * Builds the login screen, which offers two ways to sign in. The first is a credentials dialog:
 * its email, password and platform switch are posted to "checkLogin". The second is an embedded
 * WebView that opens a platform sign-in page, waits until navigation reaches a site page outside
 * the sign-in, register and create flows, and posts that page's cookies to "cookieLogin". On
 * success either path stores the membership ID and login method in User and moves MainActivity to
 * ItemSwitcherFragment. When User already has a login method, the logout controls post "logout"
 * and return to HomeFragment. The membershiptype field carries the chosen platform from the button
 * tap to the cookie post.
 */
package eu.brabetec.destinytools.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    /**
     * Number that other screens hand to MainActivity.setFragment, in the same way this class uses
     * HomeFragment.ID and ItemSwitcherFragment.ID.
     */
    public final static int ID = 18;

    private String userUrl = "https://www.bungie.net/Platform/User/GetBungieNetUser/";
    /**
     * The device language code is inserted into the path once, when the fragment is constructed.
     * onPageFinished compares URLs with equals against these exact strings to recognise the start
     * pages.
     */
    private String psnLogin = "https://www.bungie.net/" + Locale.getDefault().getLanguage() + "/User/SignIn/Psnid?bru=%252fde";
    private String xboxLogin = "https://www.bungie.net/" + Locale.getDefault().getLanguage() + "/User/SignIn/Xuid?bru=%252fde%252f";

    private View view;
    private Context context;

    private EditText etEmail, etPassword;
    private TextView tvLogin;
    private Button bLogin, bLogout, bLoginPSN, bLoginXbox;

    private SwitchCompat swPlatform;

    private LinearLayout llButtons, llLoading;

    private MaterialDialog dialog;

    private User user;

    private WebView wvLogin;

    /**
     * Set to true as soon as a cookie check is posted and reset when the check completes or fails.
     * While it is true, later page loads cannot post a second check.
     */
    private boolean loggedin = false;

    /**
     * Stays 0 until bLoginPSN or bLoginXbox is tapped. It is then sent as "membershiptype" with
     * the cookies.
     */
    private int membershiptype = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_login, container, false);
        context = getActivity();

        user = new User(context);

        bLogin = (Button) view.findViewById(R.id.bLogin);
        bLoginPSN = (Button) view.findViewById(R.id.bLoginPSN);
        bLoginXbox = (Button) view.findViewById(R.id.bLoginXBox);
        bLogout = (Button) view.findViewById(R.id.bLogout);

        llButtons = (LinearLayout) view.findViewById(R.id.llLoginButtons);
        llLoading = (LinearLayout) view.findViewById(R.id.llLoading);

        // The dialog layout is inflated with no parent and becomes the MaterialDialog's content.
        // That is why the credential fields are looked up on vDialog, while wvLogin is looked up
        // on the fragment's own view.
        View vDialog = inflater.inflate(R.layout.dialog_login, null, false);

        tvLogin = (TextView) vDialog.findViewById(R.id.tvLogin);
        swPlatform = (SwitchCompat) vDialog.findViewById(R.id.swPlatform);
        etEmail = (EditText) vDialog.findViewById(R.id.etEmail);
        etPassword = (EditText) vDialog.findViewById(R.id.etPassword);
        wvLogin = (WebView) view.findViewById(R.id.wvLogin);

        // The original colour list is captured before the listener is installed, so ACTION_UP can
        // restore exactly what the layout set.
        final ColorStateList colors = tvLogin.getTextColors();
        // tvLogin serves as the dialog's submit control. Returning true consumes every event,
        // which lets ACTION_UP arrive here and run checkLogin.
        tvLogin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    tvLogin.setTextColor(Color.parseColor("#6296f6"));
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    tvLogin.setTextColor(colors);
                    checkLogin();
                }
                return true;
            }
        });

        dialog = new MaterialDialog.Builder(context)
                .customView(vDialog, false)
                .build();

        // A stored login method turns this button into a logout button.
        if(user.getLoginMethod() != User.LOGIN_NONE) {
            bLogin.setText(context.getResources().getString(R.string.login_logout));
        }

        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no login method this button opens the credentials dialog. Otherwise it logs
                // out.
                if(user.getLoginMethod() == User.LOGIN_NONE)
                    dialog.show();
                else {
                    final ProgressDialog dialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading));
                    // The method, email and password are cleared locally before the request is
                    // sent, so they stay cleared even if "logout" fails.
                    user.setLoginMethod(User.LOGIN_NONE);
                    user.setLoginEMail("");
                    user.setLoginPassword("");
                    List<NameValuePair> post = new ArrayList<>();
                    post.add(new BasicNameValuePair("userid", String.valueOf(user.getId())));
                    Downloader.download(context, "logout", post, new Downloader.DownloadAllListener() {
                        @Override
                        public void completed(JSONObject json) throws JSONException {
                            dialog.dismiss();
                            Toast.makeText(context, context.getResources().getString(R.string.login_logout_succeeded), Toast.LENGTH_LONG).show();
                            ((MainActivity) context).setFragment(HomeFragment.ID);
                        }

                        @Override
                        public void failed() {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        // Already logged in: the platform buttons are hidden and only bLogout is shown.
        if(user.getLoginMethod() != User.LOGIN_NONE) {
            llButtons.setVisibility(View.GONE);
            bLogout.setVisibility(View.VISIBLE);
        }

        bLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValuePair> post = new ArrayList<>();
                post.add(new BasicNameValuePair("userid", String.valueOf(user.getId())));
                // Here, unlike the bLogin path, cookies, login method and membership ID are
                // cleared only after the server answers "logout".
                Downloader.download(context, "logout", post, new Downloader.DownloadListener() {
                    @Override
                    public void completed(JSONObject json) throws JSONException {
                        user.setCookies(null);
                        user.setLoginMethod(User.LOGIN_NONE);
                        user.setMembershipID("");
                        ((MainActivity) context).setFragment(HomeFragment.ID);
                    }
                });
            }
        });

        bLoginPSN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llButtons.setVisibility(View.GONE);
                llLoading.setVisibility(View.VISIBLE);
                membershiptype = User.LOGIN_PSN;
                // All WebView cookies are wiped before the sign-in page loads. The cookies read in
                // onPageFinished therefore come only from this sign-in and not from an earlier
                // session.
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
                wvLogin.loadUrl(psnLogin);
            }
        });

        bLoginXbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llButtons.setVisibility(View.GONE);
                llLoading.setVisibility(View.VISIBLE);
                membershiptype = User.LOGIN_XBOX;
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
                wvLogin.loadUrl(xboxLogin);
            }
        });

        wvLogin.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("url", url);
                // Every navigated URL is loaded into this same WebView.
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After any page finishes, the loading row and cvFrame are hidden and the WebView
                // is shown.
                llLoading.setVisibility(View.GONE);
                wvLogin.setVisibility(View.VISIBLE);
                LoginFragment.this.view.findViewById(R.id.cvFrame).setVisibility(View.GONE);

                String bungie = "https://www.bungie.net/";
                // A check starts only when the URL begins with the site root, is neither start
                // page, is not under /User/SignIn, /User/Register or /Create/, and no check is
                // running. For example, a redirect to a /User/SignIn/ page is ignored, and the
                // first ordinary site page after it triggers the post.
                if(url.length() >= bungie.length() && url.substring(0, bungie.length()).equals(bungie) && !url.equals(psnLogin) && !url.equals(xboxLogin) && !url.contains("/User/SignIn") && !url.contains("/User/Register") && !url.contains("/Create/") && !loggedin) {
                    wvLogin.stopLoading();
                    final ProgressDialog dialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.login_checking));
                    loggedin = true;
                    CookieManager cm = CookieManager.getInstance();
                    // These are the cookies stored for the landing URL after sign-in. They are
                    // kept in a final local so the same string can be saved in User on success.
                    final String cookies = cm.getCookie(url);
                    List<NameValuePair> post = new ArrayList<>();
                    post.add(new BasicNameValuePair("userid", String.valueOf(user.getId())));
                    post.add(new BasicNameValuePair("cookies", cookies));
                    post.add(new BasicNameValuePair("membershiptype", String.valueOf(membershiptype)));
                    Downloader.download(context, "cookieLogin", post, new Downloader.DownloadAllListener() {
                        @Override
                        public void completed(JSONObject json) throws JSONException {
                            dialog.dismiss();
                            loggedin = false;
                            // The membership ID is saved whenever "succeeded" is true. Cookies and
                            // login method are saved, and the screen changes, only when the
                            // returned membershiptype is above 0.
                            if(json.getBoolean("succeeded")) {
                                user.setMembershipID(json.getString("membershipid"));
                                if(json.getInt("membershiptype") > 0) {
                                    user.setCookies(cookies);
                                    user.setLoginMethod(json.getInt("membershiptype"));
                                    Toast.makeText(context, context.getResources().getString(R.string.succeeded), Toast.LENGTH_LONG).show();
                                    ((MainActivity) context).setFragment(ItemSwitcherFragment.ID);
                                }
                            } else {
                                // Both failure branches restore the platform buttons. They differ
                                // only in the toast shown.
                                if(json.getBoolean("nodestinyaccount")) {
                                    Log.i("json", json.toString());
                                    llLoading.setVisibility(View.INVISIBLE);
                                    llButtons.setVisibility(View.VISIBLE);
                                    Toast.makeText(context, context.getResources().getString(R.string.login_nodestinyattached), Toast.LENGTH_LONG).show();
                                } else {
                                    llLoading.setVisibility(View.INVISIBLE);
                                    llButtons.setVisibility(View.VISIBLE);
                                    Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void failed() {
                            // On a transport failure only the progress dialog closes and the guard
                            // is released. The WebView keeps its current page.
                            dialog.dismiss();
                            loggedin = false;
                        }
                    });
                }

                super.onPageFinished(view, url);
            }
        });

        // Passing false clears only the in-memory cache and keeps the disk files. These settings
        // are applied here, before any loadUrl, because pages load only when a platform button is
        // tapped.
        wvLogin.clearCache(false);
        wvLogin.getSettings().setJavaScriptEnabled(true);
        wvLogin.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        return view;
    }

    /**
     * Posts userid, email, password and platform. A checked switch sends User.LOGIN_PSN and an
     * unchecked one sends User.LOGIN_XBOX. On success the same switch state decides the stored
     * login method.
     */
    private void checkLogin() {
        final ProgressDialog dLoading = ProgressDialog.show(context, "", context.getResources().getString(R.string.login_checking));
        List<NameValuePair> post = new ArrayList<>();
        post.add(new BasicNameValuePair("userid", String.valueOf(user.getId())));
        post.add(new BasicNameValuePair("email", etEmail.getText().toString()));
        post.add(new BasicNameValuePair("password", etPassword.getText().toString()));
        if(swPlatform.isChecked())
            post.add(new BasicNameValuePair("platform", String.valueOf(User.LOGIN_PSN)));
        else
            post.add(new BasicNameValuePair("platform", String.valueOf(User.LOGIN_XBOX)));
        Downloader.download(context, "checkLogin", post, new Downloader.DownloadAllListener() {
            @Override
            public void completed(JSONObject json) throws JSONException {
                dLoading.dismiss();
                if(json.getBoolean("succeeded")) {
                    user.setLoginEMail(etEmail.getText().toString());
                    user.setLoginPassword(etPassword.getText().toString());
                    user.setMembershipID(json.getString("membershipid"));
                    if(swPlatform.isChecked())
                        user.setLoginMethod(User.LOGIN_PSN);
                    else
                        user.setLoginMethod(User.LOGIN_XBOX);
                    // The credentials dialog closes only on success, so the user can correct the
                    // fields and tap again.
                    dialog.dismiss();
                    Toast.makeText(context, context.getResources().getString(R.string.login_succeeded), Toast.LENGTH_LONG).show();
                    ((MainActivity) context).setFragment(ItemSwitcherFragment.ID);
                } else {
                    Log.e("custom", json.toString());
                    // Known codes map to string resources. Any other code shows the server's text:
                    // a code of 5 with errorStatus "Busy" shows "Busy (error 5)".
                    switch(json.getInt("errorCode")) {
                        case 1:
                            Toast.makeText(context, context.getResources().getString(R.string.login_invalidparamters), Toast.LENGTH_LONG).show();
                            break;

                        case 2:
                            Toast.makeText(context, context.getResources().getString(R.string.login_nodestinyattached), Toast.LENGTH_LONG).show();
                            break;

                        case 3:
                            Toast.makeText(context, context.getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                            break;

                        case 99:
                            Toast.makeText(context, context.getResources().getString(R.string.login_wrongdata), Toast.LENGTH_LONG).show();
                            break;

                        default:
                            Toast.makeText(context, json.getString("errorStatus") + " (error " + json.getInt("errorCode") + ")", Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }

            @Override
            public void failed() {
                // A failed request only closes the progress dialog. The credentials dialog stays
                // open for another try.
                dLoading.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Downloader's static onDestroy runs whenever this fragment is destroyed.
        Downloader.onDestroy();
    }

}
