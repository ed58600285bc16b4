/*
 * Holds the package's two custom permission names, for cloud-to-device messages and map receiving,
 * as string constants.
 */
package it.torletra.taranto;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.torletra.taranto.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="it.torletra.taranto.permission.MAPS_RECEIVE";
    }
}
