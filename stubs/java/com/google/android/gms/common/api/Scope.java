// Stand-in for Google Play services: an OAuth scope added to GoogleApiClient.Builder (no registry serves it).
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
