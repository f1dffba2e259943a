/*
 * Stand-in for Firebase installations (its servers cannot be had here): getId gives this
 * install's id, made once at random.
 */
package com.google.firebase.installations;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public String getId() {
        return id;
    }
}
