/*
 * Shows purchase rows for a bundle of all eleven sections and for single sections, then fills in
 * prices and owned state from the billing helper. initPurchaseScreen reads the section extra: 0
 * puts the bundle row first and then sections 1 to 11; any other value shows that section and then
 * the bundle. Each row view is stored in itemViews under its product key, with 0 for the bundle. A
 * spinner covers the list until updatePurchaseStatus runs. Status is refreshed on start, on
 * billing connection and after a purchase; after a purchase the screen then opens settings and
 * closes.
 */
package com.ralvivex.englishvocab.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.lesson.AnalyticsLogger;
import app.vocab.BillingProduct;

import com.android.vending.billing.IInAppBillingService;
import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

public class PurchaseActivity extends CommonActivity {

	/**
	 * Row views keyed by product number: 0 for the bundle, 1 to 11 for sections. It stays null
	 * until initPurchaseScreen builds it, which updatePurchaseStatus checks.
	 */
	public SparseArray<View> itemViews;
	public View spinner;
	public View scrollView;

	public final void addAllPurchaseItem(LayoutInflater inflater, LinearLayout mainLayout) {

		View allPurchase = inflater.inflate(R.layout.purchase_item_all, null);
		mainLayout.addView(allPurchase, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		allPurchase.findViewById(R.id.btn_purchase).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Product key 0 buys the bundle.
				BillingProduct.launchBuy(PurchaseActivity.this, getBillingService(), 0);
			}
		});
		TextView txtPrice = findViewById(R.id.txt_original_price);
		// The strike-through shows the summed single-section price crossed out beside the bundle
		// price.
		txtPrice.setPaintFlags(txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		itemViews.put(0, allPurchase);
	}

	public final void addSectionPurchaseItem(LayoutInflater inflater, LinearLayout mainLayout, final int section) {

		View itemPurchase = inflater.inflate(R.layout.purchase_item_section, null);
		mainLayout.addView(itemPurchase, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		itemPurchase.findViewById(R.id.btn_purchase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BillingProduct.launchBuy(PurchaseActivity.this, getBillingService(), section);
			}
		});

		// Indexed by section - 1, so section must be 1 to 11; any other value throws
		// ArrayIndexOutOfBoundsException here.
		int[] sectionTitles = { R.string.section_01, R.string.section_02, R.string.section_03, R.string.section_04, R.string.section_05, R.string.section_06,
				R.string.section_07, R.string.section_08, R.string.section_09, R.string.section_10, R.string.section_11 };

		TextView sectionTitle = itemPurchase.findViewById(R.id.section_title);
		sectionTitle.setText(sectionTitles[section - 1]);

		TextView sectionNumber = itemPurchase.findViewById(R.id.book_title_number);
		sectionNumber.setText(sectionTitles[section - 1]);

		// Same section - 1 indexing as the titles, with one background per section.
		int[] resIds = { R.drawable.bg_section01, R.drawable.bg_section02, R.drawable.bg_section03, R.drawable.bg_section04, R.drawable.bg_section05,
				R.drawable.bg_section06, R.drawable.bg_section07, R.drawable.bg_section08, R.drawable.bg_section09, R.drawable.bg_section10,
				R.drawable.bg_section11 };

		View bookLayout = itemPurchase.findViewById(R.id.book_container);
		bookLayout.setBackgroundResource(resIds[section - 1]);

		itemViews.put(section, itemPurchase);
	}

	public final void initPurchaseScreen() {
		// Defaults to 0, the full list, when the extra is absent.
		int section = getIntent().getIntExtra("section", 0);
		setContentView(R.layout.activity_purchase);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.purchase_01);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		itemViews = new SparseArray<View>();

		LayoutInflater inflater = getLayoutInflater();
		LinearLayout mainLayout = findViewById(R.id.layout_main);

		if (section == 0) {
			addAllPurchaseItem(inflater, mainLayout);
			for (int i = 1; i <= 11; i++) {
				addSectionPurchaseItem(inflater, mainLayout, i);
			}

			AnalyticsLogger.logScreenView(getApplication(), "Purchase All Screen");
		} else {

			addSectionPurchaseItem(inflater, mainLayout, section);
			addAllPurchaseItem(inflater, mainLayout);

			AnalyticsLogger.logScreenView(getApplication(), "Purchase " + section + " Screen");
		}

		// The list stays hidden behind the spinner until the first status update swaps them.
		spinner = findViewById(R.id.spinner);
		spinner.setVisibility(View.VISIBLE);
		scrollView = findViewById(R.id.scrollview);
		scrollView.setVisibility(View.GONE);

	}

	public final void updatePurchaseStatus(SparseArray<BillingProduct> products) {
		// Returns if called before setup has created the rows.
		if (itemViews == null) {
			return;
		}

		spinner.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);

		// stays true only while every loaded section is already owned
		boolean isPremium = (products != null);

		// Sum of the loaded single-section prices, used as the reference for the bundle discount.
		// If no section is loaded it stays 0, and isPremium stays true.
		double originalPriceAmount = 0;
		if (products != null) {
			for (int i = 1; i <= 11; i++) {
				BillingProduct product = products.get(i);
				if (product != null) {
					originalPriceAmount += product.priceAmount;
					if (!product.owned) {
						isPremium = false;
					}
				}
			}
		}

		for (int i = 0; i < itemViews.size(); i++) {

			int section = itemViews.keyAt(i);
			View itemPurchase = itemViews.get(section);
			BillingProduct product = (products == null ? null : products.get(section));
			if (section == 0) {

				TextView btnPurchase = itemPurchase.findViewById(R.id.btn_purchase);
				View infoLayout = itemPurchase.findViewById(R.id.info_layout);
				TextView txtDiscount = itemPurchase.findViewById(R.id.txt_discount);
				TextView txtOriginalPrice = itemPurchase.findViewById(R.id.txt_original_price);
				if (product == null) {
					btnPurchase.setVisibility(View.INVISIBLE);
					infoLayout.setVisibility(View.INVISIBLE);
				} else {
					btnPurchase.setVisibility(View.VISIBLE);
					infoLayout.setVisibility(View.VISIBLE);

					// Owning every loaded section counts as owning the bundle, so the bundle
					// button is disabled too.
					if (product.owned || isPremium) {
						btnPurchase.setEnabled(false);
						btnPurchase.setText(R.string.purchase_03);
					} else {
						btnPurchase.setEnabled(true);
						btnPurchase.setText(product.price);
					}

					// Both prices must be positive, which also keeps the division below from
					// dividing by zero.
					if (originalPriceAmount > 0 && product.priceAmount > 0) {
						double priceAmount = product.priceAmount;
						// The percent is negative when the bundle is cheaper. For example, a
						// bundle at 5.00 against sections summing to 11.00 gives (5 - 11) * 100 /
						// 11 = -54.5, cut to -54 and shown as "-54%".
						int discountPercent = (int) (((priceAmount - originalPriceAmount) * 100) / originalPriceAmount);
						txtDiscount.setText(discountPercent + "%");
						// Uses the bundle's currency symbol for the summed price, formatted to two
						// decimals in the default locale.
						txtOriginalPrice.setText(product.currencySymbol + String.format("%.2f", originalPriceAmount));
						infoLayout.setVisibility(View.VISIBLE);
					} else {
						infoLayout.setVisibility(View.GONE);
					}
				}

			} else {
				TextView btnPurchase = itemPurchase.findViewById(R.id.btn_purchase);
				// Without product data for the section, the button keeps its space in the layout
				// but is hidden.
				if (product == null) {
					btnPurchase.setVisibility(View.INVISIBLE);
				} else {
					btnPurchase.setVisibility(View.VISIBLE);

					if (product.owned) {
						btnPurchase.setEnabled(false);

						btnPurchase.setText(R.string.purchase_03);
					} else {
						btnPurchase.setEnabled(true);
						btnPurchase.setText(product.price);
					}
				}

			}

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only results the billing helper does not claim go to the superclass.
		if (!BillingProduct.handlePurchaseResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onPurchaseFinished(int section) {
		// Reloads the status, then leaves for the settings screen and closes this one.
		refreshPurchases();
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initPurchaseScreen();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public final void refreshPurchases() {
		// Applies the list returned right away, then whatever the listener delivers, with null on
		// failure.
		SparseArray<BillingProduct> products = BillingProduct.loadProducts(this, getBillingService(), new BillingProduct.ProductListener() {
			@Override
			public void onFailed() {
				onStatusLoaded(PurchaseActivity.this, null);
			}

			@Override
			public void onLoaded(SparseArray<BillingProduct> products) {
				onStatusLoaded(PurchaseActivity.this, products);
			}
		});
		updatePurchaseStatus(products);
	}

	@Override
	public boolean needsBillingService() {
		return true;
	}

	@Override
	public void onBillingConnected(IInAppBillingService service) {
		refreshPurchases();
	}

	/**
	 * Static bridge from the listener back to the activity instance.
	 */
	public static void onStatusLoaded(PurchaseActivity activity, SparseArray<BillingProduct> products) {
		activity.updatePurchaseStatus(products);
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshPurchases();
	}
}
