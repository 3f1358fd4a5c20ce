/*
 * Holds one drawer entry: a drawable resource id and its title.
 */
package com.tallenex.pot;

public class NavigationInfo {
    String title;
    int iconId;

    public NavigationInfo(int iconId, String title) {
        this.iconId = iconId;
        this.title = title;
    }
}
