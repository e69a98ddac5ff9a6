/*
 * Stand-in for Cloud Firestore's document reference
 * (com.google.firebase.firestore.DocumentReference): one document of the local store; set()
 * replaces its fields.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    /** Stores the fields as this document, replacing what it held; the task is already complete. */
    public Task<Void> set(Map<String, Object> data) {
        firestore.write(collectionPath, id, data);
        return Tasks.forResult(null);
    }
}
