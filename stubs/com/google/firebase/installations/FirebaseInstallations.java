/*
 * Stand-in for Firebase installations (its servers cannot be had here): getId hands over this
 * install's id, made once at random, in a completed task.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    /**
     * New in each process; Firebase keeps its id across launches.
     */
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<String> getId() {
        return new Task<>(id);
    }
}
