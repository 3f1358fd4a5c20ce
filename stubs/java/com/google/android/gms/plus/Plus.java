// Stand-in for Google Play services' Google+ API: holds the signed-in account. There is none ("not signed in")
// until a test's own call setTestAccount sets one; AccountApi.clearDefaultAccount clears it (no registry serves it).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public class Plus {

    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    static String accountName;
    static Person person;

    /** For tests only: the Google account (its email) and profile that the next connection signs in with. */
    public static void setTestAccount(String accountName, Person person) {
        Plus.accountName = accountName;
        Plus.person = person;
    }
}
