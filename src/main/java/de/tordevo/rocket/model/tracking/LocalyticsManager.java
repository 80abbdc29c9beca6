/*
 * Sends analytics events to the Localytics SDK through one shared instance. Each track method
 * gathers values from preferences, the account, the current issue or the device state and wraps
 * them in a small event object whose public fields become event attributes. It then hands that
 * object to addTrackEvent, which reads the fields by reflection and adds the user's sid.
 * addTrackEvent tags the event only when the server allows tracking and either the user has opted
 * in or the event reports the opt-in choice. initLocalytics sets up the SDK and its custom
 * dimensions, while resumeSession and pauseSession open and close sessions around an activity.
 * Each track method catches its own exceptions and logs them instead of throwing.
 */
package de.tordevo.rocket.model.tracking;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.localytics.android.Localytics;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AccountStore;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.PreferenceHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalyticsManager {

    private static final String LOG_TAG = "LocalyticsManager";

    /**
     * Read only inside initLocalytics, so changing it later has no effect on SDK logging until
     * initLocalytics runs again.
     */
    public static Boolean LOCALYTICS_ENABLE_DEBUG = false;

    // EVENTS
    public static final String EVENT_LOGIN = "Login";
    /**
     * The only tag addTrackEvent still sends after the user has turned tracking off, so the change
     * of the setting itself is recorded; server permission is still required.
     */
    public static final String EVENT_TRACKING_OPT_IN = "Tracking Opt In";
    public static final String EVENT_LOGOUT = "Logout";
    public static final String EVENT_REGISTER = "Register";
    public static final String EVENT_PASSWORD_LOST = "Password Lost";

    public static final String EVENT_INAPP_PURCHASE = "InApp Purchase";
    public static final String EVENT_PURCHASE_VERIFICATION = "Purchase Verification";
    public static final String EVENT_PURCHASE_RESTORE = "InApp Restore";

    public static final String EVENT_MULTIMEDIA = "Multimedia";

    public static final String EVENT_ARTICLE_FAVED = "Article Faved";
    public static final String EVENT_ARTICLE_SHARED = "Article Shared";

    private static final String EVENT_FCM_PUSH_OPENED = "FCM Push Opened";

    public static final String EVENT_MAG_DOWNLOAD = "Mag Download";
    public static final String EVENT_ARTICLE_READ = "Article Read";
    public static final String EVENT_SETTINGS_CHANGE = "Settings Change";

    public static String MULTIMEDIA_TYPE_MZT = "mzt link";
    public static String MULTIMEDIA_TYPE_HTML = "html";
    public static String MULTIMEDIA_TYPE_SLIDESHOW = "slideshow";
    public static String MULTIMEDIA_TYPE_VIDEO = "video";
    public static String MULTIMEDIA_TYPE_TEXT_LINK = "text link";

    public static String LOGIN_TRIGGER_USER = "user";
    public static String LOGIN_TRIGGER_AUTO_GHOST= "auto-ghost";
    public static String LOGIN_TRIGGER_AUTO_REGISTERED = "auto-registered";

    /**
     * trackMagDownload picks one of these two from its boolean trigger_user flag.
     */
    public static String DOWNLOAD_TRIGGER_USER = "user";
    public static String DOWNLOAD_TRIGGER_AUTO_DOWNLOAD = "auto-download";

    /**
     * Application context taken in the constructor, so the shared instance does not keep an
     * activity alive.
     */
    private Context mContext = null;
    /**
     * Created lazily by getInstance and reused afterwards; nothing in this class resets it.
     */
    private static LocalyticsManager mInstance = null;
    /**
     * Key for the user's sid, used both as an event attribute and as a profile attribute.
     */
    private String mLocalyticsAttributeSid = "sid";

    /**
     * Local copy of the customer type (index 0) and market (index 1) given to the SDK.
     * initLocalytics fills it once, and only printTracking reads it, for debug output.
     */
    private List mCustomDimensions = new ArrayList();

    public LocalyticsManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the one shared instance. Only the context of the first call is used, and later
     * contexts are ignored.
     */
    public static LocalyticsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LocalyticsManager(context);
        }

        return mInstance;
    }

    /**
     * Registers the SDK with the application context and sets custom dimension 0 to the customer
     * type and dimension 1 to the market. The local list is filled only on the first call. If the
     * customer type later changes and this runs again, the SDK dimensions are updated but
     * printTracking still shows the old value.
     */
    public void initLocalytics() {
        String customerType = AccountStore.getInstance(mContext).getCustomerTypeName();

        if (mCustomDimensions.size() == 0)
        {
            mCustomDimensions.add(customerType);
            mCustomDimensions.add(AppInfo.getInstance(mContext).getMarket());
        }

        Localytics.integrate(mContext);
        Localytics.setLoggingEnabled(LOCALYTICS_ENABLE_DEBUG);
        Localytics.setCustomDimension(0, customerType);
        Localytics.setCustomDimension(1, AppInfo.getInstance(mContext).getMarket());
    }

    /**
     * Only when the user's tracking preference is on (an unset preference counts as on), this
     * opens an SDK session and uploads queued data; the server flag checked by addTrackEvent is
     * not consulted. A FragmentActivity is registered to display in-app messages, and the
     * launching intent goes to the SDK's test-mode handling. activity must be non-null, since
     * getIntent is called on it.
     */
    public void resumeSession(Context context, Activity activity) {
        boolean tracking = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_default_allow_tracking), true);
        if (tracking) {
            Localytics.openSession();
            Localytics.upload();
            if (activity instanceof FragmentActivity) {
                Localytics.setInAppMessageDisplayActivity((FragmentActivity) activity);
            }

            if (activity.getIntent() != null) {
                Localytics.handleTestMode(activity.getIntent());
            }
        }
    }

    /**
     * Uses the same preference check as resumeSession. In-app messages are dismissed and the
     * display activity cleared before the session is closed and uploaded, so the SDK no longer
     * holds the activity registered by resumeSession.
     */
    public void pauseSession(Context context, Activity activity) {
        boolean tracking = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_default_allow_tracking), true);
        if (tracking) {
            AppLog.debug("localytics close session");

            if (activity instanceof FragmentActivity) {
                Localytics.dismissCurrentInAppMessage();
                Localytics.clearInAppMessageDisplayActivity();
            }

            Localytics.closeSession();
            Localytics.upload();
        }
    }

    /**
     * Uses the account user's url as the sid. Unless that is null or the literal "unknown", it is
     * stored as the sid profile attribute and as the SDK customer id. No tracking preference is
     * checked here.
     */
    public void setProfileAttribute() {
        String sid = AccountStore.getInstance(mContext).getUser().url;
        AppLog.debug("localytics setProfileAttribute sid: " + sid);

        if (sid != null && !sid.equals("unknown")) {
            Localytics.setProfileAttribute(mLocalyticsAttributeSid, sid);
            Localytics.setCustomerId(sid);
        }
    }

    /**
     * Turns the public fields of trackingObject into an attribute map and tags it under tag.
     * getFields also returns public fields inherited from a superclass. Fields whose name contains
     * "donttrack" are skipped, underscores become spaces (digas_id becomes "digas id"), and null
     * or empty values are dropped. Example: result "ok", reason "unknown", opt_in "yes" yield
     * {result=ok, reason=unknown, opt in=yes, sid=...}.
     */
    public void addTrackEvent(String tag, Object trackingObject) {

        // The user flag defaults to true but the server flag defaults to false, so nothing is
        // tagged until the server has allowed tracking.
        boolean allowTrackingByUser = PreferenceHelper.getDefaultBoolean(mContext, R.string.pref_default_allow_tracking, true);
        boolean allowTrackingByServer = PreferenceHelper.getBasicsBoolean(mContext, R.string.pref_basic_allow_tracking_by_server, false);

        HashMap<String, String> values = new HashMap<String, String>();
        try {
            Field[] fields = trackingObject.getClass().getFields();
            for (int i = 0; i < fields.length; i++) {

                String localyticsName = fields[i].getName();

                if (localyticsName == null) {
                    continue;
                }

                if (localyticsName.contains("donttrack")) {
                    continue;
                }

                localyticsName = localyticsName.replace("_", " ");

                if (Modifier.isPublic(fields[i].getModifiers())) {
                    Object value = fields[i].get(trackingObject);
                    if (value != null && !TextUtils.isEmpty(value.toString())) {
                        values.put(localyticsName, value.toString());
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // Fields read before the failure stay in the map, and the event is still tagged.
            e.printStackTrace();
        }

        // sid is always added and overwrites any field that was also named sid. A null or empty
        // url is sent as "unknown".
        String sid = AccountStore.getInstance(mContext).getUser().url;
        if (sid != null && sid.length() > 0) {
            values.put(mLocalyticsAttributeSid, sid);
        } else {
            values.put(mLocalyticsAttributeSid, "unknown");
        }

        AppLog.debug("printTracking allowTrackingByUser: " + allowTrackingByUser);
        AppLog.debug("printTracking allowTrackingByServer: " + allowTrackingByServer);
        AppLog.debug("printTracking tag: " + tag);

        // Example: with the user off and the server on, "Logout" is dropped but "Tracking Opt In"
        // is sent; with the server off, nothing is sent. tag must not be null here.
        if ((allowTrackingByUser || tag.equals(EVENT_TRACKING_OPT_IN)) && allowTrackingByServer) {

            printTracking(tag, values);

            Localytics.tagEvent(tag, values);
        }
    }

    /**
     * Debug dump of the attribute map and the first custom dimension, reached only for events that
     * are actually tagged.
     */
    private void printTracking(String tag, Map<String, String> values) {
        AppLog.debug("##### printTracking: " + tag);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            AppLog.debug("printTracking key: " + entry.getKey() + " value: " + entry.getValue());
        }

        if (mCustomDimensions != null && mCustomDimensions.size() > 0)
            AppLog.debug("printTracking customer type: " + mCustomDimensions.get(0));

        AppLog.debug("#####");
    }

    public void trackLogout(){

        try {
            // LogoutTrackingEvent has no fields, so the event carries only sid.
            LogoutTrackingEvent trackingEvent = new LogoutTrackingEvent();

            LocalyticsManager.getInstance(mContext).addTrackEvent(LocalyticsManager.EVENT_LOGOUT, trackingEvent);
        } catch (Exception ex){
            AppLog.debug("Error tracking logout event: " + ex.toString());
        }

    }

    public void trackPasswordLost() {

        try {
            PasswordLostTrackingEvent trackingEvent = new PasswordLostTrackingEvent();
            LocalyticsManager.getInstance(mContext).addTrackEvent(LocalyticsManager.EVENT_PASSWORD_LOST, trackingEvent);

        } catch (Exception ex){
            AppLog.debug("Error tracking passwordlost event: " + ex.toString());
        }

    }

    public void trackRegister(String result, String reason, String optIn) {
        try {
            RegisterTrackingEvent trackingEvent = new RegisterTrackingEvent(result, reason, optIn);
            LocalyticsManager.getInstance(mContext).addTrackEvent(LocalyticsManager.EVENT_REGISTER, trackingEvent);

            // Set ProfileAttribute
            setProfileAttribute();
        } catch (Exception ex){
            AppLog.debug("Error tracking register event: " + ex.toString());
        }

    }

    /**
     * Reports the user's current tracking choice as "on" or "off". addTrackEvent lets this tag
     * through even when the choice is off.
     */
    public void trackTrackingOptIn() {

        try {
            String status = "off";
            // Like addTrackEvent, this reads an unset preference as true, so it reports "on".
            boolean allow = PreferenceHelper.getDefaultBoolean(mContext, R.string.pref_default_allow_tracking, true);
            if (allow){
                status = "on";
            }
            TrackingOptInTrackingEvent trackingEvent = new TrackingOptInTrackingEvent(status);
            addTrackEvent(LocalyticsManager.EVENT_TRACKING_OPT_IN, trackingEvent);
        } catch (Exception ex){
            AppLog.debug("Error tracking TrackingOptInEvent: " + ex.toString());
        }

    }

    public void trackInAppPurchase(String item_id, String result, String reason, String regState, String shop) {
        try {

            InAppPurchaseTrackingEvent trackingEvent = new InAppPurchaseTrackingEvent(item_id, result, reason, regState, shop);
            LocalyticsManager.getInstance(mContext).addTrackEvent(LocalyticsManager.EVENT_INAPP_PURCHASE, trackingEvent);
        } catch (Exception ex){
            AppLog.debug("Error tracking InAppPurchaseTrackingEvent: " + ex.toString());
        }
    }

    /**
     * duration arrives as a start time in epoch milliseconds, or 0 for unknown, and nonzero values
     * are turned into elapsed milliseconds here. Example: a call made 12,400 ms after the start
     * gives 12400, which MultimediaTrackingEvent reports as 12 seconds.
     */
    public void trackMultimedia(String type, long duration, String digas_id, String source) {

        try {
            if (duration != 0) {
                duration = System.currentTimeMillis() - duration;
            }

            // get issue key
            String issueKey = null;
            Article currentIssue = IssueStatusProvider.getInstance(mContext).getCurrentIssue();

            // Without a current issue the key stays null, and MultimediaTrackingEvent then builds
            // its id from the text "null", e.g. "null_42".
            if (currentIssue != null) {
                issueKey = currentIssue.getKey();
            }

            MultimediaTrackingEvent trackingEvent = new MultimediaTrackingEvent(issueKey, type, duration, digas_id, source);
            addTrackEvent(LocalyticsManager.EVENT_MULTIMEDIA, trackingEvent);

        } catch (Exception ex){
            AppLog.debug("Error tracking multimedia Event: " + ex.toString());
        }

    }

    /**
     * Takes a snapshot of the push, tracking, font size and no-WLAN download settings as strings;
     * the Boolean values become "true" or "false".
     */
    public void trackSettingsChanged() {

        try {
            Boolean allowFcm = PreferenceHelper.getDefaultBoolean(mContext, R.string.pref_default_allow_fcm, true);
            Boolean allowTracking = PreferenceHelper.getDefaultBoolean(mContext, R.string.pref_default_allow_tracking, true);
            String fontSize = getFontSizeInfo();

            String nowlanDownloadmode = "individual"; //single
            String nowlanSetting = PreferenceHelper.getBasicsString(mContext, R.string.pref_basic_reader_settings_nowlan_downloadmode, "single");

            // Only "queue" becomes "queued". "single", an empty value or any other value is
            // reported as "individual".
            if (!TextUtils.isEmpty(nowlanSetting)) {
                if (nowlanSetting.equals("queue")) {
                    nowlanDownloadmode = "queued";
                } else if (nowlanSetting.equals("single")) {
                    nowlanDownloadmode = "individual";
                }
            }

            SettingsChangedTrackingEvent trackingEvent = new SettingsChangedTrackingEvent(allowFcm.toString(), allowTracking.toString(),
                    fontSize, nowlanDownloadmode);
            addTrackEvent(LocalyticsManager.EVENT_SETTINGS_CHANGE, trackingEvent);

        } catch (Exception ex){
            AppLog.debug("Error tracking settings changed Event: " + ex.toString());
        }

    }

    public void trackLogin(String result, String reason, String invokedBy) {

        try {
            LoginTrackingEvent trackingEvent = new LoginTrackingEvent(result, reason, invokedBy);
            addTrackEvent(LocalyticsManager.EVENT_LOGIN, trackingEvent);

        } catch (Exception ex){
            AppLog.debug("Error tracking login Event: " + ex.toString());
        }

    }

    public void trackArticleShared(String key, String digasId, String link, String service) {

        try {
            ArticleSharedTrackingEvent trackingEvent = new ArticleSharedTrackingEvent(key, digasId, link,service);
            addTrackEvent(LocalyticsManager.EVENT_ARTICLE_SHARED, trackingEvent);

        } catch (Exception ex){
            AppLog.debug("Error tracking sharing Event: " + ex.toString());
        }

    }

    public void trackArticleFaved(String key, String digasId, boolean favoriteStatus) {
        try {
            ArticleFavedTrackingEvent trackingEvent = new ArticleFavedTrackingEvent(key, favoriteStatus, digasId);
            addTrackEvent(LocalyticsManager.EVENT_ARTICLE_FAVED, trackingEvent);

        } catch (Exception ex){
            AppLog.debug("Error tracking favourite Event: " + ex.toString());
        }
    }

    public void trackFcmPushOpened(String title) {
        try {
            FcmPushOpenedEvent trackingEvent = new FcmPushOpenedEvent(title);
            addTrackEvent(LocalyticsManager.EVENT_FCM_PUSH_OPENED, trackingEvent);

        } catch (Exception ex){
            Log.e(LOG_TAG, "Error tracking fcm push opened: " + ex.toString());
        }
    }

    /**
     * previewOrFull true means a full download; resumed false is reported as "full"; the app id is
     * sent as the option code and progress as its decimal string. Example: previewOrFull false,
     * resumed false, trigger_user true give type "preview", resumed "full", trigger "user".
     */
    public void trackMagDownload(String magId, String result, long duration, boolean resumed, boolean previewOrFull, int progress, boolean trigger_user) {

        try {
            String networkType = getNetworkInfo();
            String appId = AppInfo.getInstance(mContext).getAppId();

            String downloadType = "preview";

            if (previewOrFull){
                downloadType = "full";
            }

            String resumeDownload = "resumed";

            if (!resumed){
                resumeDownload = "full";
            }

            String trigger = DOWNLOAD_TRIGGER_AUTO_DOWNLOAD;
            if (trigger_user) {
                trigger = DOWNLOAD_TRIGGER_USER;
            }

            MagDownloadTrackingEvent trackingEvent = new MagDownloadTrackingEvent(magId, result, duration, networkType, appId, downloadType, resumeDownload, trigger, progress + "");
            addTrackEvent(LocalyticsManager.EVENT_MAG_DOWNLOAD, trackingEvent);

        } catch (Exception ex){
            AppLog.debug("Error tracking download Event: " + ex.toString());
        }

    }

    /**
     * The department and summary come from the "tracking" object inside trackingInfo. If that
     * object is missing, getJSONObject throws, both values stay null and the event is still sent.
     * A null trackingInfo fails the whole call instead, and the outer catch only logs it.
     */
    public void trackArticleRead(String issueKey, String digasId, JSONObject trackingInfo, long duration, int depth) {

        try {
            String network = getNetworkInfo();
            String fontSize = getFontSizeInfo();

            String articleDepartment = null;
            String articleSummary = null;
            try {
                JSONObject articleTracking = trackingInfo.getJSONObject("tracking");
                if (articleTracking != null) {
                    // The null fallback keeps an absent key null rather than turning it into an
                    // empty string.
                    articleSummary = articleTracking.optString("summary", null);
                    articleDepartment = articleTracking.optString("ressort", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppLog.debug("Error tracking read Event: " + e.toString());

            }

            String previewOrFullText = "full";
            // The preview or full label comes from IssueStatusProvider, not from the issueKey
            // argument.
            if (IssueStatusProvider.getInstance(mContext).isCurrentPreview()) {
                previewOrFullText = "preview";
            }

            ArticleReadTrackingEvent trackingEvent = new ArticleReadTrackingEvent(mContext,issueKey, digasId, articleDepartment, duration, depth, fontSize, network, previewOrFullText, articleSummary);
            addTrackEvent(LocalyticsManager.EVENT_ARTICLE_READ, trackingEvent);

        } catch (Exception ex){
            AppLog.debug("Error tracking read Event: " + ex.toString());
        }

    }

    public void trackPurchaseVerificationTask(String itemId, String resultText, String reason, String shop){

        try {
            PurchaseVerificationTrackingEvent trackingEvent = new PurchaseVerificationTrackingEvent(itemId, resultText, reason, shop);
            addTrackEvent(LocalyticsManager.EVENT_PURCHASE_VERIFICATION, trackingEvent);

        }catch (Exception ex){
            AppLog.debug("Error tracking purchaseVerification Event: " + ex.toString());
        }

    }

    public void trackInAppRestore(String result) {

        try {
            InAppRestoreTrackingEvent trackingEvent = new InAppRestoreTrackingEvent(result);
            addTrackEvent(LocalyticsManager.EVENT_PURCHASE_RESTORE, trackingEvent);
        }catch (Exception ex){
            AppLog.debug("Error tracking InAppRestore Event: " + ex.toString());
        }
    }


    /**
     * Classifies the active network as "mobile" for any mobile subtype, "wifi" for wifi or WiMAX,
     * "offline" when it is not available or not connected, and "unknown" for any other connected
     * type. With no active network, getActiveNetworkInfo returns null, the call throws and the
     * catch also reports "offline".
     */
    private String getNetworkInfo(){
        String result = "unknown";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            int networkType = connectivityManager.getActiveNetworkInfo().getType();

            boolean networkAvailable = connectivityManager.getActiveNetworkInfo().isAvailable();
            boolean isconnected = connectivityManager.getActiveNetworkInfo().isConnected();

            if (networkAvailable && isconnected){
                switch(networkType){

                    case ConnectivityManager.TYPE_MOBILE: // no break
                    case ConnectivityManager.TYPE_MOBILE_MMS: // no break
                    case ConnectivityManager.TYPE_MOBILE_SUPL: // no break
                    case ConnectivityManager.TYPE_MOBILE_DUN: // no break
                    case ConnectivityManager.TYPE_MOBILE_HIPRI: {
                        result = "mobile";
                        break;
                    }

                    case ConnectivityManager.TYPE_WIFI: // no break
                    case ConnectivityManager.TYPE_WIMAX: {
                        result = "wifi";
                        break;
                    }
                    default:
                        break;
                }

            } else {
                result = "offline";
            }
        } catch (Exception ex){
            result = "offline";
        }
        return result;

    }

    /**
     * Maps the stored font size code to "0" for small, "1" for medium and "2" for large. An unset
     * preference reads as medium and gives "1", and any other code gives "0".
     */
    private String getFontSizeInfo(){
        String fontSize = "0";

        String fontSizeCode = PreferenceHelper.getBasicsString(mContext, R.string.pref_basic_reader_settings_fontsize, "medium");
        if (!TextUtils.isEmpty("0")) {
            if (fontSizeCode.equals("small")) {
                fontSize = "0";
            } else if (fontSizeCode.equals("medium")) {
                fontSize = "1";
            } else if (fontSizeCode.equals("large")) {
                fontSize = "2";
            }
        }

        return  fontSize;
    }

}
