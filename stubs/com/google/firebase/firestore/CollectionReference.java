// Stands in for firebase-firestore's CollectionReference: one collection of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Random;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    CollectionReference(String collection) {
        super(collection, null, null, null);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(collection, documentPath);
    }

    /**
     * The write goes to memory and an already completed task comes back, whereas the real add
     * completes once the write is committed.
     */
    public Task<DocumentReference> add(Object data) {
        String id;
        synchronized (FirebaseFirestore.store) {
            do {
                StringBuilder b = new StringBuilder();
                while (b.length() < 20) {
                    b.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
                }
                id = b.toString();
            } while (FirebaseFirestore.docs(collection).containsKey(id));
        }
        DocumentReference ref = document(id);
        ref.set(data);
        return Tasks.forResult(ref);
    }
}
