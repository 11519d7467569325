package com.google.firebase.database;

/** Stand-in for a path of the cloud database, kept in FirebaseDatabase's memory. */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    public void setValue(Object value) {
        database.values.put(path, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        // Calls back at once on the calling thread, whereas the real service calls back later.
        listener.onDataChange(new DataSnapshot(database.values.get(path)));
    }
}
