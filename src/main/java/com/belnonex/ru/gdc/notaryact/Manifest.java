/*
 * Holds the application's own C2D_MESSAGE permission name as a constant.
 */
package com.belnonex.ru.gdc.notaryact;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belnonex.ru.gdc.notaryact.permission.C2D_MESSAGE";
    }
}
