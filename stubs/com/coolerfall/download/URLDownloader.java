package com.coolerfall.download;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the download library's URL downloader, which is not served here: it opens the URI
 * from a byte offset with a Range request.
 */
public class URLDownloader {

    public static URLDownloader create() {
        return new URLDownloader();
    }

    public InputStream start(Uri uri, long beginPosition) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("Range", "bytes=" + beginPosition + "-");
        return connection.getInputStream();
    }
}
