/*
 * Stand-in for Cloud Firestore's collection reference
 * (com.google.firebase.firestore.CollectionReference): a collection of the local store, queried
 * as a whole and giving access to its documents by id.
 */
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath, documentPath);
    }
}
