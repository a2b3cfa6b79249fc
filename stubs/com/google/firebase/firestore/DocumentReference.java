// Stands in for firebase-firestore's DocumentReference: reads and writes one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        synchronized (FirebaseFirestore.store) {
            return Tasks.forResult(new DocumentSnapshot(id, FirebaseFirestore.docs(collection).get(id)));
        }
    }

    public Task<Void> set(Object data) {
        Map<String, Object> map = FirebaseFirestore.toMap(data);
        synchronized (FirebaseFirestore.store) {
            FirebaseFirestore.docs(collection).put(id, map);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        synchronized (FirebaseFirestore.store) {
            Map<String, Object> doc = FirebaseFirestore.docs(collection).get(id);
            if (doc == null) {
                // The real update fails here with a FirebaseFirestoreException of code NOT_FOUND,
                // not an IllegalStateException.
                return Tasks.forException(new IllegalStateException("NOT_FOUND: No document to update: " + collection + '/' + id));
            }
            put(doc, field, value);
            // An unpaired last argument is dropped silently, while the real update throws
            // IllegalArgumentException for an odd count.
            for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
                put(doc, (String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
            }
        }
        return Tasks.forResult(null);
    }

    private static void put(Map<String, Object> doc, String field, Object value) {
        if (value instanceof FieldValue) {
            Object old = doc.get(field);
            long n = ((FieldValue) value).increment;
            value = old instanceof Double ? (Object) ((Double) old + n) : old instanceof Number ? ((Number) old).longValue() + n : n;
        }
        doc.put(field, FirebaseFirestore.value(value));
    }

    public Task<Void> delete() {
        synchronized (FirebaseFirestore.store) {
            FirebaseFirestore.docs(collection).remove(id);
        }
        return Tasks.forResult(null);
    }
}
