/*
 * Stand-in for Firebase Authentication's user (com.google.firebase.auth.FirebaseUser): an
 * anonymous user known by the uid that FirebaseAuth generated for it.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
