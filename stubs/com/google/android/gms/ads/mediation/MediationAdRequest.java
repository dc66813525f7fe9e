// Stand-in for Google Mobile Ads' MediationAdRequest (com.google.android.gms.ads.mediation): the
// targeting data AdMob hands to a custom event; the adaptors only pass it through.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
