/*
 * Starts the web view screen from an intent carrying title, url and feed extras, with the page and
 * feed served by a local Served server. It checks the screen's title, the loaded URL, one reload
 * on pull-to-refresh and the feed URL offered through a share chooser. A second test starts the
 * screen with no extras and expects it to stay open.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;

import dev.leus.inboxgames.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Served;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsThePageRefreshesItAndSharesItsLinks() throws Exception {
        // Try-with-resources stops the server even when an assertion fails.
        try (Served served = new Served()) {
            String page = served.put("/page", "<html><body>Episode notes</body></html>".getBytes());
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                    .putExtra("title", "Episode B").putExtra("url", page).putExtra("feed", served.url("/feed.xml"));
            WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

            assertEquals("Episode B", activity.getTitle().toString());
            WebView webView = activity.findViewById(R.id.webView);
            assertEquals(page, shadowOf(webView).getLastLoadedUrl());

            SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container_webview);
            // The test reads the refresh listener from the layout's private field by reflection
            // and calls it directly, instead of simulating a swipe gesture.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            // The shadow counts reload calls. Exactly one is expected, and the refresh spinner
            // must already be off.
            assertEquals(1, shadowOf(webView).getReloadInvocations());
            assertFalse(swipe.isRefreshing());

            shadowOf(activity).clickMenuItem(R.id.action_feed);
            // The feed action is expected to start a chooser whose EXTRA_INTENT holds the send
            // intent carrying the feed URL.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(served.url("/feed.xml"), send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void withoutExtrasItStaysOpen() {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        assertFalse(activity.isFinishing());
    }
}
