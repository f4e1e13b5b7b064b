/*
 * Purchase screen for the no-ads product. onCreate hides the option views, then starts a
 * NoAdsBilling whose onReady override switches the screen to one of two states: the owned state
 * with a popup saying so, or the for-sale state with the price. Activity lifecycle calls are
 * forwarded to the billing object, and the buy button starts the billing flow with the stored
 * product details.
 */
package com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.hint.HintPopup;

/*
課金画面のようなものです。
 */

public class Util_ActivityBilling extends Activity {

    /**
     * Created in onCreate; the lifecycle methods null-check it before forwarding.
     */
    NoAdsBilling billing;
    private Activity activity;
    private TextView yourOptionText;
    private TextView priceNoAdsText;
    private TextView optionNoAdsText;
    private LinearLayout optionsLayout;
    private Handler handler;
    private void showOptionsForSale() {
        yourOptionText.setText(getString(R.string.view_billing_yourOption_free));
        optionNoAdsText.setVisibility(View.VISIBLE);
        optionsLayout.setVisibility(View.VISIBLE);

        // The price is the string querySkuDetails stored before onReady ran.
        priceNoAdsText.setText(billing.getPrice());
    }
    private void hideOptions() {
        yourOptionText.setText("");
        priceNoAdsText.setText("");
        optionNoAdsText.setVisibility(View.INVISIBLE);
        optionsLayout.setVisibility(View.INVISIBLE);
    }
    // 広告なしの状態を表示する
    private void showNoAdsState() {
        yourOptionText.setText(getString(R.string.view_billing_yourOption_noAds));
        optionNoAdsText.setVisibility(View.INVISIBLE);
        optionsLayout.setVisibility(View.INVISIBLE);
    }

    //広告を無くす
    public void btnClick_buyNoAds(View view) {
        // Uses the details stored by querySkuDetails; this screen is the context that
        // launchPurchaseFlow casts to Activity, and the purchase result is handled inside
        // NoAdsBilling, not here.
        billing.launchPurchaseFlow(billing.getSkuDetails());
    }

    //広告を無くすの詳細を見る
    public void btnClick_detailNoAds(View view) {
        HintPopup CP = new HintPopup(this);
        CP.showMessage("4m", "left", getString(R.string.view_billing_detail_noAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        activity = this;
        handler = new Handler();
        yourOptionText = findViewById(R.id.txYourOptionList);
        priceNoAdsText = findViewById(R.id.txPriceNoAds);
        optionNoAdsText = findViewById(R.id.txOptionNoAds);
        optionsLayout  = findViewById(R.id.ll1);
        // Options stay hidden until onReady reports the purchase state.
        hideOptions();

        // 購入を履歴状態などの整理中はオプションを隠す
        billing = new NoAdsBilling(this) {
            @Override
            public void onReady() {
                // Posts to the Handler made in onCreate, which runs the update on the thread that
                // created it, the one that ran onCreate.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 購入状態に応じて表示を切り替える
                        if (isNoAds()) {
                            showNoAdsState();
                        } else {
                            showOptionsForSale();
                        }
                        // アイテムを購入済みの場合メッセージ表示
                        if (isNoAds()) {

                            HintPopup CP = new HintPopup(activity) {
                                @Override
                                public void onClosed() {

                                }
                            };
                            CP.showMessage("4m", "left", getString(R.string.view_billing_youAreNoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                            // clearCache(true) acts on the app-wide WebView cache, including files
                            // on disk, so this WebView serves only as a handle for that call.
                            WebView webView = new WebView(activity);
                            webView.clearCache(true);
                        }

                    }
                });
            }
        };
        // Starts the chain that ends in the onReady override above.
        billing.startConnection();
    }


    @Override
    // Billingクライアントをクリーンアップし、接続を終了する
    public void onDestroy() {
        super.onDestroy();
        if (billing != null) {
            billing.endConnection();
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        if (billing != null) {
            billing.pause();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (billing != null) {
            // Does nothing on the first onResume after onCreate, because ready is still false;
            // later resumes re-run the queries and onReady.
            billing.resume();
        }
    }
}
