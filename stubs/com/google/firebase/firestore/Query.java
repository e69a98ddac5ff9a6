/*
 * Stand-in for Cloud Firestore's query (com.google.firebase.firestore.Query): reads the documents
 * of one collection of the local store in FirebaseFirestore.
 */
package com.google.firebase.firestore;

import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
    }

    /** The collection's stored documents, copied at the time of the call. */
    List<Map<String, Object>> documents() {
        return firestore.documents(collectionPath);
    }
}
