// Stand-in for the Play Store's in-app billing (v3) service interface: local calls only, no IPC marshalling.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        // Works in the same process only: the binder is the service itself, or there is none.
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder instanceof IInAppBillingService) {
                return (IInAppBillingService) binder;
            }
            // A remote binder gives null here; generated AIDL code wraps it in a proxy.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
