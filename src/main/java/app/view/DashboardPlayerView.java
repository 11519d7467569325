package app.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.controller.PlayerController;
import api.handler.PlayerHandler;
import api.player.MediaPlayerThread;

import app.dao.DashboardDAO;
import app.dao.PropertiesDAO;
import app.model.DashboardModel;
import app.model.PropertiesModel;

import dev.leus.inboxgames.R;

/**
 * The player bar of the main screen: play/pause, back, next, the continue type, the buffering
 * indicator and the selected item's title.
 */
public class DashboardPlayerView extends PlayerController {

    /**
     * What plays when an item ends: the one above, the one below, or the same again.
     */
    public enum ContinueType {
        UP_ACTIVE, DOWN_ACTIVE, LOOP;

        public static ContinueType get(int value) {
            return value >= 0 && value < values().length ? values()[value] : DOWN_ACTIVE;
        }
    }

    private final Activity activity;
    private final DashboardController dashboardController;
    private final Button play;
    private final Button continueType;
    private final ProgressBar buffer;
    private final TextView title;

    public DashboardPlayerView(Activity activity, DashboardController dashboardController) {
        this.activity = activity;
        this.dashboardController = dashboardController;
        play = activity.findViewById(R.id.player_play);
        continueType = activity.findViewById(R.id.player_continue);
        buffer = activity.findViewById(R.id.player_buffer);
        title = activity.findViewById(R.id.player_title);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrPause();
            }
        });
        activity.findViewById(R.id.player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayerNext();
            }
        });
        activity.findViewById(R.id.player_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayerBack();
            }
        });
        continueType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PropertiesModel model = PropertiesDAO.getInstance(v.getContext()).selectContinueType();
                model.setValue(String.valueOf((model.getInt() + 1) % ContinueType.values().length));
                PropertiesDAO.getInstance(v.getContext()).update(model);
                showContinueType();
            }
        });
        showContinueType();
        init(activity, dashboardController);
    }

    public void playOrPause() {
        if (!isStart()) {
            mediaPlayerStart();
        } else if (getPlayerHandler().isPlay()) {
            mediaPlayerPause();
        } else {
            mediaPlayerResume();
        }
    }

    @Override
    public void mediaPlayerPause() {
        savePosition();
        super.mediaPlayerPause();
    }

    @Override
    public void mediaPlayerStop() {
        savePosition();
        super.mediaPlayerStop();
    }

    /**
     * Keeps where a podcast was, so that the next start resumes there. The list's copy of the item
     * gets it too, since a start saves that copy first.
     */
    private void savePosition() {
        PlayerHandler handler = getPlayerHandler();
        DashboardModel model = handler == null ? null : handler.getItemSelected();
        if (model != null && model.isPodcast() && handler.isPlayOrPause()) {
            model.setPosition(handler.getTimeCurrent());
            dashboardController.getDashboardModel(model.getId()).setPosition(model.getPosition());
            DashboardDAO.getInstance(activity).update(model);
        }
    }

    private void showContinueType() {
        continueType.setText(activity.getResources().getStringArray(R.array.continue_types)[ContinueType.get(PropertiesDAO.getInstance(activity).selectContinueType().getInt()).ordinal()]);
    }

    @Override
    protected void showBuffering(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buffer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    protected void showPlayOrPause(final MediaPlayerThread.MediaPlayerType mediaPlayerStatus) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                play.setText(mediaPlayerStatus == MediaPlayerThread.MediaPlayerType.PLAY ? R.string.pause : R.string.play);
                title.setText(dashboardController.getDashboardModelSelectedTitle());
            }
        });
    }
}
