/*
 * Shows a screen with one button and a text view, asking for storage read and write permission
 * when the screen is created. Each click clears the text and then, for each path-lookup method of
 * FolderChoiceController, appends a heading followed by that method's paths. Each path is shown
 * with whether it exists, can be written or read, and its free space. After the lookups it opens
 * FolderChoiceListActivity. The permission request and its result handler share request code 112.
 */
package api.folderchoice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import dev.leus.inboxgames.R;

import java.io.File;

public class FolderChoiceActivity extends AppCompatActivity {

    @BindView(R.id.button)
    Button button;

    @BindView(R.id.textView)
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folderchoice);

        ButterKnife.bind(this);
        // Runs after ButterKnife.bind so the bound views exist; the permission request is answered
        // asynchronously, so a click can happen before the answer arrives.
        checkPermission();

        textView.setText("");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView.setText("");

                textView.append("\ngetStorageDirectories\n");
                show(FolderChoiceController.getStorageDirectories());

                textView.append("\ngetExternalMounts\n");
                show(FolderChoiceController.getExternalMounts().toArray(new String[0]));

                textView.append("\ngetExternalStorageDirectories\n");
                textView.append("\ngetDirs\n");
                show(FolderChoiceController.getDirs(getApplicationContext()));

                textView.append("\ngetAllStorageLocationsPath\n");
                show(FolderChoiceController.getAllStorageLocationsPath());

                textView.append("\ngetExternalSdCardPath\n");
                show(FolderChoiceController.getExternalSdCardPath());

                textView.append("\ngetHardcodedStoragePointProvider\n");
                show(FolderChoiceController.getHardcodedStoragePointProvider(getApplicationContext()));
                startActivity(new Intent(FolderChoiceActivity.this, FolderChoiceListActivity.class));
            }
        });
    }

    private void checkPermission() {
        boolean hasPermissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasPermissionRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermissionWrite || !hasPermissionRead) {
            // Code 112 ties this request to the matching case in onRequestPermissionsResult; both
            // permissions are requested even when only one is missing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 112);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 112: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "warnning_permission", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    private void show(String[] data) {
        StringBuilder sb = new StringBuilder();
        for (String f : data) {
            try {
                File file = new File(f);
                // The prefix is the length of the whole array, not the item's position, so every
                // entry in one list shows the same number; for example, three paths each start
                // with "3 - Folder:".
                f = data.length + " - Folder: " + f
                        + " > Exist: " + file.exists()
                        + " > Write: " + file.canWrite()
                        + " Read: " + file.canRead()
                        + " Free: " + FolderChoiceController.bytesToHuman(file.getFreeSpace());

                Log.d(getLocalClassName(), f);

                sb.append(f);
                sb.append("\n--\n");
            } catch (Exception e) {
                // A null entry makes new File throw NullPointerException; it is logged and shown
                // as "Error: null", and the loop goes on with the next path.
                Log.d(getLocalClassName(), "Error: " + f);
                sb.append("Error: " + f);
                sb.append("\n--\n");
                e.printStackTrace();
            }
        }
        // Appends to the current text, so the headings and earlier lists from the same click are
        // kept.
        textView.setText(textView.getText() + sb.toString());
    }
}
