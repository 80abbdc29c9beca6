/*
 * Builds the XML POST login request and handles its outcome. The constructor chooses a registered
 * or ghost login from AccountStore.hasLogin, fills the login XML template with credentials from
 * the stored user record and sets the tracking trigger. On success the returned token goes to
 * preferences and the session id into the user record; then the login is tracked,
 * ACTION_LOGIN_SUCCESS is broadcast and loginMode and publication go to Backend.handleAction. On
 * failure, either no-connection broadcasts are sent, or the error status is parsed, two credential
 * fields are cleared and Backend.handleLoginFailure takes over.
 */
package de.tordevo.rocket.model.request;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.api.base.XmlRequest;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.data2.PageInfo;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;

public class LoginRequest {
    private XmlRequest request;
    /**
     * Read by both listeners through LoginRequest.this; the constructor sets it before the request
     * object exists, so it is in place before any reply.
     */
    private String trigger;

    /**
     * loginMode and publication are handed to Backend after success or failure. The trigger
     * argument is only used for tracking, and only when a registered login exists.
     */
    public LoginRequest(final Context context, final int loginMode, final String trigger, final Article publication) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLog.debug("loginRequest - response received");
                // Fully qualified because the parsed data2 type has the same simple name as this
                // class.
                de.tordevo.rocket.model.data2.LoginRequest payload = SpiegelResponseParser.parseLogin(response);

                // Stored before the user record is saved and before Backend.handleAction runs, so
                // the code started from there already finds the new token.
                PreferenceHelper.putBasicsString(context, R.string.pref_basic_token, payload.getToken());

                AccountStore accountStore = AccountStore.getInstance(context);
                FileInfo fileInfo = accountStore.getUser();
                // The url field of the user record keeps the session id returned by the login.
                fileInfo.url = payload.getSid();
                accountStore.saveUser();

                LocalyticsManager.getInstance(context).trackLogin("success", "code 0", LoginRequest.this.trigger);

                Intent loginSuccessIntent = new Intent();
                loginSuccessIntent.setAction("ACTION_LOGIN_SUCCESS");
                LocalBroadcastManager.getInstance(context).sendBroadcast(loginSuccessIntent);

                Backend.handleAction(context, loginMode, publication);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.debugNote("loginRequest: - error: " + error);

                // A missing response body is treated as a lost connection: the loading overlay is
                // hidden as well, and Backend failure handling runs only for modes 2 and 3, with a
                // null status.
                if (error.networkResponse == null || error.networkResponse.data == null) {
                    AppLog.debug("No Network Response - No Connection!?");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_LOGIN_NO_CONNECTION"));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_HIDE_LOADING_OVERLAY"));
                    if (loginMode == 2 || loginMode == 3)
                        Backend.handleLoginFailure(context, loginMode, null, publication);
                } else {
                    String errorCode = "unknown";
                    PageInfo status = null;
                    try {
                        // The error body is decoded as UTF-8 and parsed as a status whose page
                        // number holds the server error code; for example, 5 becomes "code 5" for
                        // tracking.
                        status = SpiegelResponseParser.parseStatus(new String(error.networkResponse.data, "UTF-8"));
                        errorCode = "code " + status.getPageNumber();
                        AccountStore accountStore = AccountStore.getInstance(context);
                        FileInfo fileInfo = accountStore.getUser();
                        // fileName and checksum are the fields the constructor reads as the
                        // registered password and the ghost or old password, so they are emptied
                        // after a rejected login.
                        fileInfo.fileName = null;
                        fileInfo.checksum = null;
                        accountStore.saveUser();

                    } catch (UnsupportedEncodingException e) {
                        // If decoding fails, status stays null and errorCode stays "unknown", but
                        // tracking and failure handling below still run.
                        e.printStackTrace();
                    }

                    LocalyticsManager.getInstance(context).trackLogin("failed", errorCode, LoginRequest.this.trigger);
                    Backend.handleLoginFailure(context, loginMode, status, publication);
                }
            }
        };

        String baseUrl = PreferenceHelper.getBasicsString(context, R.string.pref_basic_base_url, "");
        String url = context.getResources().getString(R.string.url_login);

        // In the user record, filePath and fileName hold the registered user name and password,
        // and type and checksum hold the ghost credentials. On a registered login the ghost
        // credentials are also sent as olduser and oldpassword.
        FileInfo user = AccountStore.getInstance(context).getUser();
        String client = context.getString(R.string.client_string);
        int version = AppInfo.getInstance(context).getVersionCode();
        String userString = user.filePath;
        String passwordString = user.fileName;
        String oldUser = user.type;
        String oldPassword = user.checksum;

        boolean hasLogin = AccountStore.getInstance(context).hasLogin();

        if (!hasLogin) {
            // Without a registered login the stored ghost credentials are used
            userString = user.type;
            passwordString = user.checksum;
            this.trigger = LocalyticsManager.LOGIN_TRIGGER_AUTO_GHOST;

            // The ghost login uses its own URL template; the old credentials are nulled so that
            // the olduser and oldpassword elements are removed from the body below.
            url = context.getResources().getString(R.string.url_ghost_login);

            oldUser = null;
            oldPassword = null;
        } else {
            // A registered login with no trigger given is tracked as an automatic registered
            // login.
            if (TextUtils.isEmpty(trigger)) {
                this.trigger = LocalyticsManager.LOGIN_TRIGGER_AUTO_REGISTERED;
            } else {
                this.trigger = trigger;
            }
        }
        if (!TextUtils.isEmpty(baseUrl)) url = url.replace("#BASEURL#", baseUrl);
        url = url.replace("#DEVICE_VERSION#", AppInfo.getInstance(context).getEncodedVersion());

        String postXml = context.getResources().getString(R.string.login_post_xml);

        // Both old values must be present; otherwise both elements are removed whole, which only
        // works if the template contains exactly those tag strings.
        if (!TextUtils.isEmpty(oldUser) && !TextUtils.isEmpty(oldPassword)) {
            postXml = postXml.replace("#olduser#", "<![CDATA[" + oldUser + "]]>");
            postXml = postXml.replace("#oldpassword#", "<![CDATA[" + oldPassword + "]]>");
        } else {
            postXml = postXml.replace("<olduser>#olduser#</olduser>", "");
            postXml = postXml.replace("<oldpassword>#oldpassword#</oldpassword>", "");
        }
        // Each value is wrapped in a CDATA section, so characters such as "<" or "&" in a user
        // name or password stay literal text in the XML body.
        postXml = postXml.replace("#user#", "<![CDATA[" + userString + "]]>");
        postXml = postXml.replace("#password#", "<![CDATA[" + passwordString + "]]>");
        postXml = postXml.replace("#version#", "<![CDATA[" + version + "]]>");
        postXml = postXml.replace("#client#", "<![CDATA[" + client + "]]>");

        AppLog.debug("LoginRequest reqUrl: " + url);
        // The filled template is handed to XmlRequest together with the URL and both listeners,
        // using POST.
        request = new XmlRequest(Request.Method.POST, url, postXml, responseListener, errorListener);
    }

    public XmlRequest getRequest() {
        return request;
    }
}
