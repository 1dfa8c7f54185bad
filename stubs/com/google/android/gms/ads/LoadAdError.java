// Stand-in for Google Mobile Ads' LoadAdError: the error handed to a failed load (never raised here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
