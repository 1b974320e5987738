/*
 * Runs the donation screen, where the user buys one of three avatar products through the Play
 * Billing library. The billing client and the three product lists live on the shared application
 * object, so a later instance of this screen can reuse a connection and products loaded earlier.
 * After connecting, it queries 69 product ids and sorts the results into three tiers. It then
 * shows one random product per tier. A completed purchase is consumed, then posted to the game's
 * web server on a background task. Purchases made from this screen close it once consumed;
 * leftovers found when the screen reopens are consumed without closing it.
 */
package it.ixlera.android.scopa;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import it.ixlera.android.scopa.web.WebServerConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DonationActivity extends Activity {
	
	public static String TAG = "DonationActivity";
    protected ScopaApplication app;
    private WebServerConnection mWSC;

    private LinearLayout layoutAvatar;
    private RelativeLayout btnDonation1;
    private TextView txtPrice1;
    private ImageView imgAvatar1;
    private RelativeLayout btnDonation2;
    private TextView txtPrice2;
    private ImageView imgAvatar2;
    private RelativeLayout btnDonation3;
    private TextView txtPrice3;
    private ImageView imgAvatar3;
    private TextView tvNoGrazie;

    /**
     * Products currently shown on the three buttons. They stay null until chooseProductsToShow has
     * picked from the product lists.
     */
    private SkuDetails sku1;
    private SkuDetails sku2;
    private SkuDetails sku3;

    /**
     * Static and assigned in onCreate before startBillingConnection runs. It must be set before
     * the billing callbacks and SavePurchaseTask read it to build and classify product ids.
     */
    private static String AVATAR_BASENAME;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ScopaApplication.log(TAG, "+++onCreate");

        setContentView(R.layout.activity_donation);
        
		mWSC = new WebServerConnection(this);

		app = ScopaApplication.getInstance();

        View viewRoot = findViewById(R.id.donation_layout);
        app.setSfondoView(viewRoot);

        initializeUI();

        // Must stay before the billing branch below, because the query callback builds product ids
        // from this prefix.
        AVATAR_BASENAME = getResources().getString(R.string.avatar_basename);

        // The client is kept on the application, so a second visit skips the connection and query
        // when the client is still connected. Only that reuse path calls verifyPendingPurchases. A
        // fresh connection goes straight to the product query.
        if(app.billingClient==null) {
            app.billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
            startBillingConnection();
        } else {
            ScopaApplication.log(TAG, "onCreate - product1List size = " + app.product1List.size());
            ScopaApplication.log(TAG, "onCreate - product2List size = " + app.product2List.size());
            ScopaApplication.log(TAG, "onCreate - product3List size = " + app.product3List.size());
            if(app.billingClient.isReady()==true) {
                ScopaApplication.log(TAG, "onCreate billingclient ready");
                // The lists were filled by an earlier connection, so products can be shown at once
                // without querying again.
                chooseProductsToShow();
                verifyPendingPurchases();
            } else {
                ScopaApplication.log(TAG, "onCreate billingclient NOT ready");
                // The old client is no longer connected, so it is replaced by a new one and
                // connected again. The query then appends its results to the application's lists.
                app.billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
                startBillingConnection();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScopaApplication.log(TAG, "+onResume");

    }

    private void initializeUI() {
        ScopaApplication.log(TAG, "initializeUI");

        layoutAvatar = (LinearLayout) findViewById(R.id.avatarLayout);
        // Hidden until chooseProductsToShow has filled all three buttons, so the user cannot tap a
        // button with no product behind it.
        layoutAvatar.setVisibility(View.INVISIBLE);

        btnDonation1 = (RelativeLayout) findViewById(R.id.btnDonation1);
        btnDonation2 = (RelativeLayout) findViewById(R.id.btnDonation2);
        btnDonation3 = (RelativeLayout) findViewById(R.id.btnDonation3);
        txtPrice1 = (TextView) findViewById(R.id.txtPrice1);
        txtPrice2 = (TextView) findViewById(R.id.txtPrice2);
        txtPrice3 = (TextView) findViewById(R.id.txtPrice3);
        imgAvatar1 = (ImageView) findViewById(R.id.imgAvatar1);
        imgAvatar2 = (ImageView) findViewById(R.id.imgAvatar2);
        imgAvatar3 = (ImageView) findViewById(R.id.imgAvatar3);
        tvNoGrazie = (TextView) findViewById(R.id.tvNoGrazie);
        
        tvNoGrazie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DonationActivity.this.finish();
			}
		});

        btnDonation1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScopaApplication.log(TAG, "initializeUI - Click btnDonation1");
                checkoutProduct(sku1);
            }
        });
        btnDonation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScopaApplication.log(TAG, "initializeUI - Click btnDonation2");
                checkoutProduct(sku2);
            }
        });
        btnDonation3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScopaApplication.log(TAG, "initializeUI - Click btnDonation3");
                checkoutProduct(sku3);
            }
        });

    }

    /**
     * Picks one product at random from each tier and shows its price and avatar. With 23 entries,
     * nextInt(23) yields an index from 0 to 22. If any list is empty, nextInt(0) throws
     * IllegalArgumentException, and the layout stays invisible. Buttons for tiers before the empty
     * one keep their newly chosen sku.
     */
    private void chooseProductsToShow() {
        ScopaApplication.log(TAG, "chooseProductsToShow");
        Random rnd = new Random();
        try {
            sku1 = app.product1List.get(rnd.nextInt(app.product1List.size()));
            txtPrice1.setText(sku1.getPrice());
            imgAvatar1.setImageDrawable(getDrawable(sku1));

            sku2 = app.product2List.get(rnd.nextInt(app.product2List.size()));
            txtPrice2.setText(sku2.getPrice());
            imgAvatar2.setImageDrawable(getDrawable(sku2));

            sku3 = app.product3List.get(rnd.nextInt(app.product3List.size()));
            txtPrice3.setText(sku3.getPrice());
            imgAvatar3.setImageDrawable(getDrawable(sku3));

            layoutAvatar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            layoutAvatar.setVisibility(View.INVISIBLE);
        }
    }

    // Avatar drawable named after the last 5 characters of the sku
    private Drawable getDrawable(SkuDetails sku) {
        // With the id format built in startBillingConnection, the last five characters are the
        // tier and number, e.g. "2_014" gives "@drawable/avatar_2_014". An unknown name makes
        // getIdentifier return 0, and getDrawable then throws; inside chooseProductsToShow that
        // hides the avatar layout.
        String avatarResource = "@drawable/avatar_"+sku.getSku().substring(sku.getSku().length()-5);
        int resourceId = getResources().getIdentifier(avatarResource, null, getPackageName());
        return getResources().getDrawable(resourceId);
    }

    private void checkoutProduct(SkuDetails mysku) {
        ScopaApplication.log(TAG, "checkoutProduct");
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(mysku).build();
        // While the client is not ready, the click does nothing. The purchase result arrives later
        // in purchasesUpdatedListener, not from this call.
        if(app.billingClient.isReady()==true) {
            BillingResult br = app.billingClient.launchBillingFlow(this, flowParams);
            final int responseCode = br.getResponseCode();
        }
    }

    private void startBillingConnection() {
        ScopaApplication.log(TAG, "startBillingConnection");

        app.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // Products are queried only on a successful setup. On failure, the avatars stay
                // hidden.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    ScopaApplication.log(TAG, "startBillingConnection - Connected");
                    List<String> extended_sku = new ArrayList<>();
                    String avatarName;
                    // Builds 3 tiers × 23 ids = 69 product ids. For example, k=2 and i=7 give
                    // AVATAR_BASENAME+"2_007".
                    for(int k=1; k<=3; k++) {
                        for(int i=1; i<=23; i++) {
                            avatarName = AVATAR_BASENAME+k+"_"+String.format("%03d", i);
                            extended_sku.add(avatarName);
                            ScopaApplication.log(TAG, "startBillingConnection - avatarName = " + avatarName);
                        }
                    }
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(extended_sku).setType(BillingClient.SkuType.INAPP);
                    app.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult2, List<SkuDetails> skuDetailsList) {
                            // Each id begins with the prefix plus its tier digit, so every
                            // returned product lands in exactly one list.
                            for(SkuDetails skuDetails : skuDetailsList) {
                                if(skuDetails.getSku().startsWith(AVATAR_BASENAME+"1"))
                                    app.product1List.add(skuDetails);
                                if(skuDetails.getSku().startsWith(AVATAR_BASENAME+"2"))
                                    app.product2List.add(skuDetails);
                                if(skuDetails.getSku().startsWith(AVATAR_BASENAME+"3"))
                                    app.product3List.add(skuDetails);
                            }
                            ScopaApplication.log(TAG, "startBillingConnection - product1List size = " + app.product1List.size());
                            ScopaApplication.log(TAG, "startBillingConnection - product2List size = " + app.product2List.size());
                            ScopaApplication.log(TAG, "startBillingConnection - product3List size = " + app.product3List.size());

                            // Runs only after the lists have been filled, which is why product
                            // selection happens here and not in onCreate.
                            chooseProductsToShow();
                        }
                    });

                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                ScopaApplication.log(TAG, "startBillingConnection - Disconnected");
            }
        });
    }    

	/**
	 * Receives the outcome of launchBillingFlow. Purchases are handled with closeActivity true, so
	 * the screen closes after the donation is consumed. A cancel or error only logs.
	 */
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
        {
            ScopaApplication.log(TAG, "onPurchasesUpdated");
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            {
                ScopaApplication.log(TAG, "onPurchasesUpdated OK");
                for (Purchase purchase : purchases)
                {
                    handlePurchase(purchase, true);
                }
            }
            else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                ScopaApplication.log(TAG, "onPurchasesUpdated ERROR USER_CANCELED");
            }
            else
            {
                ScopaApplication.log(TAG, "onPurchasesUpdated ERROR");
            }
        }
    };

    /**
     * Collects purchases made earlier and not yet consumed, and handles each one without closing
     * the screen. queryPurchases answers from the library's cache, synchronously.
     */
    private void verifyPendingPurchases() {
        ScopaApplication.log(TAG, "verifyPendingPurchases");
        Purchase.PurchasesResult queryItemList = app.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> items = queryItemList.getPurchasesList();
        if(queryItemList.getResponseCode() == BillingClient.BillingResponseCode.OK && items != null) {
            for(Purchase purchase : items) {
                handlePurchase(purchase, false);
            }
        }
    }

    private void handlePurchase(final Purchase thePurchase, final boolean closeActivity)
	{
        ScopaApplication.log(TAG, "handlePurchase");
        // Pending and other non-final states are skipped. They return later through the listener
        // or a following verifyPendingPurchases.
        if (thePurchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            ScopaApplication.log(TAG, "handlePurchase purchase not completed, state = " + thePurchase.getPurchaseState());
            return;
        }
        final String purchaseToken = thePurchase.getPurchaseToken();
        final String orderId = thePurchase.getOrderId();
        final String sku = thePurchase.getSku();
        ScopaApplication.log(TAG, "TOKEN ID: "+purchaseToken+" ORDER ID: "+orderId+" PRODUCT: "+sku+" CONFERMA: ");
        // Consuming the purchase lets the same product be bought again.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ScopaApplication.log(TAG, "handlePurchase onConsumeResponse OK");
                    // The server record is posted only after consumption succeeds. If consumption
                    // fails, nothing is posted, and the purchase stays unconsumed for the next
                    // verifyPendingPurchases.
                    new SavePurchaseTask().execute(thePurchase);
                    if(closeActivity==true) {
                        ScopaApplication.log(TAG, "handlePurchase onConsumeResponse CHIUDE ACTIVITY");
                        finish();
                    }
                } else {
                    ScopaApplication.log(TAG, "handlePurchase onConsumeResponse ERROR");
                }
            }
        };
        app.billingClient.consumeAsync(consumeParams, listener);
	}

    // Savepurchase params: android_id, avatar_type, avatar_id, purchase_token, order_id, prezzo
    private class SavePurchaseTask extends AsyncTask<Purchase, Void, Void> {
        /**
         * Built from the connection's base URL when the task object is created.
         */
        private final String page = mWSC.HTTP_BASE_URL + "_android_post_avatar.php";
        List<NameValuePair> nameValuePairs;
        String response = "";

        @Override
        protected Void doInBackground(Purchase... params) {
            ScopaApplication.log(TAG, "SavePurchaseTask.doInBackground() - " + page);

            // Only the first purchase passed to execute is read.
            String mPurchaseToken = params[0].getPurchaseToken();
            String mOrderId = params[0].getOrderId();
            String mSku = params[0].getSku();
            // Tier 1 is the default when the id matches none of the three prefixes.
            List<SkuDetails> productList = app.product1List;
            String avatarType = "1";
            if(mSku.startsWith(AVATAR_BASENAME+"1")) {
                productList = app.product1List;
                avatarType = "1";
            }
            if(mSku.startsWith(AVATAR_BASENAME+"2")) {
                productList = app.product2List;
                avatarType = "2";
            }
            if(mSku.startsWith(AVATAR_BASENAME+"3")) {
                productList = app.product3List;
                avatarType = "3";
            }
            // The price comes from the cached product list. It stays an empty string when that
            // list holds no product with this id.
            String mPrezzo = "";
            for(SkuDetails skuDetails : productList) {
                if(skuDetails.getSku().equals(mSku)==true)
                    mPrezzo = skuDetails.getPrice();
            }

            // Creo l'oggetto che invierà la POST
            nameValuePairs = new ArrayList<NameValuePair>(8);

            // Assegno il campo che dovrà essere inviato al server
            nameValuePairs.add(new BasicNameValuePair("android_id", mWSC.MY_ANDROID_ID));
            nameValuePairs.add(new BasicNameValuePair("avatar_type", avatarType));
            nameValuePairs.add(new BasicNameValuePair("avatar_id", mSku));
            nameValuePairs.add(new BasicNameValuePair("purchase_token", mPurchaseToken));
            nameValuePairs.add(new BasicNameValuePair("order_id", mOrderId));
            nameValuePairs.add(new BasicNameValuePair("prezzo", mPrezzo));

            // Runs on the background thread. The server reply is only logged, and nothing on the
            // screen depends on it.
            response = mWSC.executeHttpPost(page, nameValuePairs);
            ScopaApplication.log(TAG, "SavePurchaseTask.doInBackground() - Response: " + response);

            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final Void par) {
            ScopaApplication.log(TAG, "SavePurchaseTask.onPostExecute()");
        }

        @Override
        protected void onCancelled(final Void par) {
            ScopaApplication.log(TAG, "SavePurchaseTask.onCancelled()");
        }
    }
}
