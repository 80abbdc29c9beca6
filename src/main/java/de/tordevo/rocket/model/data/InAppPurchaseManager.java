/*
 * Coordinates in-app purchases across Google Play billing, the Amazon purchasing service and a
 * backend web shop, with a shared instance from getInstance holding the application context.
 * startSetup builds the billing helper, and onIabSetupFinished then marks it ready and queries the
 * inventory, which arrives through setInventory. requestPurchase picks the store path;
 * onIabPurchaseFinished stores the receipt as unverified and asks the backend to log in.
 * onVerifiedResult and onRestoreResult turn backend replies into local broadcasts and tracking.
 * Purchase rows in a content-provider table carry status -1 (cleared), 0 (unverified) or 1
 * (verified).
 */
package de.tordevo.rocket.model.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingService;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.ArticleLink;
import de.tordevo.rocket.model.data2.FileInfo;
import de.tordevo.rocket.model.data2.PageInfo;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.database.provider.PurchaseTable;
import de.tordevo.rocket.model.iap.AmazonPurchaseManager;
import de.tordevo.rocket.model.iap.AmazonPurchasingListener;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.DataUtils;
import de.tordevo.rocket.model.util.PreferenceHelper;
import de.tordevo.rocket.model.util.billing.iab.BillingHelper;
import de.tordevo.rocket.model.util.error.PurchaseCollection;
import de.tordevo.rocket.model.util.error.PurchaseEntry;
import de.tordevo.rocket.model.util.billing.iab.IabResult;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class InAppPurchaseManager {

    /**
     * Lazily created by getInstance; every public method here reads appContext, so a caller must
     * have gone through getInstance or the constructor first.
     */
    private static InAppPurchaseManager instance;
    /**
     * Static, so each construction replaces it with the latest caller's application context;
     * holding the application context rather than an Activity keeps the singleton from pinning a
     * screen.
     */
    private static Context appContext;

    /**
     * Set at most once by startSetup, which only assigns it while it is still null, so the first
     * non-null key passed in is kept across later setups.
     */
    private String pendingPurchaseKey;
    /**
     * False from startSetup until onIabSetupFinished reports success; refreshPurchaseData refuses
     * to query while it is false.
     */
    private boolean helperReady = false;
    /**
     * Gates the first inventory query in onIabSetupFinished, and also gates Play Store prices and
     * isPlayStoreSelected, so the Google path stays off until one successful setup.
     */
    private boolean setupFinished = false;
    private BillingHelper iabHelper;
    private BillingHelper.OnIabPurchaseFinishedListener purchaseListener;
    private BillingHelper.OnIabInventoryListener inventoryListener;
    /**
     * Latest result handed to setInventory; null until the first inventory query completes, and
     * every reader checks for that.
     */
    private PurchaseCollection inventory;
    private Activity activity;

    public static String SHOP_GOOGLE = "google";
    public static String SHOP_AMAZON = "amazon";

    /**
     * Not synchronized, so the lazy creation relies on being called from a single thread.
     */
    public static InAppPurchaseManager getInstance(Context context) {
        if (InAppPurchaseManager.instance == null) {
            InAppPurchaseManager.instance = new InAppPurchaseManager(context);
        }
        return InAppPurchaseManager.instance;
    }

    public InAppPurchaseManager(Context context) {
        InAppPurchaseManager.appContext = context.getApplicationContext();
    }

    /**
     * The activity doubles as purchase and inventory listener, so it must implement both callback
     * interfaces of BillingHelper.
     */
    public void startSetup(String pendingPurchaseKey, MainActivity activity){

        //build mixed secret
        String keyA = appContext.getString(R.string.store_crypt);
        // keyB is right-padded with "0" to at least keyA's length before both go to
        // DataUtils.decrypt; for example, a 3-character keyB against a 5-character keyA gains two
        // zeros.
        String keyB = appContext.getString(R.string.for_operation);
        while(keyB.length() < keyA.length())
            keyB += "0";
        String publicKey = DataUtils.decrypt(keyA,keyB);

        if(this.pendingPurchaseKey == null){
            this.pendingPurchaseKey = pendingPurchaseKey;
        }

        // Cleared before the new helper exists so that refreshPurchaseData ignores calls until
        // onIabSetupFinished reports success for this helper.
        setHelperReady(false);

        this.activity = activity;

        purchaseListener = activity;
        inventoryListener = activity;

        iabHelper = new BillingHelper(appContext, publicKey);

        // Setup is asynchronous; its result comes back through onIabSetupFinished, which is where
        // the helper becomes usable.
        iabHelper.startSetup(activity);
    }

    public void dispose(){
        // Sets the field to null afterwards, so requestPurchase and refreshPurchaseData then skip
        // billing work until startSetup runs again.
        if (iabHelper != null) iabHelper.dispose();
        iabHelper = null;
    }

    /**
     * Created only by registerPurchasingListener; the Amazon branch of requestPurchase calls
     * pm.setIssue, so that registration has to happen first.
     */
    private AmazonPurchaseManager pm;

    /**
     * Each call builds a fresh purchase manager and listener pair and registers it, so the Amazon
     * purchase responses are handled by the manager stored in pm.
     */
    public void registerPurchasingListener() {
        // Create a new purchase manager.
        pm = new AmazonPurchaseManager(appContext);

        AmazonPurchasingListener listener = new AmazonPurchasingListener(pm);
        // Register the listener with Amazon.
        AppLog.debug("amazon onCreate: registering PurchasingListener");
        PurchasingService.registerListener(appContext, listener);
        AppLog.debug("amazon IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
    }

    /**
     * Picks one of four outcomes in order: a shop-selection broadcast when no shop preference
     * exists outside Amazon, the Amazon purchase, the Play Store flow, or the web shop, which
     * needs an account login. A null issue does nothing beyond the shop-selection check.
     */
    public void requestPurchase(Article issue) {
        String defaultShop = PreferenceHelper.getDefaultString(appContext,
                R.string.pref_default_selected_shop, null);

        // On Amazon builds the preference is not needed, because the market alone decides the
        // store.
        if (defaultShop == null && ! isAmazonStore()) {
            // no shop selected -> show selection dialog
            Intent intent = new Intent() ;
            intent.setAction("ACTION_SHOW_SWITCH_SHOP_DIALOG") ;
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent) ;
            return;
        }

        if(issue != null){

            String sku = null;

            //check for amazon
            if(isAmazonStore()) {
                //require login, otherwise show login dialog
                if(AccountStore.getInstance(appContext).hasLogin()) {
                    AppLog.debug("InAppPurchaseManager requestPurchase amazon do login");

                    // The SKU is the URL of the issue's article link whose title names the store;
                    // if no link is found, sku stays null and is still passed to
                    // PurchasingService.purchase.
                    ArticleLink shopItem = getShopItemForStore(issue, SHOP_AMAZON);
                    if(shopItem != null)
                        sku = shopItem.getUrl();

                    AppLog.debug("InAppPurchaseManager sku amazon: " + sku);

                    // show loading overlay
                    Intent showOverlay = new Intent();
                    showOverlay.setAction("ACTION_SHOW_LOADING_OVERLAY");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(showOverlay);

                    // The issue is stored on the Amazon manager before purchasing, because the
                    // purchase call only carries the SKU; the listener built from pm has no other
                    // way to learn which issue was bought.
                    pm.setIssue(issue);

                    AppLog.debug("InAppPurchaseManager requestId amazon: " + PurchasingService.purchase(sku));

                } else {
                    AppLog.debug("InAppPurchaseManager requestPurchase show dialog");
                    //show dialog for login
                    Intent intent = new Intent();
                    intent.setAction("ACTION_SHOW_LOGIN_FOR_WEBSHOP_DIALOG");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                }

                return;
            }

            //Google Play Store
            if(isPlayStoreSelected()) {

                ArticleLink shopItem = getShopItemForStore(issue, SHOP_GOOGLE);
                if(shopItem != null)
                    sku = shopItem.getUrl();

                if (iabHelper != null) {
                    AppLog.debug("InAppPurchaseManager activity: " + activity);
                    AppLog.debug("InAppPurchaseManager sku: " + sku);

                    // callback will trigger further stuff in activity
                    iabHelper.endAsyncOperation();
                    // The developer payload is a fresh random int per launch; the result is
                    // delivered to purchaseListener, which reaches onIabPurchaseFinished.
                    iabHelper.launchPurchaseFlow(activity, sku, 9000, purchaseListener, String.valueOf(new SecureRandom().nextInt()));
                }
                return;
            }

            //if there is no login - show required dialog
            if(!AccountStore.getInstance(appContext).hasLogin()) {
                AppLog.debug("InAppPurchaseManager requestPurchase show dialog");
                //show dialog for login
                Intent intent = new Intent();
                intent.setAction("ACTION_SHOW_LOGIN_FOR_WEBSHOP_DIALOG");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                return;
            }

            AppLog.debug("InAppPurchaseManager requestPurchase do login");

            //start login
            Backend.login(appContext, 4, true, LocalyticsManager.LOGIN_TRIGGER_AUTO_REGISTERED, issue);

        }
    }

    /**
     * Verification itself happens in the backend article load; its reply is expected back through
     * onVerifiedResult.
     */
    public void verifyPurchase(Article issue) {

        AppLog.debug("InAppPurchaseManager verifyPurchase");

        Backend.loadArticle(appContext, issue);
    }


    /**
     * In the payload, a page number of 0 means success and the name carries the backend's message.
     * A null payload keeps the defaults: failed, unknown, and the generic error text.
     */
    public void onVerifiedResult(PageInfo receivedPayload, Article issue, String shopName){

        //handle error
        String errorMessage = appContext.getString(R.string.alert_error_purchase_unknown);

        if(receivedPayload != null) {
            AppLog.debug("InAppPurchaseManager onVerifiedResult error Message: " + receivedPayload.getName());
        }

        boolean success = false;
        String verifiedStatus = "failed";
        String verifiedStatusDetail = "unknown";

        if (receivedPayload != null) {
            AppLog.debug("InAppPurchaseManager: payload found - errorCode = " + receivedPayload.getPageNumber());
            // Any non-zero page number is treated as an error whose kind is read from the message
            // text.
            if (receivedPayload.getPageNumber() == 0) {
                verifiedStatus = "success";
                AppLog.debug("InAppPurchaseManager: purchase complete");
                verifiedStatusDetail = "success";
                errorMessage = "";
                success = true;
            } else {
                // error while purchase
                AppLog.debug("InAppPurchaseManager: error message = " + receivedPayload.getName());

                // map the error messages received from the backend
                if (receivedPayload.getName().contains("cheating")) {
                    verifiedStatusDetail = "cheating";
                    errorMessage = appContext.getString(R.string.alert_error_purchase_cheating) + " Fehler: k1";
                } else if (receivedPayload.getName().contains("identical")) {
                    verifiedStatusDetail = "identical";
                    success = true;
                    errorMessage = appContext.getString(R.string.alert_error_purchase_identical) + " Fehler: k2";
                } else if (receivedPayload.getName().contains("verification failed")) {
                    verifiedStatusDetail = "verification failed";
                    errorMessage = appContext.getString(R.string.alert_error_purchase_unknown) + " Fehler: k4";
                } else if (receivedPayload.getName().contains("invalid receipt")) {
                    verifiedStatusDetail = "invalid receipt";
                    errorMessage = appContext.getString(R.string.alert_error_purchase) + " Fehler: k5";
                } else if (receivedPayload.getName().contains("nicht angemeldet")) {
                    verifiedStatusDetail = "not valid token";
                    errorMessage = appContext.getString(R.string.alert_error_purchase) + " Fehler: k6";
                } else {
                    // Unmatched messages keep the detail "unknown" and get the k7 suffix; the
                    // k-codes let a failure dialog be traced back to its branch.
                    errorMessage = appContext.getString(R.string.alert_error_purchase) + " Fehler: k7";
                }
            }
        }

        // Runs before tracking; on success showPurchaseResult calls issue.getKey(), so success
        // needs a non-null issue.
        showPurchaseResult(issue, success, errorMessage);

        // tracking
        if(issue != null) {
            String pub = issue.getPublication();
            String number = issue.getIssueNumber();
            String year = issue.getYear();
            // Tracking identifier joins publication, year and issue number with underscores, e.g.
            // publication "abc", year "2020", number "05" gives "abc_2020_05".
            String identifier = pub + "_" + year + "_" + number;
            String localyticsShop = "unknown";
            // The shop name is compared case-insensitively, so "GOOGLE" and "google" both map to
            // "playstore"; an empty or other name stays "unknown".
            if (!TextUtils.isEmpty(shopName) && shopName.toUpperCase().equals(SHOP_GOOGLE.toUpperCase())) {
                localyticsShop = "playstore";
            } else if (!TextUtils.isEmpty(shopName) && shopName.toUpperCase().equals(SHOP_AMAZON.toUpperCase())) {
                localyticsShop = "amazon";
            }
            LocalyticsManager.getInstance(appContext).trackPurchaseVerificationTask(identifier,verifiedStatus,verifiedStatusDetail, localyticsShop);
        }
    }

    /**
     * Unlike onVerifiedResult, the error texts are matched by exact equality, and the dialog
     * message is the backend text plus an r-code suffix rather than a localized string.
     */
    public void onRestoreResult(PageInfo receivedPayload){

        Intent newIntent = new Intent();
        newIntent.setAction("ACTION_SHOW_RESTORE_PURCHASE_DIALOG");

        String headline = appContext.getString(R.string.alert_restore_titel);
        String message;

        // A null payload is reported as a connection problem instead of a restore error.
        if (receivedPayload != null) {
            AppLog.debug("InAppPurchaseManager onResoredResult: payload found - errorCode = " + receivedPayload.getPageNumber());

            if (receivedPayload.getPageNumber() == 0) {
                //show success message
                AppLog.debug("RestorePurchaseTask: purchase complete");
                message = appContext.getString(R.string.alert_restore_desc);
            } else {
                // error while restore purchase
                AppLog.debug("RestorePurchaseTask: error message = " + receivedPayload.getName());

                if (receivedPayload.getName().equals("cheating")) {
                    message = receivedPayload.getName() + " (r1)" ;
                } else if (receivedPayload.getName().equals("identical")) {
                    message = receivedPayload.getName() + " (r2)" ;
                } else if (receivedPayload.getName().equals("verification failed")) {
                    message = receivedPayload.getName() + "r3";
                } else if (receivedPayload.getName().equals("Shop 'GOOGLE' is not supported.")) {
                    message = receivedPayload.getName() + "r4";
                } else {
                    message = receivedPayload.getName() + "r5" ;
                }
            }
            newIntent.putExtra("EXTRA_INFO_DIALOG_HEADLINE", headline);
            newIntent.putExtra("EXTRA_INFO_DIALOG_MESSAGE", message);
        }else{
            newIntent.putExtra("EXTRA_INFO_DIALOG_HEADLINE", appContext.getString(R.string.alert_restore_titel));
            newIntent.putExtra("EXTRA_INFO_DIALOG_MESSAGE", appContext.getString(R.string.alert_restore_error_connection));
        }
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(newIntent);
    }

    /**
     * On success the loading overlay is left up and the access check and verification mark run; on
     * failure the overlay is hidden and a failed dialog is shown.
     */
    private void showPurchaseResult(final Article issue, boolean success, String errorMessage) {

        if(success){

            // Refreshes the user's access rights so the purchased issue becomes available.
            Backend.checkAccess(appContext);

            // Marks the issue's purchase rows as status 1 across all shops.
            markIssueVerified(issue.getKey());

            // start register dialog after result of purchase
            if(!AccountStore.getInstance(appContext).hasLogin()){
                // SHOW SUCCESS DIALOG WITH GHOST LOGIN AND REGISTER OPTION
                Intent newIntent = new Intent();
                newIntent.setAction("ACTION_SHOW_REGISTER_AFTER_PURCHASE_DIALOG");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(newIntent);
            }

        } else {
            Intent showOverlay = new Intent();
            showOverlay.setAction("ACTION_HIDE_LOADING_OVERLAY");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(showOverlay);

            // show purchase failed dialog
            Intent newIntent = new Intent();
            newIntent.setAction("ACTION_SHOW_PURCHASE_FAILED_DIALOG");

            String headline = appContext.getString(R.string.alert_error_purchase_titel);
            String message = errorMessage;

            newIntent.putExtra("EXTRA_INFO_DIALOG_HEADLINE", headline);
            newIntent.putExtra("EXTRA_INFO_DIALOG_MESSAGE", message);

            LocalBroadcastManager.getInstance(appContext).sendBroadcast(newIntent);

            // Only Amazon builds get the unverified-purchase button, which gives the user a way
            // back to a purchase the backend rejected.
            if(isAmazonStore()) {
                //set error button for amazon
                Intent i = new Intent();
                i.setAction("ACTION_SHOW_UNVERIFIED_PURCHASE_BUTTON");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
            }
        }
    }

    /**
     * Queries the Play Store inventory, optionally restricted to one normalized SKU; the result
     * goes to inventoryListener, which is the activity set in startSetup.
     */
    public void refreshPurchaseData(String sku, String calledBy)
    {
        AppLog.debug("InAppPurchaseManager refreshPurchaseData: " + sku + " calledBy: " + calledBy);

        // Does nothing until onIabSetupFinished has marked the current helper ready.
        if (iabHelper == null || !helperReady) {
            AppLog.debug("InAppPurchaseManager refreshPurchaseData failed");
            return;
        }

        iabHelper.endAsyncOperation();

        List<String> skus = new ArrayList<String>();
        // Only SKUs with at least three underscore-separated parts are normalized and added;
        // otherwise the query runs with an empty SKU list.
        if(!TextUtils.isEmpty(sku) && sku.split("_").length >= 3) {
            String articleNumber = sku.split("_")[2];
            // cutoff leading zeros from article number
            int articleNumberIntVal = Integer.parseInt(articleNumber);
            // Lowercases the first part, keeps the second and strips leading zeros from the third,
            // dropping any further parts; for example "ABC_2020_007" becomes "abc_2020_7". A
            // non-numeric third part makes Integer.parseInt throw NumberFormatException.
            sku = sku.split("_")[0].toLowerCase() + "_" + sku.split("_")[1] + "_" + articleNumberIntVal;
            AppLog.debug("InAppPurchaseManager refreshPurchaseData 2: " + sku);
            skus.add(sku);
        }
        iabHelper.queryInventoryAsync(true, skus, inventoryListener);
    }

    /**
     * Called with the asynchronous setup result started by startSetup; on failure helperReady
     * stays false, so later refreshPurchaseData calls return early.
     */
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            setHelperReady(true);

            // The inventory is queried on the first successful setup and again after later setups
            // whenever a pending purchase key is held.
            if (getPendingPurchaseKey() != null || !isSetupFinished()) {

                // IAP Helper is set up. Query the inventory
                setSetupFinished(true) ;
                refreshPurchaseData(getPendingPurchaseKey(), "onIabSetupFinished");
            }

            return;
        }

        // Problem setting up in-app billing
        AppLog.debugNote("onIabSetupFinished error setting up IabHelper! ");
    }

    /**
     * Handles the Play Store purchase result. It refreshes inventory for the SKU, derives the
     * ghost ID, records the receipt as unverified and starts a backend login on success or
     * "already owned", then tracks the outcome under the current issue.
     */
    public void onIabPurchaseFinished(IabResult result, PurchaseEntry info) {

        ArticleLink siLink ;
        Article issue = IssueStatusProvider.getInstance(appContext).getCurrentIssue();
        String sku = "unknown" ;
        if ( info != null) {
            sku = info.getSku() ;
            refreshPurchaseData(sku,"onIabPurchaseFinished");

        } else {
            // Without a purchase entry, the SKU is taken from the current issue's Google article
            // link; if none is found, no refresh happens and tracking reports "unknown".
            siLink = getShopItemForStore( issue, SHOP_GOOGLE) ;
            if ( siLink != null) {
                sku = siLink.getUrl() ;
                refreshPurchaseData(sku,"onIabPurchaseFinished");
            }
        }

        // save ghostID
        saveGhostId(appContext, info);

        String purchaseStatus = "failed";
        String purchaseDetail = "unknown";
        // The user type is "sid" only when both filePath and fileName are non-empty; otherwise it
        // is "ghost".
        FileInfo user = AccountStore.getInstance(appContext).getUser();
        String user_type = user.filePath != null && !user.filePath.equals("") &&
                           user.fileName != null && !user.fileName.equals("") ? "sid" : "ghost" ;
        if (result.isSuccess()) {
            purchaseStatus = "success";
            purchaseDetail = purchaseStatus ;
            // The row is updated only if one already exists for this issue and shop, because
            // ContentResolver.update does not insert.
            if ( info != null)
                setPurchaseUnverified(issue.getKey(), getShopName(), info.getReceipt(), null);
            Intent i = new Intent();
            i.setAction("ACTION_SHOW_LOADING_OVERLAY");
            LocalBroadcastManager
                    .getInstance(appContext)
                    .sendBroadcast(i);
            // The backend login with the issue is what leads to verification; the overlay shown
            // just before stays up until showPurchaseResult hides it on failure.
            Backend.login(appContext, 2, true, null, issue);

        } else {
            // user canceled
            if (result.getResponse() == 1) {
                purchaseStatus = "canceled";
                purchaseDetail = purchaseStatus;

            } else {

                // ITEM ALREADY OWNED - just do a login with existing credentials
                if(result.getResponse() == 7) {

                    AppLog.debug("InAppPurchaseManager onIabPurchaseFinished result failed: " + result.getMessage());
                    AppLog.debug("InAppPurchaseManager onIabPurchaseFinished result info: " + info);

                    if ( info != null)
                        setPurchaseUnverified(issue.getKey(), getShopName(), info.getReceipt(), null);

                    // start login
                    Intent i = new Intent();
                    i.setAction("ACTION_SHOW_LOADING_OVERLAY");
                    LocalBroadcastManager
                            .getInstance(appContext)
                            .sendBroadcast(i);
                    Backend.login(appContext, 2, true, null, issue);

                    purchaseDetail = "item already owned";
                } else {

                    // The remaining response codes only choose the tracking detail; any code not
                    // listed keeps "unknown".
                    if(result.getResponse() == 3) {
                        purchaseDetail = "billing unavailable";
                    }

                    if(result.getResponse() == 4) {
                        purchaseDetail = "item unavailable";
                    }

                    if(result.getResponse() == 5) {
                        purchaseDetail = "developer error";
                    }

                    if(result.getResponse() == 6) {
                        purchaseDetail = "result error" ;
                    }

                    if(result.getResponse() == 8) {
                        purchaseDetail = "item not owned" ;
                    }

                    AppLog.debugNote("InAppPurchaseManager onIabPurchaseFinished result failed: " + result.getMessage());
                }
                purchaseStatus = "failed";
            }
        }
        LocalyticsManager.getInstance(appContext).trackInAppPurchase(sku, purchaseStatus, purchaseDetail, user_type, "playstore");
    }

    /**
     * Lowercases the requested SKU but compares it to each stored SKU as is, returning the first
     * match in timestamp order, or null when the SKU or inventory is missing or empty.
     */
    public PurchaseEntry getInventoryItem(String sku) {

        if(sku != null && inventory != null && inventory.getItems() != null && inventory.getItems().size() > 0) {

            ArrayList<PurchaseEntry> allItems = getSortedInventoryItems();
            PurchaseEntry item;
            for(int s = 0; s < allItems.size(); s++) {
                item = allItems.get(s);
                if(sku.toLowerCase().equals(item.getSku()))
                    return item;
            }
        }
        return null;
    }

    /**
     * Prefers the first item of the timestamp-sorted inventory over the passed entry whenever the
     * inventory has items, so the ghost identity is tied to one stable order.
     */
    public void saveGhostId(Context context, PurchaseEntry info) {
        //set ghostID sale
        if(inventory == null && info == null)
            AppLog.debugNote("InAppPurchaseManager saveGhostId no inventory / no purchase ");
        else {
            //use the first item of the sorted inventory
            if (inventory != null && inventory.getItems() != null && inventory.getItems().size() > 0)
                info = getSortedInventoryItems().get(0);

            if (info != null) {
                String salt = context.getString(R.string.ghost_id_prefix);
                // The stored type is the prefix plus the order ID; the checksum is the first 20
                // characters of the MD5 of that string followed by the secret resource, so both
                // values are fixed for a given order.
                String orderId = salt + info.getOrderId();
                String secretHash = orderId + context.getString(R.string.ghost_id_secret);
                String hash = DataUtils.md5(secretHash);
                hash = hash.substring(0, 20);

                AccountStore store = AccountStore.getInstance(context);
                FileInfo user = store.getUser();
                user.type = orderId;
                user.checksum = hash;
                // Persists the changed user through the account store so the ghost credentials
                // survive restarts.
                store.saveUser();
            } else {
                AppLog.debugNote("InAppPurchaseManager saveGhostId no inventory / no purchase ");
            }
        }
    }

    /**
     * Sorts the list returned by inventory.getItems() in place and returns that same list object;
     * it needs a non-null inventory, and callers check for that first.
     */
    public ArrayList<PurchaseEntry> getSortedInventoryItems() {
        ArrayList<PurchaseEntry> items = (ArrayList<PurchaseEntry>) inventory.getItems();
        Collections.sort(items, new ItemComparator());
        return items;
    }

    /**
     * Collects issues whose purchase rows for the current shop have status 0, one entry per issue
     * ID however many rows match; the list order follows the HashMap and is unspecified.
     */
    public ArrayList<Article> getUnverifiedIssues() {

        HashMap<String, Article> issues = new HashMap<String, Article>();

        ContentResolver cr = appContext.getContentResolver();
        Cursor query = cr.query(PurchaseTable.getContentUri(appContext), new String[]{"issue_id"},
                "shop = ? AND status = 0", new String[]{getShopName()}, null);
        if(query != null) {
            if(query.getCount() > 0) {
                String issueId;
                for(;query.moveToNext();) {
                    issueId = query.getString(query.getColumnIndex("issue_id"));
                    if(!issues.containsKey(issueId)) {
                        Article issue = RocketDatabase.getIssue(appContext, issueId);
                        issues.put(issueId, issue);
                    }
                }
            }
            query.close();
        }

        // An empty list is returned when the query yields no rows or the cursor is null.
        return new ArrayList<Article>(issues.values());
    }

    /**
     * Rebuilds the whole unverified list from the database on each call, then returns the first
     * issue whose non-empty key equals the given key.
     */
    public Article findUnverifiedIssue(String key) {
        ArrayList<Article> unverified = getUnverifiedIssues();
        for(int i = 0; i < unverified.size(); i++) {
            String issueKey = unverified.get(i).getKey();
            if(!TextUtils.isEmpty(issueKey) && issueKey.equals(key))
                return unverified.get(i);
        }
        return null;
    }

    public void markIssueVerified(String key) {
        if(key != null) {
            List<String> keys = new ArrayList<String>();
            keys.add(key);
            markIssuesVerified(keys);
        }
    }

    /**
     * Filters only on issue_id, so rows for the same issue in every shop become verified; a null
     * list does nothing.
     */
    public void markIssuesVerified(List<String> keys) {
        if(keys != null) {

            ContentResolver cr = appContext.getContentResolver();

            ContentValues cv;
            for(String key : keys) {
                cv = new ContentValues();
                cv.put("status", 1);
                cr.update(PurchaseTable.getContentUri(appContext), cv, "issue_id = ?", new String[]{ key });
            }
        }
    }

    /**
     * Resets an existing row to status 0 with the new receipt and user; the row must already exist
     * for this issue and shop, because update does not insert.
     */
    public void setPurchaseUnverified(String key, String shop, String receipt, String user) {
        AppLog.debug("setPurchaseUnverified issueId: " + key + " shop: " + shop + " receipt: " + receipt + " user: " + user);
        ContentResolver cr = appContext.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("receipt", receipt);
        cv.put("user", user);
        cv.put("status", 0);
        cr.update(PurchaseTable.getContentUri(appContext), cv, "issue_id = ? AND shop = ?", new String[]{ key, shop });
    }

    /**
     * Affects only rows still unverified (status 0) for the given shop, setting them to -1 and
     * blanking receipt and user; verified rows are left alone.
     */
    public void clearPurchasesForShop(String shop) {
        ContentResolver cr = appContext.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("receipt", "");
        cv.put("user", "");
        cv.put("status", -1);
        cr.update(PurchaseTable.getContentUri(appContext), cv, "status = ? AND shop = ?", new String[]{ "0", shop });
    }

    /**
     * Amazon builds use the issue's display price. Otherwise, with no shop chosen the result is
     * null; with the Play Store chosen and setup done it is the SKU-details price or null; every
     * other case, including the Play Store before setup, falls back to the display price.
     */
    public String getPriceForIssue(Article requiredIssue) {
        String price = null;

        boolean isAmazon = AppInfo.getInstance(appContext).getMarket().equals("amazon");
        if(isAmazon) {
            price = requiredIssue.getDisplayPrice(appContext);
        } else {
            String defaultSelectedShop = PreferenceHelper.getDefaultString(appContext, R.string.pref_default_selected_shop, null);
            if(defaultSelectedShop == null) {
                AppLog.debug("getPriceForIssue no shop");
            } else if(isSetupFinished() && defaultSelectedShop.equals(appContext.getString(R.string.pref_shop_playstore))) {
                AppLog.debug("getPriceForIssue playstore getInventory(): " + getInventory());
                if(getInventory() != null) {
                    ArticleLink siLink = getShopItemForStore(requiredIssue, SHOP_GOOGLE) ;
                    // The lookup uses the link URL as the SKU, the same value passed to
                    // launchPurchaseFlow.
                    if (siLink != null && getInventory().getSkuDetails(siLink.getUrl()) != null) {
                            price = getInventory().getSkuDetails(siLink.getUrl()).getPrice();
                    }
                }
            } else {
                // show spiegel price
                price = requiredIssue.getDisplayPrice(appContext);
                AppLog.debug("getPriceForIssue spiegel-shop");
            }
        }

        return price;
    }

    /**
     * Walks the issue's article links and returns the first one whose title equals the store name;
     * a null issue or null link list gives null.
     */
    private ArticleLink getShopItemForStore(Article issue, String store) {
        AppLog.debug("InAppPurchaseManager getShopItemForStore issue: " + issue);
        AppLog.debug("InAppPurchaseManager getShopItemForStore issue.getShopItems(): " + (issue != null ? issue.getArticleLinks() : null));
        ArticleLink siLink = null ;
        if (issue != null && issue.getArticleLinks() != null) {
            for (int i=0; i<issue.getArticleLinks().size(); i++) {
                siLink = issue.getArticleLinks().get(i);
                AppLog.debug("InAppPurchaseManager shopItem.getShopName(): " + siLink.getTitle());
                if (siLink.getTitle().equals(store)) {
                    return siLink;
                }
            }
            return siLink;
        }
        return siLink;
    }

    /**
     * Besides the preference, requires a finished billing setup, which is why requestPurchase can
     * skip the Play Store path before setup.
     */
    public boolean isPlayStoreSelected() {
        String defaultSelectedShop = PreferenceHelper.getDefaultString(appContext, R.string.pref_default_selected_shop, null);
        return isSetupFinished() && defaultSelectedShop != null && defaultSelectedShop.equals(appContext.getString(R.string.pref_shop_playstore));
    }

    public boolean isAmazonStore() {
        return AppInfo.getInstance(appContext).getMarket().equals("amazon");
    }

    /**
     * Every build that is not an Amazon build is treated as Google; this name keys the purchase
     * rows in the table.
     */
    public String getShopName() {
        if(isAmazonStore()) {
            return SHOP_AMAZON;
        } else {
            return SHOP_GOOGLE;
        }
    }

    public void setHelperReady(boolean helperReady) {
        this.helperReady = helperReady;
    }

    public boolean isSetupFinished() {
        return setupFinished;
    }

    public void setSetupFinished(boolean setupFinished) {
        this.setupFinished = setupFinished;
    }

    public PurchaseCollection getInventory() {
        return inventory;
    }

    /**
     * Without any login, a ghost identity is derived from the new inventory right away; the
     * broadcast then tells listeners that prices and ownership may have changed.
     */
    public void setInventory(PurchaseCollection inventory) {
        this.inventory = inventory;

        if(!AccountStore.getInstance(appContext).hasAnyLogin())
            saveGhostId(appContext, null);

        Intent intent = new Intent();
        intent.setAction("ACTION_PURCHASE_INVENTURY_UPDATED");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    public String getPendingPurchaseKey() {
        return pendingPurchaseKey;
    }

    public BillingHelper getIabHelper() {
        return iabHelper;
    }

    // orders purchases by timestamp, oldest first
    public static class ItemComparator implements Comparator<PurchaseEntry> {

        public int compareItems(PurchaseEntry item1, PurchaseEntry item2) {
            // The item with the greater or equal timestamp sorts after the other, giving ascending
            // timestamps.
            return item1.getTimestamp() >= item2.getTimestamp() ? 1 : -1;
        }

        @Override
        public int compare(PurchaseEntry i, PurchaseEntry j) {
            return compareItems(i, j);
        }
    }
}
