// Stand-in for Google Play services: the type of an API added to GoogleApiClient.Builder, e.g. Plus.API
// (a stand-in because Google sign-in is not rebuilt here: play-services-base is served,
// but its client can't connect without Google Play services on the device, and Plus is not served).
package com.google.android.gms.common.api;

public final class Api {
}
