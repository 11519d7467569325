package app.model;

/**
 * Kinds of navigation. A group's row id equals its code, so ids and codes can be passed alike.
 */
public enum NavigationType {
    INBOX(1), DOWNLOAD(2), PLAYLIST(3), PODCAST(10), RADIO(11), NEWS(12);

    public final int code;

    NavigationType(int code) {
        this.code = code;
    }

    public static boolean isGroupInbox(int code) {
        return code == INBOX.code;
    }

    public static boolean isGroupDownload(int code) {
        return code == DOWNLOAD.code;
    }

    public static boolean isPlaylist(int code) {
        return code == PLAYLIST.code;
    }

    public static boolean isPodcast(int code) {
        return code == PODCAST.code;
    }
}
