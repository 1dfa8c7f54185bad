// Stand-in for Google Mobile Ads' AdError: the error handed to a failed show (never raised here).
package com.google.android.gms.ads;

/**
 * Empty here; the real AdError has getCode, getMessage and getDomain.
 */
public class AdError {
}
