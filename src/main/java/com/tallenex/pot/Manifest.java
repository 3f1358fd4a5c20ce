/*
 * Exposes the package's C2D_MESSAGE permission name as a constant.
 */
package com.tallenex.pot;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tallenex.pot.permission.C2D_MESSAGE";
    }
}
