/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth): anonymous sign-in only, done on
 * the device. Signing in creates a user with a locally generated random uid, who stays signed in
 * for the life of the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null before the first sign-in. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in anonymously; an already signed-in user stays the same. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        }
        FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }
}
