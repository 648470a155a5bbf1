/*
 * Holds the names of two custom permissions as string constants, so code can refer to them by name
 * without writing the strings again.
 */
package com.aldavex.shadowfight;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        /**
         * These custom permission names carry the package prefix com.aldavex.shadowfight.
         */
        public static final String C2D_MESSAGE = "com.aldavex.shadowfight.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.aldavex.shadowfight.permission.RECEIVE_ADM_MESSAGE";

        public permission() {
        }
    }
}
