/*
 * Exposes one permission name as a compile-time string constant that code can reference.
 */
package com.dordenix.google.idlefactory;

public final class Manifest {
    public final static class permission {
        public final static java.lang.String C2D_MESSAGE = "com.dordenix.google.idlefactory.permission.C2D_MESSAGE";
    }
}
