/*
 * Tracks whether the single in-app product 001_noads is owned, using the Play Billing client, and
 * saves that flag to default SharedPreferences under isNoAds. startConnection builds the client
 * with this object as purchase listener. Once setup finishes, querySkuDetails stores the product's
 * details and price, then queryPurchases replays owned purchases through onPurchasesUpdated, marks
 * the object ready and calls onReady, which subclasses override to learn the results are in.
 * Purchases made later through launchPurchaseFlow also arrive in onPurchasesUpdated.
 */
package com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
広告の有無を決める課金処理のクラスです。
 */

public class NoAdsBilling implements PurchasesUpdatedListener {

    private Context context;
    private BillingClient billingClient;
    /**
     * productId is set to a purchase token by queryPurchases; price is the formatted price string
     * from the product details, null until they arrive.
     */
    private String productId, price;
    /**
     * Only ever set to true within one instance; saveNoAdsState writes whatever it holds at that
     * moment.
     */
    private boolean purchased = false;
    private SkuDetails noAdsDetails = null;
    /**
     * False from startConnection until the first queryPurchases response; resume only re-queries
     * once it is true.
     */
    private boolean ready;
    // 購入を結果を受け取る
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Returns without saving when the list is null or the result is not OK, so the stored flag
        // keeps its earlier value.
        if (list == null) {
            return;
        }
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        for (final Purchase purchase : list) {
            // Only PURCHASED purchases count; pending ones and any other state are skipped, and
            // only the first product id of each purchase is compared.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    // Acknowledge purchase and grant the item to the user
                    AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                    builder.setPurchaseToken(purchase.getPurchaseToken());
                    AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
                    // The acknowledgement is asynchronous: the flag is set and saved only in its
                    // callback, after a successful result, so a caller continuing past this method
                    // may still see purchased as false.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult ackResult) {
                            if (ackResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                return;
                            }
                            if (purchase.getSkus().get(0).equals("001_noads")) {
                                purchased = true;
                            }
                            saveNoAdsState();
                        }
                    });
                } else {
                    // Already acknowledged purchases set and save the flag at once.
                    if (purchase.getSkus().get(0).equals("001_noads")) {
                        purchased = true;
                    }
                    saveNoAdsState();
                }
            }
        }
    }

    public NoAdsBilling(Context context) {
        this.context = context;
    }

    // 商品の詳細とそれに応じた、商品購入者の情報を照会する
    private void querySkuDetails() {
        ArrayList<String> skuList = new ArrayList<>(Arrays.asList("001_noads"));
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync( params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // On a non-OK result the chain stops here, so queryPurchases, ready and onReady
                // are not reached.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getSku().equals("001_noads")) {
                        noAdsDetails = list.get(i);
                        price = noAdsDetails.getPrice();
                    }
                }
                // Runs after the details loop, so getPrice and getSkuDetails are filled, if the
                // product was found, before onReady fires.
                queryPurchases();
            }
        });
    }

    // 準備完了時に呼ばれる。サブクラスで上書きする
    public void onReady() {
        // The base version throws, so every instance that reaches queryPurchases needs an
        // override, as Util_ActivityBilling provides.
        throw new NullPointerException();
    }

    // 購入状態を保存する
    private void saveNoAdsState() {
        // commit writes synchronously on the calling thread before returning.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("isNoAds", purchased)
                .commit();
    }

    /*
    billingClientを生成して、から接続
    **/
    public void startConnection() {
        // billingClientを生成
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        // enablePendingPurchases is called before build; pending purchases then reach
        // onPurchasesUpdated but are not counted as owned.
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        ready = false;
        // ビリングウェブに接続
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                querySkuDetails();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /*
    接続終了
     */
    public void endConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    public void pause() {
    }

    // 準備済みなら商品情報を再照会する
    public void resume() {
        if (ready) {
            querySkuDetails();
        }
    }

    // 購入履歴を照会する
    public void queryPurchases() {

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // Each purchase id equal to 001_noads passes the whole list to onPurchasesUpdated,
                // so the list is processed once per matching id.
                for (int i = 0; i < list.size(); i++) {
                    for (int i2 = 0; i2 < list.get(i).getSkus().size(); i2++) {
                        if (list.get(i).getSkus().get(i2).equals("001_noads")) {
                            productId = list.get(i).getPurchaseToken();
                            onPurchasesUpdated(billingResult, list);
                        }
                    }
                }
                // These run after the loop even if no purchase matched: the flag is saved as it
                // stands (false when nothing is owned), and an acknowledgement still in flight
                // saves it again when it completes.
                ready = true;
                saveNoAdsState();
                onReady();
            }
        });
    }

    public String getPrice() {
        return price;
    }

    public SkuDetails getSkuDetails() {
        return noAdsDetails;
    }

    public boolean isNoAds() {
        return purchased;
    }

    public void launchPurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails);
        BillingFlowParams flowParams = builder.build();
        // Casts the constructor's context to Activity, so that context must be an Activity; the
        // result of the purchase comes back through onPurchasesUpdated.
        billingClient.launchBillingFlow((Activity) context, flowParams).getResponseCode();
    }

}
