/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore): a small local document store held
 * in memory for the life of the process. Each collection keeps its documents by id; a document is
 * the map of fields last written with set(). Queries are computed from the stored documents.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** collection path -> document id -> fields */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized void write(String collectionPath, String documentId, Map<String, Object> data) {
        Map<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents == null) {
            documents = new LinkedHashMap<>();
            collections.put(collectionPath, documents);
        }
        documents.put(documentId, new LinkedHashMap<>(data));
    }

    /** A copy of every document stored in the collection, in the order they were first written. */
    synchronized List<Map<String, Object>> documents(String collectionPath) {
        List<Map<String, Object>> copies = new ArrayList<>();
        Map<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents != null) {
            for (Map<String, Object> fields : documents.values()) {
                copies.add(new LinkedHashMap<>(fields));
            }
        }
        return copies;
    }
}
