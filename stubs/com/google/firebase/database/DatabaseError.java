package com.google.firebase.database;

/** Stand-in for the cloud database's error; the in-memory stand-in never raises one. */
public class DatabaseError {
}
