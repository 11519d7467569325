/*
 * A folder picker. It starts from a list of storage roots and lets the user walk into folders, go
 * back, create a folder and save the folder being shown. The current field drives everything: show
 * sets it and rebuilds the rows, and back, create and save all act on it. A null current means the
 * roots list is showing, where saving and creating are disabled.
 */
package api.folderchoice;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import api.utils.FoldersUtils;

import app.dao.PropertiesDAO;
import app.model.PropertiesModel;

import butterknife.ButterKnife;

import dev.leus.inboxgames.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Browses the storage roots and their folders; save keeps the folder shown as the media folder.
 */
public class FolderChoiceListActivity extends AppCompatActivity {

    ListView listView;
    TextView textViewPath;
    Button buttonSave;
    ImageButton buttonBackFolder;
    ImageButton buttonCreateFolder;
    ImageButton buttonHome;

    /**
     * The existing directories offered at top level. Back stops at these rather than climbing
     * above them.
     */
    private final List<String> roots = new ArrayList<>();
    private final List<FolderChoiceModel> rows = new ArrayList<>();
    /**
     * null while the roots list is shown.
     */
    private File current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folderchoice_list);
        ButterKnife.bind(this);

        // App folders first, then environment and mount paths, then /storage entries. The set
        // drops repeats, so a path found twice is listed once.
        Set<String> paths = new LinkedHashSet<>(Arrays.asList(FolderChoiceController.getDirs(this)));
        paths.addAll(Arrays.asList(FolderChoiceController.getAllStorageLocationsPath()));
        paths.addAll(Arrays.asList(FolderChoiceController.getExternalSdCardPath()));
        for (String path : paths) {
            // Paths that do not exist, or are not directories, never become roots.
            if (new File(path).isDirectory()) {
                roots.add(path);
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FolderChoiceModel model = rows.get(position);
                // Only file rows (FALSE) are ignored. Root rows (null) and folder rows (TRUE)
                // open, and the subtitle holds the full path to open.
                if (!Boolean.FALSE.equals(model.getObject())) {
                    show(new File(model.getSubtitle()));
                }
            }
        });
        buttonBackFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From a root, or from the roots list itself, back returns to the roots list. From
                // any deeper folder it goes to the parent.
                show(current == null || roots.contains(current.getAbsolutePath()) ? null : current.getParentFile());
            }
        });
        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(null);
            }
        });
        buttonCreateFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFolder();
            }
        });
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // The picker always opens on the roots list.
        show(null);
    }

    /**
     * Lists a folder's folders and files, or the storage roots for null.
     */
    void show(File folder) {
        // Set before the rows are built so that back, create and save act on the folder now shown.
        current = folder;
        rows.clear();
        if (folder == null) {
            for (String root : roots) {
                File file = new File(root);
                // The id is the row's position. A root row shows free space and carries null as
                // its kind.
                rows.add(new FolderChoiceModel(rows.size(), file.getName(), root,
                        FolderChoiceController.bytesToHuman(file.getFreeSpace()), "", null));
            }
        } else {
            // listFiles gives null for an unreadable folder, which then shows as empty.
            File[] files = folder.listFiles();
            if (files != null) {
                // File ordering compares the path strings, so folders and files come out mixed in
                // name order.
                Arrays.sort(files);
                for (File file : files) {
                    // Folder rows leave the size text empty; file rows show their length.
                    rows.add(new FolderChoiceModel(rows.size(), file.getName(), file.getAbsolutePath(),
                            file.isDirectory() ? "" : FolderChoiceController.bytesToHuman(file.length()), "", file.isDirectory()));
                }
            }
        }
        textViewPath.setText(folder == null ? "" : folder.getAbsolutePath());
        buttonSave.setEnabled(folder != null);
        buttonCreateFolder.setEnabled(folder != null);
        listView.setAdapter(new FolderChoiceAdapter(this, rows));
    }

    /**
     * Makes "New folder" in the folder shown, numbered when that name is taken.
     */
    void createFolder() {
        if (current == null) {
            return;
        }
        File folder = new File(current, "New folder");
        // If "New folder" and "New folder 2" exist, the loop settles on "New folder 3".
        for (int i = 2; folder.exists(); i++) {
            folder = new File(current, "New folder " + i);
        }
        folder.mkdir();
        // Redraws the same folder so the new entry appears.
        show(current);
    }

    void save() {
        if (current == null) {
            return;
        }
        // Rewrites the stored "folder" property row with the path shown, then reloads folders
        // before closing.
        PropertiesModel model = PropertiesDAO.getInstance(this).select("folder");
        model.setValue(current.getAbsolutePath());
        PropertiesDAO.getInstance(this).update(model);
        FoldersUtils.load(this);
        finish();
    }
}
