/*
 * Loads the app's in-app products from the billing service, caches them in a static list, starts
 * purchases and applies their results. loadProducts asks the service for product details and owned
 * SKUs on an AsyncTask, builds one BillingProduct per returned SKU keyed by its position in
 * productIds, and stores the list before calling the listener. launchBuy starts the purchase flow
 * with request code 12315. The activity's result then goes to handlePurchaseResult or
 * handleRemoveAdsResult, which check the returned JSON, mark the cached product owned and call
 * back into the activity. isPremium reads the ads products from that same cache.
 */
package app.vocab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseArray;

import com.android.vending.billing.IInAppBillingService;
import com.ralvivex.englishvocab.activity.PurchaseActivity;
import com.ralvivex.englishvocab.activity.PurchaseRemoveAdsActivity;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance describes one product: its slot in productIds, whether the user owns it, and its
 * price as display text, currency symbol and numeric amount.
 */
public class BillingProduct {

    /**
     * Called from loadProducts' onPostExecute: onLoaded gets the freshly cached list, and onFailed
     * covers a missing service, a non-zero response, a missing list or a parse or remote error.
     */
    public interface ProductListener {
        void onLoaded(SparseArray<BillingProduct> products);

        void onFailed();
    }

    /**
     * A product's position here is its index everywhere else. Index 0 is the all-books product,
     * indices 1 to 11 are the single books, and 12 and 13 are the two ads products that
     * isPremiumIn checks.
     */
    public final static String[] productIds = new String[] {
            "ev.book.all",
            "ev.book.01", "ev.book.02", "ev.book.03", "ev.book.04",
            "ev.book.05", "ev.book.06", "ev.book.07", "ev.book.08",
            "ev.book.09", "ev.book.10", "ev.book.11", "ev.book.ads3", "ev.book.ads5",
    };

    // cached product list, keyed by product index
    public static SparseArray<BillingProduct> products;

    /**
     * Position of this product's SKU in productIds, or -1 when the service returns a SKU that is
     * not listed.
     */
    public int index;
    public boolean owned;
    public String price;
    public String currencySymbol;
    /**
     * Price in whole currency units, from price_amount_micros divided by one million, so 1990000
     * gives 1.99.
     */
    public double priceAmount;

    public static boolean isPremium() {
        return isPremiumIn(products);
    }

    // premium if either ads product (ads3 or ads5) is owned; no list counts as premium
    public static boolean isPremiumIn(SparseArray<BillingProduct> products) {
        if(products == null) {
            return true;
        }
        // Indices 12 and 13 are "ev.book.ads3" and "ev.book.ads5". Both entries must be in the
        // list, because a missing key makes get return null.
        BillingProduct product = products.get(12);
        BillingProduct product2 = products.get(13);
        return product.owned || product2.owned;
    }

    public static void setProductCache(SparseArray<BillingProduct> productCache) {
        products = productCache;
    }

    /**
     * Same as setProductCache, but takes a raw SparseArray.
     */
    public static void storeProducts(SparseArray array) {
        setProductCache(array);
    }

    public static String[] getProductIds() {
        return productIds;
    }

    public static int indexOfProduct(String productId) {
        return indexOf(productId);
    }

    /**
     * Linear search returning the first matching position. For example, "ev.book.05" gives 5, and
     * an unknown id gives -1.
     */
    public static int indexOf(String productId) {
        int index = -1;
        for (int i = 0; i < productIds.length; i++) {
            if (productIds[i].equals(productId)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns true whenever the request code is 12315 and data is present, even if the purchase
     * was cancelled or rejected, so the caller knows the result was consumed. Any other request
     * returns false.
     */
    public static boolean handleRemoveAdsResult(PurchaseRemoveAdsActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 12315 && data != null) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");
                    String developerPayload = jo.getString("developerPayload");
                    String packageName = jo.getString("packageName");
                    // A purchaseState of 0 means purchased, and any other state fails the check.
                    boolean purchased = 0 == jo.getInt("purchaseState");
                    // The purchase is accepted only if the payload equals the constant that
                    // launchBuy sends, the package matches this app and the state is purchased.
                    boolean valid = ("GR%GBDF$FB?$$GG^GFG3DFUISDFVWE" + "$#VADVNA)#FFASDFN" + "DFBFN#F#FFDFFPAAF" + "AFVAD:FEEFPFAFV>d/+#RFEF").equals(developerPayload) && activity.getPackageName().equals(packageName) && purchased;
                    if (valid) {
                        // An id missing from productIds gives -1, and then no product is marked
                        // and no callback is made.
                        int index = indexOf(productId);
                        if (index >= 0) {
                            // The cache stays null until loadProducts has succeeded. In that case
                            // nothing is marked, but the activity is still called back.
                            if (products != null) {
                                BillingProduct owned = products.get(index);
                                owned.owned = true;

                                // Buying the all-books product also marks indices 1 through 12
                                // owned, because the loop stops before productIds.length - 1,
                                // which is 13.
                                if (index == 0) {
                                    for (int i = 1; i < productIds.length - 1; i++) {
                                        BillingProduct product = products.get(i);
                                        if (product != null) {
                                            product.owned = true;
                                        }
                                    }
                                }
                            }

                            activity.onPurchaseRetry(index);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Follows the same checks and cache updates as handleRemoveAdsResult, but reports success
     * through the purchase activity's onPurchaseFinished.
     */
    public static boolean handlePurchaseResult(PurchaseActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 12315 && data != null) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");
                    String developerPayload = jo.getString("developerPayload");
                    String packageName = jo.getString("packageName");
                    boolean purchased = 0 == jo.getInt("purchaseState");
                    boolean valid = ("GR%GBDF$FB?$$GG^GFG3DFUISDFVWE" + "$#VADVNA)#FFASDFN" + "DFBFN#F#FFDFFPAAF" + "AFVAD:FEEFPFAFV>d/+#RFEF").equals(developerPayload) && activity.getPackageName().equals(packageName) && purchased;
                    if (valid) {
                        int index = indexOf(productId);
                        if (index >= 0) {
                            if (products != null) {
                                BillingProduct owned = products.get(index);
                                owned.owned = true;

                                if (index == 0) {
                                    for (int i = 1; i < productIds.length - 1; i++) {
                                        BillingProduct product = products.get(i);
                                        if (product != null) {
                                            product.owned = true;
                                        }
                                    }
                                }
                            }

                            activity.onPurchaseFinished(index);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Does nothing when there is no bound service. index must be a valid position in productIds.
     */
    public static void launchBuy(Activity activity, IInAppBillingService service, int index) {
        if (service == null) {
            return;
        }
        String productId = productIds[index];
        String payload = "GR%GBDF$FB?$$GG^GFG3DFUISDFVWE" + "$#VADVNA)#FFASDFN" + "DFBFN#F#FFDFFPAAF" + "AFVAD:FEEFPFAFV>d/+#RFEF";

        try {
            // Asks billing API version 3 for an "inapp" buy intent that carries the payload
            // checked later in the result handlers.
            Bundle buyIntentBundle = service.getBuyIntent(3, activity.getPackageName(), productId, "inapp", payload);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Request code 12315 is the one both result handlers look for. Any failure here, such
            // as a missing BUY_INTENT, is caught below, so nothing happens.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 12315, new Intent(), 0, 0, 0);
        } catch (Throwable e) {
        }
    }

    /**
     * Returns the owned SKUs as a set. It returns null when the response code is non-zero or the
     * item list is missing, and RemoteException goes to the caller.
     */
    public static HashSet<String> queryOwnedSet(Context context, IInAppBillingService service) throws RemoteException {
        Bundle ownedItems = service.getPurchases(3, context.getPackageName(), "inapp", null);

        HashSet<String> ownedSet;
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<String> ownedList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            if (ownedList == null) {
                return null;
            }
            ownedSet = new HashSet<>(ownedList);
        } else {
            return null;
        }
        return ownedSet;
    }

    public static HashSet queryOwned(Context context, IInAppBillingService service) throws RemoteException {
        return queryOwnedSet(context, service);
    }

    /**
     * With no service, onFailed is called at once and null is returned. Otherwise the task starts
     * and the method returns the current static cache right away, which is the previous load's
     * list or null. The new list arrives only through the listener.
     */
    public static SparseArray<BillingProduct> loadProducts(final Context context, final IInAppBillingService service, final ProductListener listener) {
        if (service == null) {
            listener.onFailed();
            return null;
        }

        AsyncTask<Void, Void, SparseArray<BillingProduct>> task = new AsyncTask<Void, Void, SparseArray<BillingProduct>>() {
            @Override
            public SparseArray<BillingProduct> doInBackground(Void... params) {
                ArrayList<String> skuList = new ArrayList<>();
                // Requests details for all 14 ids in one query.
                for (String id : getProductIds()) {
                    skuList.add(id);
                }
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skuList);
                try {
                    Bundle skuDetails = service.getSkuDetails(3, context.getPackageName(), "inapp", query);
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        if (responseList == null) {
                            return null;
                        }
                        HashSet<String> ownedSet;
                        // Owned purchases are queried only after product details come back with
                        // response 0, and a null set makes the whole load fail.
                        ownedSet = queryOwned(context, service);
                        if (ownedSet == null) {
                            return null;
                        }

                        // This local list shadows the static cache and is stored only in
                        // onPostExecute.
                        SparseArray<BillingProduct> products = new SparseArray<>();
                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");

                            BillingProduct item = new BillingProduct();
                            item.index = indexOfProduct(sku);
                            // Owning "ev.book.all" marks every returned product owned, including
                            // both ads products, so isPremium then returns true.
                            item.owned = ownedSet.contains(sku) || ownedSet.contains(getProductIds()[0]);
                            item.price = object.getString("price");
                            // The symbol comes from the ISO currency code and is shown in the
                            // default locale.
                            item.currencySymbol = Currency.getInstance(object.getString("price_currency_code")).getSymbol();
                            item.priceAmount = object.getLong("price_amount_micros") / 1E6;
                            products.put(item.index, item);
                        }
                        return products;
                    } else {
                        return null;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after a RemoteException or JSONException. The null result makes
                // onPostExecute call onFailed.
                return null;
            }

            @Override
            public void onPostExecute(SparseArray<BillingProduct> value) {
                if (value != null) {
                    storeProducts(value);
                    listener.onLoaded(value);
                } else {
                    listener.onFailed();
                }
            }
        };
        task.execute();
        // This is the static field, not the list the task is building.
        return products;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            return false;
        }

        if(!o.getClass().equals(BillingProduct.class)) {
            return false;
        }

        BillingProduct product = (BillingProduct)o;

        // Each string matches when both are equal, or when both are null.
        return index == product.index &&
                ((price != null && price.equals(product.price)) || price == product.price)  &&
                owned == product.owned &&
                ((currencySymbol != null && currencySymbol.equals(product.currencySymbol)) || currencySymbol == product.currencySymbol) &&
                priceAmount == product.priceAmount;
    }
}
