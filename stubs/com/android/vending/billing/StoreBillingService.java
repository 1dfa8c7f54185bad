// Stand-in for the Play Store's billing service: lists every product asked for with a fixed USD price, owns
// nothing unless a test calls setOwned, and never completes a purchase by itself.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends Service {

    public static final HashSet<String> ownedSkus = new HashSet<>();

    public final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    // Every ID asked for is priced, unknown ones at $1.99, unlike Play, which
                    // lists only products it knows.
                    long micros = priceMicros(sku);
                    try {
                        JSONObject object = new JSONObject();
                        object.put("productId", sku);
                        object.put("type", "inapp");
                        object.put("price", String.format(Locale.US, "$%.2f", micros / 1E6));
                        object.put("price_amount_micros", micros);
                        object.put("price_currency_code", "USD");
                        details.add(object.toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            synchronized (ownedSkus) {
                // Only product IDs come back; Play also returns purchase data and signature lists.
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
            }
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            // Points at no real screen; the purchase result reaches the app only if a test delivers it.
            Intent intent = new Intent("com.android.vending.billing.PURCHASE");
            intent.putExtra("sku", sku);
            intent.putExtra("packageName", packageName);
            intent.putExtra("developerPayload", developerPayload);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    };

    // Fixed prices: the whole book dearer than one section, the ad-free products their own price.
    public static long priceMicros(String sku) {
        if ("ev.book.all".equals(sku)) {
            return 9990000L;
        }
        if ("ev.book.ads3".equals(sku)) {
            return 2990000L;
        }
        if ("ev.book.ads5".equals(sku)) {
            return 4990000L;
        }
        return 1990000L;
    }

    // For tests: marks a product owned (or not) for every later getPurchases.
    public static void setOwned(String sku, boolean owned) {
        synchronized (ownedSkus) {
            if (owned) {
                ownedSkus.add(sku);
            } else {
                ownedSkus.remove(sku);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
