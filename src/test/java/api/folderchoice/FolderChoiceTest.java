/*
 * Walks the folder picker through its two screens. setUp creates Music/Podcasts under the app's
 * external files folder and clicks the first activity's button. It checks that the text names that
 * folder as existing, then builds the list activity from the intent the button launched. Tests
 * click list rows by the end of their subtitle and read the shown path to check navigation, saving
 * and folder creation.
 */
package api.folderchoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import api.utils.FoldersUtils;

import app.dao.PropertiesDAO;

import dev.leus.inboxgames.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FolderChoiceTest {

    private File root;
    private FolderChoiceListActivity list;

    @Before
    public void setUp() {
        root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        new File(root, "Music/Podcasts").mkdirs();
        FoldersUtils.load(RuntimeEnvironment.getApplication());

        FolderChoiceActivity choice = Robolectric.setupActivity(FolderChoiceActivity.class);
        choice.findViewById(R.id.button).performClick();
        assertTrue(((TextView) choice.findViewById(R.id.textView)).getText().toString().contains(root.getAbsolutePath() + " > Exist: true"));
        // The button started the list screen, and its intent is reused to build that activity with
        // the same extras.
        Intent next = shadowOf(choice).getNextStartedActivity();
        list = Robolectric.buildActivity(FolderChoiceListActivity.class, next).setup().get();
    }

    /**
     * Clicks the first row whose subtitle ends with title, so either a full path or a last folder
     * name matches; fails if no row does.
     */
    private void open(String title) {
        for (int i = 0; i < list.listView.getCount(); i++) {
            if (((FolderChoiceModel) list.listView.getItemAtPosition(i)).getSubtitle().endsWith(title)) {
                shadowOf(list.listView).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    private String shown() {
        return list.textViewPath.getText().toString();
    }

    @Test
    public void theSavedFolderIsWhereTheNextDownloadGoes() {
        // The list starts at the roots, so the walk first opens the external files folder.
        open(root.getAbsolutePath());
        open("Music");
        open("Podcasts");
        String podcasts = new File(root, "Music/Podcasts").getAbsolutePath();
        assertEquals(podcasts, shown());
        list.buttonSave.performClick();

        assertEquals(podcasts, PropertiesDAO.getInstance(list).select("folder").getValue());
        // After saving, getPathMedia places a media file directly inside the chosen folder.
        assertEquals(podcasts, new File(FoldersUtils.getPathMedia("http://127.0.0.1/a.mp3")).getParent());
        assertTrue(list.isFinishing());
    }

    @Test
    public void backStopsAtTheRootsAndANewFolderTakesAFreeName() {
        open(root.getAbsolutePath());
        open("Music");
        // One back returns to the root; a second back leaves the roots view, where the shown path
        // is empty and the root is again the first row.
        list.buttonBackFolder.performClick();
        assertEquals(root.getAbsolutePath(), shown());
        list.buttonBackFolder.performClick();
        assertEquals("", shown());
        assertEquals(root.getAbsolutePath(), ((FolderChoiceModel) list.listView.getItemAtPosition(0)).getSubtitle());

        open(root.getAbsolutePath());
        // The second click finds "New folder" taken and numbers the next one 2.
        list.buttonCreateFolder.performClick();
        list.buttonCreateFolder.performClick();
        assertTrue(new File(root, "New folder").isDirectory());
        assertTrue(new File(root, "New folder 2").isDirectory());
        // Home returns to the empty roots view from any depth.
        list.buttonHome.performClick();
        assertEquals("", shown());
    }
}
