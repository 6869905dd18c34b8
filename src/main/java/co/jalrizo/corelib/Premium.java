/*
 * Shows the two purchasable features in a list, sells them through the Play Billing Library and
 * records ownership in shared settings. onCreate connects the BillingClient, caches the SkuDetails
 * for SKU_G729 and SKU_PROVERSION, and queries owned purchases. onResume binds BackgroundEngine;
 * once it connects, InitAccounts builds the list, and tapping row 0 or 1 launches the purchase
 * flow. Results reach PurchaseUpdateListener (new purchases) or PurchaseResponseListener (purchase
 * queries). Both set the lowbitrate and proversion flags in SharedSettings.UserPrefs, send a
 * SAVE_PREFERENCES DBEvent when the service is bound, and redraw the rows.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import co.jalrizo.corelib.DBEvent.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The BillingClient lives for the whole activity, but the service binding only lasts from each
 * onResume to the matching onPause, so mService can be null while billing callbacks run.
 */
public class Premium extends AppBaseActivity
{
    private static final String PREMIUM_TAG = "Premium Features";
    /**
     * Set true in onServiceConnected and false on unbind or disconnect; onPause unbinds only while
     * it is true, so a bind that never connected is not unbound.
     */
    boolean  mBound = false;
    /**
     * Static, so every instance shares it; onCreate and InitAccounts both assign it the same
     * premiumlist view.
     */
    private static ListView modeList;
    /**
     * Row labels from R.array.premiumarray; the click listener and PremiumAdapter treat position 0
     * as the low-bitrate purchase and position 1 as the pro version.
     */
    private String features[];
    ArrayAdapter<String> mArrayAdapter;
    /**
     * Null until the first onServiceConnected; every purchase handler checks it and skips the save
     * event while it is null.
     */
    private BackgroundEngine mService;
    /**
     * Both SkuDetails are filled asynchronously by querySkuDetailsAsync and stay null until that
     * reply arrives; the row clicks pass whatever is held at tap time to BillingFlowParams.
     */
    private SkuDetails mProVersionDetails;
    private SkuDetails mG729Details;
    private BillingClient mBillingClient;

    /**
     * Product ids read from string resources in onCreate; before that they are null, and every SKU
     * comparison below depends on them.
     */
    public String SKU_G729= null;
    public String SKU_PROVERSION= null;

    /**
     * Created in the constructor so mPurchaseListener already exists when onCreate passes it to
     * the BillingClient builder.
     */
    private PurchaseUpdateListener mPurchaseListener;
    /**
     * One listener instance serves both the query made at billing setup and the one made from the
     * menu item.
     */
    private PurchasesResponseListener mPurchaseResponseListener;

    public Premium()
    {
        mPurchaseListener = new PurchaseUpdateListener();
        mPurchaseResponseListener = new PurchaseResponseListener();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.featureslist);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.premium_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(false);

            // Must run before startConnection, because the setup callback builds its SKU list from
            // these two fields.
            SKU_G729= getString(R.string.sku_g729);
            SKU_PROVERSION= getString(R.string.sku_proversion);

            modeList=findViewById(R.id.premiumlist);
            getIntent();

            // The builder requires enablePendingPurchases() before build(), otherwise build()
            // throws; new purchases are delivered to mPurchaseListener.
            mBillingClient = BillingClient.newBuilder(this)
                .setListener(mPurchaseListener)
                .enablePendingPurchases()
                .build();


            // The connection is asynchronous. Its callback is the only place SKU details are
            // fetched, so if setup does not return OK, nothing is queried and both SkuDetails stay
            // null. The disconnect handler does nothing, so the client is not reconnected.
            mBillingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                    {
                        // The request holds exactly [SKU_G729, SKU_PROVERSION], both as one-time
                        // INAPP products.
                        List<String> skuList = new ArrayList<> ();
                        skuList.add(SKU_G729);
                        skuList.add(SKU_PROVERSION);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener()
                        {
                            @Override
                            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable  List<SkuDetails> skuDetailsList)
                            {
                                // Each returned detail is matched to a field by SKU string; any
                                // other SKU is only logged. A failed query with a null list leaves
                                // both fields unchanged.
                                if (skuDetailsList != null)
                                {
                                    for (SkuDetails details : skuDetailsList)
                                    {
                                        android.util.Log.v("PremiumFeatures",details.getSku());
                                        if(details.getSku().equals(SKU_G729))
                                        {
                                            mG729Details = details;
                                        }
                                        else if(details.getSku().equals(SKU_PROVERSION))
                                        {
                                            mProVersionDetails = details;
                                        }
                                    }
                                }
                            }
                        });
                        // Issued straight after the details request without waiting for it. Both
                        // calls are asynchronous, so owned purchases can be applied before prices
                        // are known; this is what restores ownership whenever the screen opens.
                        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, mPurchaseResponseListener);
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {

                }

            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        android.util.Log.v(PREMIUM_TAG," Premium onResume");
        // Binding here and unbinding in onPause ties the service to the visible period. The
        // application context is used for both calls so they match, and BIND_AUTO_CREATE starts
        // the service if it is not running.
        Intent intent = new Intent(this, BackgroundEngine.class);
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        android.util.Log.v(PREMIUM_TAG," Premium onPause");
        try
        {
            // Any exception from unbinding is caught and only logged, so onPause always completes.
            if(mBound)
            {
                getApplicationContext().unbindService(mConnection);
                mBound = false;
            }
        }
        catch(Exception e)
        {
            android.util.Log.v(PREMIUM_TAG,"Exception thrown unbinding service");
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.premium_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();
        // The premium_menu item re-queries owned INAPP purchases; the reply goes through
        // PurchaseResponseListener, whose ERROR branch shows the norestore message.
        if( id == R.id.premium_menu)
        {
            try
            {
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, mPurchaseResponseListener);
            }
            catch(Exception e)
            {
                android.util.Log.v(PREMIUM_TAG,"queryInventoryAsync exception");
            }
            return true;
        }
        else if(id == android.R.id.home)
        {
            // Returns to the parent activity declared for this activity instead of simply
            // finishing.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to BackgroundEngine; get the service instance from the binder
            android.util.Log.v(PREMIUM_TAG," TopLevelAccounts onServiceConnected");
            // The cast only works because BackgroundEngine runs in this process and returns its
            // LocalBinder.
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            ListView list=(ListView) findViewById(R.id.premiumlist);
            // The list is built only after the service connects, so it is empty until then, and
            // each rebind after onResume builds a new adapter.
            InitAccounts();
        }
        public void onServiceDisconnected(ComponentName arg0)
        {
            android.util.Log.v(PREMIUM_TAG," TopLevelAccounts onServiceDisconnected");
            mBound = false;
        }
    };

    /**
     * Reloads the labels from resources, installs a fresh PremiumAdapter and click listener, and
     * stores the adapter in mArrayAdapter, which every purchase handler later refreshes.
     */
    public void InitAccounts()
    {
        ListView listView = (ListView) findViewById(R.id.premiumlist);
        features = getResources().getStringArray(R.array.premiumarray);
        ArrayList<String> items=new ArrayList<String>(Arrays.asList(features));
        mArrayAdapter=new PremiumAdapter(this,items);
        modeList=listView;

        listView.setAdapter(mArrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Only positions 0 and 1 start a purchase. ListView does not deliver clicks for rows
            // the adapter reports as disabled, so an owned feature cannot be bought again from
            // here.
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
            {

                SharedSettings settings = SharedSettings.Instance();
                if(pos == 0)//Lowbitrate
                {
                    try
                    {
                        // Any exception from building or launching the flow is caught and only
                        // logged, so the tap then has no visible effect.
                        BillingFlowParams lowBitRate = BillingFlowParams
                            .newBuilder()
                            .setSkuDetails(mG729Details).build();

                        // The outcome arrives later in mPurchaseListener.onPurchasesUpdated, not
                        // in onActivityResult.
                        mBillingClient.launchBillingFlow(Premium.this, lowBitRate);
                    }
                    catch(Exception e)
                    {
                        android.util.Log.v(PREMIUM_TAG,"launchPurchaseFlow exception");
                    }
                }
                else if(pos == 1)//Proversion
                {
                    try
                    {
                        BillingFlowParams proVersion = BillingFlowParams
                            .newBuilder()
                            .setSkuDetails(mProVersionDetails).build();

                        // Same path as row 0, using the pro-version details; the result again goes
                        // to onPurchasesUpdated.
                        mBillingClient.launchBillingFlow(Premium.this, proVersion);
                    }
                    catch(Exception e)
                    {
                        android.util.Log.v(PREMIUM_TAG,"launchPurchaseFlow exception");
                    }
                }
            }
        });
        // Redraws the rows so the padlock or tick icons reflect the current SharedSettings flags.
        mArrayAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only logs and forwards to super; the billing flow reports through its listener, not
        // through this method.
        android.util.Log.d(PREMIUM_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        super.onActivityResult(requestCode, resultCode, data);

    }
    boolean verifyDeveloperPayload(Purchase p)
    {
        String payload = p.getDeveloperPayload();
        return true;
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        android.util.Log.v(PREMIUM_TAG," TopLevelAccounts start Activity");
    }
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    private void setHasOptionsMenu(boolean b) {

    }

    /**
     * Receives the results of launchBillingFlow and turns each response code into settings changes
     * or a toast.
     */
    public class PurchaseUpdateListener implements PurchasesUpdatedListener
    {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
        {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                // With OK, an empty non-null list clears both features, while a null list falls
                // into the else branch and changes nothing. Example: [] leads to ResetPurchases;
                // null does nothing.
                if(purchases != null && purchases.size() == 0)
                {
                    ResetPurchases();
                }
                else
                {
                    if (purchases != null)
                    {
                        for (Purchase purchase : purchases)
                        {
                            // Only PURCHASED entries unlock a feature; a PENDING purchase is
                            // skipped until a later update reports it as purchased.
                            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            {
                                HandlePurchase(purchase);
                            }
                        }
                    }
                }
            }
            else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
                Log.i("", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                if (purchases != null)
                {
                    for (Purchase purchase : purchases)
                    {
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            HandleAlreadyPurchased(purchase);
                        }
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(Premium.this,
                        getString(R.string.alreadypurchased), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
            else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR)
            {
                android.util.Log.d(PREMIUM_TAG,"In app purchase failed");
                Toast toast = Toast.makeText(Premium.this,
                    getString(R.string.purchasefailure), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else
            {
                Log.w("", "onPurchasesUpdated() got unknown resultCode: "
                    + billingResult.getResponseCode());
            }

        }
        /**
         * Clears both flags, saves through the service if bound, and redraws so both rows show
         * padlocks again.
         */
        void ResetPurchases()
        {
            SharedSettings settings = SharedSettings.Instance();
            settings.UserPrefs().lowbitrate = false;
            settings.UserPrefs().proversion = false;
            if(mService!=null)
            {
                DBEvent event = new DBEvent(EventId.DB_EVENT_ID, Operation.SAVE_PREFERENCES);
                mService.SendDBEvent(event);
            }
            mArrayAdapter.notifyDataSetChanged();
        }
        /**
         * Returns after the first recognized SKU, so a purchase listing both SKUs enables only the
         * first; it does not acknowledge the purchase.
         */
        void HandleAlreadyPurchased(Purchase purchase)
        {

            try
            {
                android.util.Log.d(PREMIUM_TAG,"Alreay purchased");
                Toast toast = Toast.makeText(Premium.this,
                    getString(R.string.alreadypurchased), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                ArrayList<String> partArray = purchase.getSkus();
                for(String str : partArray)
                {
                    if(str.equals(SKU_G729))
                    {
                        SharedSettings settings = SharedSettings.Instance();
                        settings.UserPrefs().lowbitrate = true;
                        if(mService!=null)
                        {
                            DBEvent event = new DBEvent(EventId.DB_EVENT_ID, Operation.SAVE_PREFERENCES);
                            mService.SendDBEvent(event);
                        }
                        mArrayAdapter.notifyDataSetChanged();
                        return;
                    }
                    else if(str.equals(SKU_PROVERSION))
                    {
                        SharedSettings settings = SharedSettings.Instance();
                        settings.UserPrefs().proversion = true;
                        if(mService!=null)
                        {
                            DBEvent event = new DBEvent(EventId.DB_EVENT_ID, Operation.SAVE_PREFERENCES);
                            mService.SendDBEvent(event);
                        }
                        mArrayAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
            catch(Exception e)
            {

            }
        }
        /**
         * Unlike HandleAlreadyPurchased, it checks every SKU in the purchase and then acknowledges
         * the token, which Play requires for a purchase to be kept. Example: SKUs [SKU_PROVERSION]
         * set proversion true, send one save event, redraw, then acknowledge. Any exception stops
         * processing silently.
         */
        void HandlePurchase(Purchase purchase)
        {
            try
            {
                ArrayList<String> partArray = purchase.getSkus();
                for(String str : partArray)
                {
                    if(str.equals(SKU_G729))
                    {
                        android.util.Log.d(PREMIUM_TAG,"Purchase successful");
                        SharedSettings settings = SharedSettings.Instance();
                        settings.UserPrefs().lowbitrate = true;
                        if(mService!=null)
                        {
                            DBEvent event = new DBEvent(EventId.DB_EVENT_ID, Operation.SAVE_PREFERENCES);
                            mService.SendDBEvent(event);
                        }
                        mArrayAdapter.notifyDataSetChanged();
                    }
                    else if(str.equals(SKU_PROVERSION))
                    {
                        android.util.Log.d(PREMIUM_TAG,"Purchase successful");
                        SharedSettings settings = SharedSettings.Instance();
                        settings.UserPrefs().proversion = true;
                        if(mService!=null)
                        {
                            DBEvent event = new DBEvent(EventId.DB_EVENT_ID, Operation.SAVE_PREFERENCES);
                            mService.SendDBEvent(event);
                        }
                        mArrayAdapter.notifyDataSetChanged();
                    }
                }
                // Acknowledgement is sent for every purchase passed in, whatever its SKUs, and the
                // empty listener ignores the result.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener()
                {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                    }
                };
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

            }
            catch(Exception e)
            {

            }
        }
    }
    /**
     * Handles queryPurchasesAsync replies from billing setup and the menu item. Unlike the update
     * listener, it treats an empty list as owning nothing and gives a single purchase special
     * handling depending on the package name.
     */
    public class PurchaseResponseListener implements PurchasesResponseListener
    {
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull  List<Purchase> purchasesList)
        {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList!=null)
            {
                // Owning nothing clears both flags, so a refund or a different account re-locks
                // both rows.
                if(purchasesList.size() == 0)
                {
                    ResetPurchases();
                }
                else if(purchasesList.size() == 1)
                {
                    // Example: a package name containing "session_chat" with one SKU_G729 purchase
                    // goes to EnableSingle, leaving lowbitrate true and proversion false. Other
                    // packages go through HandlePurchase, which only sets flags and never clears
                    // one.
                    String packageName  = SessionTalkApp.getContext().getPackageName();
                    if(packageName.toLowerCase().contains("session_chat"))
                    {
                        EnableSingle(purchasesList);
                    }
                    else
                    {
                        if (purchasesList != null) {
                            for (Purchase purchase : purchasesList) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    HandlePurchase(purchase);
                                }
                            }
                        }

                    }
                }
                else
                {
                    // With two or more purchases, each PURCHASED entry is applied and
                    // acknowledged; flags already true stay true.
                    if (purchasesList != null) {
                        for (Purchase purchase : purchasesList) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                HandlePurchase(purchase);
                            }
                        }
                    }
                }
            }
            else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
                Log.i("", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                for (Purchase purchase : purchasesList)
                {
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        HandleAlreadyPurchased(purchase);
                    }
                }
            }
            else if (result.getResponseCode() == BillingClient.BillingResponseCode.ERROR)
            {
                android.util.Log.d(PREMIUM_TAG,"In app purchase failed");
                Toast toast = Toast.makeText(Premium.this,
                    getString(R.string.norestore), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else
            {
                Log.w("", "onPurchasesUpdated() got unknown resultCode: "
                    + result.getResponseCode());
            }
        }
        /**
         * Makes the first recognized SKU of the first purchase the only enabled feature, clearing
         * the other flag. It does not check the purchase state and does not acknowledge.
         */
        void EnableSingle(List<Purchase> purchasesList)
        {
            for (Purchase purchase : purchasesList)
            {
                ArrayList<String> partArray = purchase.getSkus();
                for(String str : partArray)
                {
                    if(str.equals(SKU_G729))
                    {
                        SharedSettings settings = SharedSettings.Instance();
                        settings.UserPrefs().lowbitrate = true;
                        settings.UserPrefs().proversion = false;
                        if(mService!=null)
                        {
                            DBEvent event = new DBEvent(EventId.DB_EVENT_ID, Operation.SAVE_PREFERENCES);
                            mService.SendDBEvent(event);
                        }
                        mArrayAdapter.notifyDataSetChanged();
                        return;
                    }
                    else if(str.equals(SKU_PROVERSION))
                    {
                        SharedSettings settings = SharedSettings.Instance();
                        settings.UserPrefs().proversion = true;
                        settings.UserPrefs().lowbitrate = false;
                        if(mService!=null)
                        {
                            DBEvent event = new DBEvent(EventId.DB_EVENT_ID, Operation.SAVE_PREFERENCES);
                            mService.SendDBEvent(event);
                        }
                        mArrayAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
        /**
         * Same behaviour as PurchaseUpdateListener.ResetPurchases; each listener keeps its own
         * copy, so a change must be made in both.
         */
        void ResetPurchases()
        {
            SharedSettings settings = SharedSettings.Instance();
            settings.UserPrefs().lowbitrate = false;
            settings.UserPrefs().proversion = false;
            if(mService!=null)
            {
                DBEvent event = new DBEvent(EventId.DB_EVENT_ID, Operation.SAVE_PREFERENCES);
                mService.SendDBEvent(event);
            }
            mArrayAdapter.notifyDataSetChanged();
        }
        /**
         * Matches PurchaseUpdateListener.HandleAlreadyPurchased: the first recognized SKU wins and
         * nothing is acknowledged.
         */
        void HandleAlreadyPurchased(Purchase purchase)
        {

            try
            {
                android.util.Log.d(PREMIUM_TAG,"Alreay purchased");
                Toast toast = Toast.makeText(Premium.this,
                    getString(R.string.alreadypurchased), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                ArrayList<String> partArray = purchase.getSkus();
                for(String str : partArray)
                {
                    if(str.equals(SKU_G729))
                    {
                        SharedSettings settings = SharedSettings.Instance();
                        settings.UserPrefs().lowbitrate = true;
                        if(mService!=null)
                        {
                            DBEvent event = new DBEvent(EventId.DB_EVENT_ID, Operation.SAVE_PREFERENCES);
                            mService.SendDBEvent(event);
                        }
                        mArrayAdapter.notifyDataSetChanged();
                        return;
                    }
                    else if(str.equals(SKU_PROVERSION))
                    {
                        SharedSettings settings = SharedSettings.Instance();
                        settings.UserPrefs().proversion = true;
                        if(mService!=null)
                        {
                            DBEvent event = new DBEvent(EventId.DB_EVENT_ID, Operation.SAVE_PREFERENCES);
                            mService.SendDBEvent(event);
                        }
                        mArrayAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
            catch(Exception e)
            {

            }
        }
        /**
         * Matches PurchaseUpdateListener.HandlePurchase: every SKU is applied, then the token is
         * acknowledged and the result ignored.
         */
        void HandlePurchase(Purchase purchase)
        {
            try
            {
                ArrayList<String> partArray = purchase.getSkus();
                for(String str : partArray)
                {
                    if(str.equals(SKU_G729))
                    {
                        android.util.Log.d(PREMIUM_TAG,"Purchase successful");
                        SharedSettings settings = SharedSettings.Instance();
                        settings.UserPrefs().lowbitrate = true;
                        if(mService!=null)
                        {
                            DBEvent event = new DBEvent(EventId.DB_EVENT_ID, Operation.SAVE_PREFERENCES);
                            mService.SendDBEvent(event);
                        }
                        mArrayAdapter.notifyDataSetChanged();
                    }
                    else if(str.equals(SKU_PROVERSION))
                    {
                        android.util.Log.d(PREMIUM_TAG,"Purchase successful");
                        SharedSettings settings = SharedSettings.Instance();
                        settings.UserPrefs().proversion = true;
                        if(mService!=null)
                        {
                            DBEvent event = new DBEvent(EventId.DB_EVENT_ID, Operation.SAVE_PREFERENCES);
                            mService.SendDBEvent(event);
                        }
                        mArrayAdapter.notifyDataSetChanged();
                    }
                }
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener()
                {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                    }
                };
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

            }
            catch(Exception e)
            {

            }
        }
    }

}
