/*
 * Walks the app from the launcher to the web page in one test, capturing each screen on the way.
 * The main looper is driven by hand: idleFor runs delayed work, and waitFor alternates real sleeps
 * with looper steps so that results posted from other threads get run. pick clicks a navigation
 * entry, then waits for the dashboard list to reach a row count. show lays out the decor view at a
 * fixed 1080 by 1920, prints the texts collect gathers and draws that view into the PNG.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import app.dao.DashboardDAO;
import app.dao.NavigationDAO;
import app.model.DashboardModel;
import app.model.NavigationModel;
import app.webview.WebViewActivity;

import leus.dev.app.activity.LoginActivity;
import leus.dev.app.activity.PodstoreActivity;
import leus.dev.app.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import support.Served;
import support.Services;

/**
 * The app's start, run under Robolectric (README): the launcher screen, its delay, the main screen;
 * then the podcast navigation, pointed at a feed served from this machine, its episodes, one
 * played, downloaded and listed in the downloads, and its web page. Each screen's visible texts
 * are printed and a PNG of it is saved in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity login = Robolectric.setupActivity(LoginActivity.class);
        show("1-login", login);
        // Moving the main looper's clock 6.5 s ahead runs the launcher's delayed work; the intent
        // it then started is the one the main screen is built from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        Intent next = shadowOf(login).getNextStartedActivity();
        Services.registerPlayerService();
        PodstoreActivity main = Robolectric.buildActivity(PodstoreActivity.class, next).setup().get();
        // Runs what the setup posted to the main thread, so the first capture shows the settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        show("2-main", main);

        try (Served served = new Served()) {
            // The podcast navigation's feed is pointed at this machine.
            served.put("/b.mp3", new byte[64 * 1024]);
            // Robolectric's media player is given this source's details, a 60000 ms length and a
            // preparation delay of 0, so playing the served file is prepared at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(served.url("/b.mp3")), new ShadowMediaPlayer.MediaInfo(60000, 0));
            // The navigation stored under 100 is pointed at the served feed before any navigation
            // is picked, so opening it later reads the two items from this machine.
            NavigationModel podcast = NavigationDAO.getInstance(main).select(100);
            podcast.setUrl(served.feed("/podcast.xml", "Episode B", "Tue, 02 Jun 2026 10:00:00 GMT", "/b.mp3",
                    "Episode A", "Mon, 01 Jun 2026 10:00:00 GMT", "/a.mp3"));
            NavigationDAO.getInstance(main).update(podcast);
            RecyclerView items = main.findViewById(R.id.dashboardList);

            pick(main, 3, () -> items.getChildCount() == 2);
            show("3-podcast", main);
            // Clicking the first row starts playback, which the next line waits for through the
            // player handler.
            items.getChildAt(0).performClick();
            waitFor(() -> main.gePlayerControllerService().getPlayerHandler().isPlay());
            show("4-playing", main);
            items.getChildAt(0).findViewById(R.id.adapter_dashboard_menu).performClick();
            // The row's menu opens as an AlertDialog; entry 0 is the one after which Episode B's
            // media is awaited as local.
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
            // The list under navigation 1 should hold one row both before and after the download
            // ends; picking it again once the media is local makes the capture show the finished
            // state.
            pick(main, 1, () -> items.getChildCount() == 1);
            waitFor(() -> ((DashboardModel) DashboardDAO.getInstance(main).selectAllbyTitle("Episode B").get(0)).isMediaLocal());
            pick(main, 1, () -> items.getChildCount() == 1);
            show("5-downloads", main);
            items.getChildAt(0).findViewById(R.id.adapter_dashboard_menu).performClick();
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
            // Entry 1 of the same menu makes the main screen start an activity, and its intent is
            // built into the web screen captured last.
            show("6-web", Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
        }
    }

    private static void pick(PodstoreActivity main, int navigation, Callable<Boolean> listed) throws Exception {
        shadowOf((ListView) main.findViewById(R.id.navigationList)).performItemClick(navigation);
        waitFor(listed);
    }

    /**
     * Checks the condition before each round, so one already true returns at once; each round
     * sleeps 20 ms of real time for other threads, then advances the main looper by 20 ms to run
     * what they posted.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        while (!condition.call()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out by hand gives every view a size before its texts are read and
        // it is drawn into a bitmap of the same 1080 by 1920.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ", title: " + activity.getTitle() + ")" + texts);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    /**
     * Walks the tree depth first, appending each visible non-empty TextView text on its own line,
     * buttons included as TextView subclasses; a view that is INVISIBLE or GONE is skipped along
     * with its whole subtree.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
