// Stand-in for Google Play services: the type of an API added to GoogleApiClient.Builder, e.g. Plus.API
// (no registry serves it).
package com.google.android.gms.common.api;

public final class Api {
}
