package api.dao;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The premium record in the cloud database, keyed by the user's email. A user without an account,
 * so without an email, has none.
 */
public class CloudDAO {

    private static CloudDAO instance;

    public static CloudDAO getInstance(Context context) {
        if (instance == null) {
            instance = new CloudDAO();
        }
        return instance;
    }

    private DatabaseReference premium(String email) {
        // The cloud database does not allow '.' in a key.
        return FirebaseDatabase.getInstance().getReference("premium").child(email.replace('.', ','));
    }

    public void setPremium(String email, boolean premium) {
        if (!email.isEmpty()) {
            premium(email).setValue(premium);
        }
    }

    public void isPremium(String email, ValueEventListener listener) {
        if (!email.isEmpty()) {
            premium(email).addListenerForSingleValueEvent(listener);
        }
    }
}
