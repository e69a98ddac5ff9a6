/*
 * Stand-in for Cloud Firestore's query (com.google.firebase.firestore.Query): reads the documents
 * of one collection of the local store in FirebaseFirestore. orderBy and limit give new queries;
 * get() computes the result from the documents stored at that moment.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final String orderField;
    private final Direction direction;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, null, Direction.ASCENDING, -1);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, String orderField, Direction direction, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
    }

    /** Orders by a field; as in Firestore, documents without the field are left out. */
    public Query orderBy(String field, Direction direction) {
        return new Query(firestore, collectionPath, field, direction, limit);
    }

    public Query limit(long limit) {
        return new Query(firestore, collectionPath, orderField, direction, limit);
    }

    /** The query's result over the stored documents; the task is already complete. */
    public Task<QuerySnapshot> get() {
        List<Map<String, Object>> docs = new ArrayList<>(documents());
        if (orderField != null) {
            docs.removeIf(d -> !(d.get(orderField) instanceof Comparable));
            Comparator<Map<String, Object>> order = (a, b) -> compare(a.get(orderField), b.get(orderField));
            docs.sort(direction == Direction.DESCENDING ? order.reversed() : order);
        }
        if (limit >= 0 && docs.size() > limit) {
            docs = new ArrayList<>(docs.subList(0, (int) limit));
        }
        return Tasks.forResult(new QuerySnapshot(docs));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    /** The collection's stored documents, copied at the time of the call. */
    List<Map<String, Object>> documents() {
        return firestore.documents(collectionPath);
    }
}
