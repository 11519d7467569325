package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the cloud database, which can't be had here: it keeps what is set in memory, by
 * path, and answers listeners from it.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    final Map<String, Object> values = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
