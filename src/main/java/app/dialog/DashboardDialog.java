/*
 * Builds the item menu and the actions behind it. show lists options as string resource ids, so
 * the same list labels the dialog and, by tap position, decides which action runs; download,
 * pause, resume and cancel go to the download controller, while web page and video open other
 * activities.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import api.controller.DownloadController;
import api.utils.FunctionsUtils;

import app.dao.NavigationDAO;
import app.model.DashboardModel;
import app.model.NavigationModel;
import app.webview.WebViewActivity;

import dev.leus.inboxgames.R;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user can do with an item.
 */
public class DashboardDialog {

    /**
     * The item's menu: download it, or pause or resume and cancel a download still tracked; open its
     * web page, and for a YouTube item its video.
     */
    public static void show(final Activity activity, final DashboardModel model) {
        // Clears ended downloads before the lookup below decides between offering download and
        // offering pause or resume with cancel.
        DownloadController.getInstance().clearEnded(activity);
        DashboardModel tracked = (DashboardModel) DownloadController.getInstance().getDashboardModelDownloading(model);
        final List<Integer> options = new ArrayList<>();
        if (tracked == null) {
            options.add(R.string.download);
        } else {
            // A tracked download whose error text is "pause" is paused, so it offers resume; any
            // other text offers pause.
            options.add("pause".equals(tracked.getError()) ? R.string.resume : R.string.pause);
            options.add(R.string.cancel);
        }
        options.add(R.string.web_page);
        if (FunctionsUtils.isYoutube(model.getMediaStream())) {
            options.add(R.string.video);
        }
        // Labels are built in the order of options, so a tapped index maps straight back to its
        // resource id.
        String[] items = new String[options.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = activity.getString(options.get(i));
        }
        new AlertDialog.Builder(activity).setTitle(model.getTitle())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int option = options.get(which);
                        if (option == R.string.download) {
                            download(model, activity);
                        } else if (option == R.string.pause) {
                            DownloadController.getInstance().pause(model);
                        } else if (option == R.string.resume) {
                            DownloadController.getInstance().restart(model, activity);
                        } else if (option == R.string.cancel) {
                            DownloadController.getInstance().unregister(activity, model);
                        } else if (option == R.string.web_page) {
                            showWeb(activity, model);
                        } else {
                            // Video is the only option left here, and it is offered only for
                            // YouTube streams.
                            showVideo(activity, model.getMediaStream());
                        }
                    }
                }).show();
    }

    public static void showWeb(Activity activity, DashboardModel model) {
        // The feed url is added when the item's navigation is found, else null.
        NavigationModel navigation = NavigationDAO.getInstance(activity).select(model.getIdNavigation());
        activity.startActivity(new Intent(activity, WebViewActivity.class).putExtra("title", model.getTitle())
                .putExtra("url", model.getUrl()).putExtra("feed", navigation == null ? null : navigation.getUrl()));
    }

    public static void showVideo(Context context, String url) {
        // NEW_TASK lets this start from any context, not only an activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void download(DashboardModel dashboardModel, Context context) {
        DownloadController.getInstance().register(dashboardModel, context);
    }

    public static void shareWeb(String text, Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // The chooser asks the user which app receives the text each time.
        activity.startActivity(Intent.createChooser(send, null));
    }
}
