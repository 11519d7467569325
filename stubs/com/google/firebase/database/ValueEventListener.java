package com.google.firebase.database;

/** Stand-in for the cloud database's listener (the service can't be had here). */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
