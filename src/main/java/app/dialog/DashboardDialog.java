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

/**
 * What a user can do with an item.
 */
public class DashboardDialog {

    /**
     * The item's menu: download it, open its web page, and for a YouTube item its video.
     */
    public static void show(final Activity activity, final DashboardModel model) {
        final boolean video = FunctionsUtils.isYoutube(model.getMediaStream());
        String[] options = {activity.getString(R.string.download), activity.getString(R.string.web_page), activity.getString(R.string.video)};
        new AlertDialog.Builder(activity).setTitle(model.getTitle())
                .setItems(video ? options : new String[]{options[0], options[1]}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            download(model, activity);
                        } else if (which == 1) {
                            showWeb(activity, model);
                        } else {
                            showVideo(activity, model.getMediaStream());
                        }
                    }
                }).show();
    }

    public static void showWeb(Activity activity, DashboardModel model) {
        NavigationModel navigation = NavigationDAO.getInstance(activity).select(model.getIdNavigation());
        activity.startActivity(new Intent(activity, WebViewActivity.class).putExtra("title", model.getTitle())
                .putExtra("url", model.getUrl()).putExtra("feed", navigation == null ? null : navigation.getUrl()));
    }

    public static void showVideo(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void download(DashboardModel dashboardModel, Context context) {
        DownloadController.getInstance().register(dashboardModel, context);
    }

    public static void shareWeb(String text, Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
