/*
 * Holds a permission name string constant inside a nested class.
 */
package co.obdania;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "co.obdania.permission.C2D_MESSAGE";
    }
}
