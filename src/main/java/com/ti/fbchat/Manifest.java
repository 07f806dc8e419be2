/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.ti.fbchat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.smsboxad.permission.C2D_MESSAGE";
    }
}
