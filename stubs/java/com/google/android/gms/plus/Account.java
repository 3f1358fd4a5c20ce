// Stand-in for Google Play services' Google+ API: Plus.AccountApi, the account set by Plus.setTestAccount
// (no registry serves it).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Account {

    Account() {
    }

    public String getAccountName(GoogleApiClient client) {
        return Plus.accountName;
    }

    public void clearDefaultAccount(GoogleApiClient client) {
        Plus.accountName = null;
        Plus.person = null;
    }
}
