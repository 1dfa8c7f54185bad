/*
 * Runs the home screen. If no language is stored under the force_language preference, it shows a
 * language list, and each row confirms a choice in a dialog. Otherwise it shows a menu of buttons,
 * and each button logs an analytics event and opens another screen. On every start it may launch
 * the tutorial once and asks the billing helper for purchases: ads are hidden when the product
 * list is null or holds premium, and shown otherwise. While resumed, it registers itself as the
 * app's current activity, and it clears that on pause and destroy.
 */
package com.ralvivex.englishvocab.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.lesson.AnalyticsLogger;
import app.vocab.BillingProduct;
import app.vocab.core.lifecycle.ActivityTracker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import com.android.vending.billing.IInAppBillingService;
import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

import java.util.Locale;

public class MainActivity extends CommonActivity {

	/**
	 * Shared by all instances. It is created in onCreate and used again in onStart, which the
	 * lifecycle runs after onCreate.
	 */
	public static ActivityTracker activityTracker;

	/**
	 * Sets the layout and toolbar first, because both show methods below look up views inside
	 * activity_main.
	 */
	public final void setupLayout() {

		setContentView(R.layout.activity_main);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.app_name);
		}

		// No forced language means that none has been chosen yet, so the language list is shown
		// first.
		if (getForcedLanguage() == null) {
			showLanguageSetting();
		} else {
			showMainScreen();
		}
	}

	/**
	 * The language panel and the main menu live in one layout, so switching screens only toggles
	 * their visibility.
	 */
	public final void showLanguageSetting() {
		AnalyticsLogger.logScreenView(getApplication(), "Setting Screen");

		findViewById(R.id.layout_language_setting).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_main).setVisibility(View.GONE);

		LanguageAdapter adapter = new LanguageAdapter(getLayoutInflater());
		ListView langList = findViewById(R.id.lang_list_view);
		langList.setAdapter(adapter);
	}

	/**
	 * Skipped until a language is stored, so a fresh install shows the language list before the
	 * tutorial. It runs from onStart, so it fires again after recreate() follows a language
	 * choice.
	 */
	public final void showTutorialIfNeeded() {
		if (getForcedLanguage() == null) {
			return;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (!pref.getBoolean("tutorial_shown", false)) {
			// The flag is written before the launch, so the tutorial opens at most once, even if
			// the user leaves it right away.
			pref.edit().putBoolean("tutorial_shown", true).apply();
			AnalyticsLogger.logActionEvent(getApplication(), "Tutorial Page", "");
			Intent intent = new Intent(this, TutorialActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean needsBillingService() {
		return true;
	}

	@Override
	public void onBillingConnected(IInAppBillingService service) {
		checkPurchases();
	}

	public final void handlePurchaseResult(SparseArray<BillingProduct> products) {
		// A null list, which the failure path passes, hides ads just as premium does; only a
		// loaded list without premium shows them.
		if (products == null || BillingProduct.isPremiumIn(products)) {
			hideAds();
		} else {
			showAds();
		}
	}

	public final void showMainScreen() {

		AnalyticsLogger.logScreenView(getApplication(), "Main Screen");

		findViewById(R.id.layout_language_setting).setVisibility(View.GONE);
		findViewById(R.id.layout_main).setVisibility(View.VISIBLE);

		// Each menu button logs its page name and starts its own activity, using this activity as
		// the Intent context.
		findViewById(R.id.main_menu_lessons).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger.logActionEvent(getApplication(), "Section List Page", "");
				Intent intent = new Intent(MainActivity.this, SectionListActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.main_menu_quiz).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger.logActionEvent(getApplication(), "Quiz Page", "");
				Intent intent = new Intent(MainActivity.this, QuizLevelListActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.main_menu_report).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsLogger.logActionEvent(getApplication(), "Report Page", "");
				startActivity(new Intent(MainActivity.this, ReportActivity.class));
			}
		});

		findViewById(R.id.main_menu_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger.logActionEvent(getApplication(), "App Info Page", "");
				Intent intent = new Intent(MainActivity.this, AppInfoActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.main_menu_bookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger.logActionEvent(getApplication(), "Bookmark Page", "");
				Intent intent = new Intent(MainActivity.this, BookmarkActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.main_menu_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger.logActionEvent(getApplication(), "Setting Page", "");
				Intent intent = new Intent(MainActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.main_menu_recommended).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger.logActionEvent(getApplication(), "Recommended Page", "");
				Intent intent = new Intent(MainActivity.this, RecommendedAppsActivity.class);
				startActivity(intent);
			}
		});

		// The two purchase entries log a screen view rather than an action event.
		findViewById(R.id.main_menu_offline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger.logScreenView(getApplication(), "Purchase All Screen");
				Intent intent = new Intent(MainActivity.this, PurchaseActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.main_menu_removeads).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsLogger.logScreenView(getApplication(), "Purchase RemoveAds Screen");
				Intent intent = new Intent(MainActivity.this, PurchaseRemoveAdsActivity.class);
				startActivity(intent);
			}
		});
		// Makes the menu run onPrepareOptionsMenu again after switching away from the language
		// list.
		invalidateOptionsMenu();
	}

	public final void checkPurchases() {
		// The list that loadProducts returns is applied at once. The listener later sends success
		// or failure through the same handler, with failure as null, so one check can toggle ads
		// twice.
		SparseArray<BillingProduct> products = BillingProduct.loadProducts(this, getBillingService(), new BillingProduct.ProductListener() {
			@Override
			public void onFailed() {
				onPurchaseChecked(MainActivity.this, null);
			}

			@Override
			public void onLoaded(SparseArray<BillingProduct> products) {
				onPurchaseChecked(MainActivity.this, products);
			}
		});
		handlePurchaseResult(products);
	}

	/**
	 * Static bridge that lets the anonymous listener reach the activity instance it was created
	 * for.
	 */
	public static void onPurchaseChecked(MainActivity activity, SparseArray<BillingProduct> products) {
		activity.handlePurchaseResult(products);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setupLayout();

		// Replaces the static tracker with one bound to this instance on every creation, including
		// after recreate().
		activityTracker = new ActivityTracker(this);
		activityTracker.track();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The string resource id doubles as the menu item id, and onOptionsItemSelected and
		// onPrepareOptionsMenu both match on it.
		MenuItem menuItem = menu.add(Menu.NONE, R.string.share_button, Menu.NONE, R.string.share_button);
		menuItem.setIcon(R.drawable.ic_share);
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public void onDestroy() {
		clearCurrentActivity();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.string.share_button:
				// Builds a plain-text share Intent with the store page as its text, wrapped in a
				// chooser so the user picks the target app.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.ralvivex.englishvocab");
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_content));
				startActivity(Intent.createChooser(i, getString(R.string.share_title)));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		clearCurrentActivity();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// findItem relies on onCreateOptionsMenu having added an item with this id.
		menu.findItem(R.string.share_button).setVisible(true);

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks this screen as the shared current activity; onPause and onDestroy clear it again.
		app.setCurrentActivity(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		showTutorialIfNeeded();
		checkPurchases();

		activityTracker.track();

	}

	private void clearCurrentActivity() {
		// Clears only while this instance is still the registered one, so a newer activity that
		// already set itself is not wiped out when this one pauses.
		if (this.equals(app.getCurrentActivity())) {
			app.setCurrentActivity(null);
		}
	}

	/**
	 * Null until setForcedLanguage has stored a language, which is all that its callers ask.
	 */
	public final String getForcedLanguage() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("force_language", null);
	}

	/**
	 * Static bridge that lets the adapter's dialog listener switch to the main menu.
	 */
	public static void showMain(MainActivity activity) {
		activity.showMainScreen();
	}

	/**
	 * Lists the fixed language codes, builds every display name once in the constructor, and asks
	 * for confirmation when a row is tapped.
	 */
	public class LanguageAdapter extends BaseAdapter {

		public LayoutInflater inflater;
		/**
		 * Kept index for index with languageNames; getItem returns the code at a position.
		 */
		public final String[] languageCodes = new String[] { "en", "hi", "bn", "ta", "it", "pt", "es", "fr", "de", "tr", "pl", "ru", "ko", "ja", "zh", "in",
				"th", "vi", "ar", "iw" };

		public String[] languageNames;

		public LanguageAdapter(LayoutInflater inflater) {
			this.inflater = inflater;

			Locale currentLocale = Locale.getDefault();
			Locale english = new Locale("en");

			languageNames = new String[languageCodes.length];
			for (int i = 0; i < languageCodes.length; i++) {
				String lang = languageCodes[i];
				Locale locale = new Locale(lang);
				// Gives the name in the language itself plus its English name, e.g. "de" gives
				// "Deutsch - German".
				languageNames[i] = locale.getDisplayLanguage(locale) + " - " + locale.getDisplayLanguage(english);
			}
		}

		@Override
		public int getCount() {
			return languageNames.length;
		}

		@Override
		public Object getItem(int position) {
			return languageCodes[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused; only the text and the click listener are reset for the new
			// position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.spinner_item, null);
			}

			TextView textView = (TextView) convertView;
			textView.setText(languageNames[position]);

			// The listener is set again on each bind, so a recycled row acts for its current
			// position.
			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Both buttons share this listener, but only the positive one acts;
							// the negative one just dismisses.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// If this returns true, the activity is recreated, and setupLayout
								// then finds the stored language and shows the menu. Otherwise the
								// menu is shown in place.
								if (setForcedLanguage(languageCodes[position])) {
									recreate();
								} else {
									showMain(MainActivity.this);
								}
							}

						}
					};

					// No dialog is built once the activity is finishing, since it would have no
					// live window to attach to.
					if (!isFinishing()) {

						new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
								.setMessage(languageNames[position])
								.setPositiveButton(getString(R.string.rate_app_02), listener)
								.setNegativeButton(getString(R.string.rate_app_03), listener)
								.show();
					}
				}
			});
			return convertView;
		}
	}
}
