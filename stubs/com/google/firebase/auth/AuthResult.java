/*
 * Stand-in for Firebase Authentication's sign-in result (com.google.firebase.auth.AuthResult):
 * the user that the sign-in produced.
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
