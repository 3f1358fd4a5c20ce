// Stand-in for Google Play services' Google+ API: Plus.PeopleApi, the profile set by Plus.setTestAccount;
// loadVisible gives an empty result (no registry serves it).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.plus.model.people.Person;

public class People {

    public interface LoadPeopleResult {
    }

    People() {
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        return Plus.person;
    }

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
        });
    }
}
