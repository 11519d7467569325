package api.controller;

import java.util.HashMap;

/**
 * Holds the imported downloads: a stream URL mapped to the local file it was imported to.
 */
public class FeedController {

    private static FeedController instance;
    private final HashMap<String, String> cacheDownload = new HashMap<>();

    public static FeedController getInstance() {
        if (instance == null) {
            instance = new FeedController();
        }
        return instance;
    }

    public HashMap<String, String> getCacheDownload() {
        return cacheDownload;
    }
}
