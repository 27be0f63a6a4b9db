/*
 * Exposes the app's declared custom permission name as a string constant for code references.
 */
package com.mirabex.tunekast3;

public final class Manifest {
  public static final class permission {
    /**
     * For push notifications
     */
    public static final String C2D_MESSAGE = "com.mirabex.tunekast1717_139.permission.C2D_MESSAGE";
  }
}
