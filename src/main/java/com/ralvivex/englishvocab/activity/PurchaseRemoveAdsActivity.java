/*
 * Sells two ad-removal products, keyed 12 and 13 in the product list, and shows either their
 * prices or a purchased panel. It binds the billing service itself in onCreate and overrides
 * getBillingService to return that binding, so billing calls see null until onServiceConnected
 * runs. Loading on start and on connection both end in updatePrices. Button taps are debounced
 * before a purchase starts.
 */
package com.ralvivex.englishvocab.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.lesson.AnalyticsLogger;
import app.vocab.BillingProduct;

import com.android.vending.billing.IInAppBillingService;
import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

public class PurchaseRemoveAdsActivity extends CommonActivity {

	/**
	 * Set by a tap and cleared one second later, so repeat taps within that window are ignored.
	 */
	public boolean purchaseInProgress = false;
	public Handler handler = new Handler();
	public IInAppBillingService billingService2;

	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Stores the interface before loading status, since loadPurchaseStatus reads it back
			// through getBillingService.
			billingService2 = IInAppBillingService.Stub.asInterface(binder);
			onBillingConnected(billingService2);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared when the connection drops, so billing calls get null until it reconnects.
			billingService2 = null;
		}
	};

	@Override
	public IInAppBillingService getBillingService() {
		return this.billingService2;
	}

	@Override
	public void onBillingConnected(IInAppBillingService service) {
		loadPurchaseStatus();
	}

	public final void updatePrices(SparseArray<BillingProduct> products) {
		if (products != null) {
			// Each price is filled in only when its product loaded; a missing one keeps the
			// layout's text.
			BillingProduct product2 = products.get(12);
			if (product2 != null) {
				((TextView) findViewById(R.id.ui_price)).setText(product2.price);
			}

			BillingProduct product1 = products.get(13);
			if (product1 != null) {
				((TextView) findViewById(R.id.ui_price1)).setText(product1.price);
			}
		}

		boolean isPremium = BillingProduct.isPremiumIn(products);
		LinearLayout purchase_status_layout = findViewById(R.id.ui_purchase_status);

		// A null list hides the buy section and, below, the status panel, so neither is shown.
		// Premium shows only the status panel and returns before the final hide.
		if (products == null) {
			findViewById(R.id.section_purchase).setVisibility(View.GONE);
		} else if (isPremium) {
			findViewById(R.id.section_purchase).setVisibility(View.GONE);
			purchase_status_layout.setVisibility(View.VISIBLE);
			return;
		} else {
			findViewById(R.id.section_purchase).setVisibility(View.VISIBLE);
		}

		purchase_status_layout.setVisibility(View.GONE);
	}

	public static void onStatusLoaded(PurchaseRemoveAdsActivity activity, SparseArray<BillingProduct> products) {
		activity.updatePrices(products);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Remove-ads results go through their own helper, and unclaimed ones go to the superclass.
		if (!BillingProduct.handleRemoveAdsResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onPurchaseRetry(int productIndex) {
		loadPurchaseStatus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// let the window draw the system bar backgrounds
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		setContentView(R.layout.activity_purchase_removeads);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.title_purchase);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Tag each button with the product it buys:
		RelativeLayout btnPurchase_1 = findViewById(R.id.ui_btn_purchase);
		RelativeLayout btnPurchase_2 = findViewById(R.id.ui_btn_purchase1);

		// The tags carry the product key, which the click listener passes to startPurchase.
		btnPurchase_1.setTag(12);
		btnPurchase_2.setTag(13);

		View.OnClickListener purchaseAdListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (purchaseInProgress) {
					return;
				}

				purchaseInProgress = true;

				// Clears the flag after 1000 ms. A second tap 300 ms after the first returns
				// early, while one at 1200 ms starts another purchase.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						purchaseInProgress = false;
					}
				}, 1000);

				startPurchase((Integer) view.getTag());

			}
		};

		btnPurchase_1.setOnClickListener(purchaseAdListener);
		btnPurchase_2.setOnClickListener(purchaseAdListener);

		// Bind to the billing service
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limiting the Intent to the store package makes it explicit, which bindService requires
		// on newer Android releases.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

		AnalyticsLogger.logScreenView(getApplication(), "Purchase Remove Ads Screen");
	}

	public void startPurchase(final Integer productId) {
		// Reads the field directly, so a tap before the service connects passes null to launchBuy.
		BillingProduct.launchBuy(PurchaseRemoveAdsActivity.this, this.billingService2, productId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public final void loadPurchaseStatus() {
		SparseArray<BillingProduct> allProducts = BillingProduct.loadProducts(this, getBillingService(), new BillingProduct.ProductListener() {
			@Override
			public void onFailed() {
				onStatusLoaded(PurchaseRemoveAdsActivity.this, null);
			}

			@Override
			public void onLoaded(SparseArray<BillingProduct> products) {
				onStatusLoaded(PurchaseRemoveAdsActivity.this, products);
			}
		});
		// The list returned right away is shown at once, and the listener's result replaces it
		// later, with null on failure.
		updatePrices(allProducts);
	}

	@Override
	public void onStart() {
		super.onStart();
		loadPurchaseStatus();
	}

}
