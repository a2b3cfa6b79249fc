// Stands in for firebase-firestore's Query: equality filters over one in-memory collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final String collection;
    private final Query parent;
    private final String field;
    private final Object value;

    Query(String collection, Query parent, String field, Object value) {
        this.collection = collection;
        this.parent = parent;
        this.field = field;
        this.value = value;
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(collection, this, field, FirebaseFirestore.value(value));
    }

    private boolean matches(Map<String, Object> doc) {
        if (parent == null) {
            return true;
        }
        Object v = doc.get(field);
        return parent.matches(doc) && doc.containsKey(field) && (v instanceof Number && value instanceof Number
                ? ((Number) v).doubleValue() == ((Number) value).doubleValue() : Objects.equals(v, value));
    }

    /**
     * The matches are read from memory and come back as an already completed task, while the real
     * get waits on the server or cache.
     */
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        synchronized (FirebaseFirestore.store) {
            for (Map.Entry<String, Map<String, Object>> e : FirebaseFirestore.docs(collection).entrySet()) {
                if (matches(e.getValue())) {
                    documents.add(new DocumentSnapshot(e.getKey(), e.getValue()));
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
