/*
 * Holds one item's fields for the dashboard table and the screens. The stored fields are those
 * DashboardDAO maps, while titleShort, subtitle and the three download size and speed texts are
 * never stored and last only as long as the object. getMedia, isChecked and the type checks derive
 * their answers from these fields, the type checks by comparing code with a navigation type's
 * code.
 */
package app.model;

import api.model.GenericModel;

import java.util.Date;

import org.jsoup.Jsoup;

/**
 * One item of a navigation: a podcast episode, a radio stream or a news item. The download fields
 * below the persisted ones live in memory only.
 */
public class DashboardModel extends GenericModel {

    /**
     * Only the ordinal is stored, so CURRENT_00 is 0 and CURRENT_100 is 1; new constants must go
     * at the end.
     */
    public enum StatusPosition {CURRENT_00, CURRENT_100}

    private int idNavigation;
    private int code;
    private String title;
    private String titleShort;
    private String subtitle;
    private String mediaStream;
    private int mediaSize;
    private String url;
    private String image;
    private String content;
    private String mediaDuration;
    private Date dateUpdate;
    private Date datePlay;
    /**
     * New items start unheard, so a fresh model counts as news.
     */
    private StatusPosition statusPlay = StatusPosition.CURRENT_00;
    private int position;
    /**
     * Path of the downloaded file; null, empty or whitespace counts as no file.
     */
    private String mediaLocal;
    /**
     * Stored as 1 or 0; the downloads group lists items with this set even before a local file
     * exists.
     */
    private boolean downloadActive;
    private int downloadProgress;
    /**
     * Free text that also carries download state: the dialog reads the value "pause" as a paused
     * download, and the download row shows it as the status.
     */
    private String error;

    /**
     * Display text of the partial size; null hides the sizes on the download row.
     */
    private String downloadSizeParcial;
    private String downloadSizeCompleted;
    private String downloadSpeed;

    public int getIdNavigation() {
        return idNavigation;
    }

    public void setIdNavigation(int idNavigation) {
        this.idNavigation = idNavigation;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleShort() {
        return titleShort;
    }

    public void setTitleShort(String titleShort) {
        this.titleShort = titleShort;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getMediaStream() {
        return mediaStream;
    }

    public void setMediaStream(String mediaStream) {
        this.mediaStream = mediaStream;
    }

    public int getMediaSize() {
        return mediaSize;
    }

    public void setMediaSize(int mediaSize) {
        this.mediaSize = mediaSize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMediaDuration() {
        return mediaDuration;
    }

    public void setMediaDuration(String mediaDuration) {
        this.mediaDuration = mediaDuration;
    }

    public Date getDateUpdate() {
        return dateUpdate;
    }

    public void setDateUpdate(Date dateUpdate) {
        this.dateUpdate = dateUpdate;
    }

    public Date getDatePlay() {
        return datePlay;
    }

    public void setDatePlay(Date datePlay) {
        this.datePlay = datePlay;
    }

    public StatusPosition getStatusPlay() {
        return statusPlay;
    }

    public void setStatusPlay(StatusPosition statusPlay) {
        this.statusPlay = statusPlay;
    }

    /**
     * The stored play position in milliseconds.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getMediaLocal() {
        return mediaLocal;
    }

    public void setMediaLocal(String mediaLocal) {
        this.mediaLocal = mediaLocal;
    }

    public boolean isMediaLocal() {
        // For example "  " is not a local file, so getMedia falls back to the stream.
        return mediaLocal != null && !mediaLocal.trim().isEmpty();
    }

    /**
     * What to play: the downloaded file when there is one, else the stream.
     */
    public String getMedia() {
        return isMediaLocal() ? mediaLocal : mediaStream;
    }

    public boolean isDownloadActive() {
        return downloadActive;
    }

    public void setDownloadActive(boolean downloadActive) {
        this.downloadActive = downloadActive;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getDownloadSizeParcial() {
        return downloadSizeParcial;
    }

    public void setDownloadSizeParcial(String downloadSizeParcial) {
        this.downloadSizeParcial = downloadSizeParcial;
    }

    public String getDownloadSizeCompleted() {
        return downloadSizeCompleted;
    }

    public void setDownloadSizeCompleted(String downloadSizeCompleted) {
        this.downloadSizeCompleted = downloadSizeCompleted;
    }

    public String getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(String downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    /**
     * Type comes only from code; a code matching none of the three types makes all three checks
     * false.
     */
    public boolean isPodcast() {
        return code == NavigationType.PODCAST.code;
    }

    public boolean isRadio() {
        return code == NavigationType.RADIO.code;
    }

    public boolean isMediaNews() {
        return code == NavigationType.NEWS.code;
    }

    /**
     * Heard items are checked; new ones are not.
     */
    public boolean isChecked() {
        // Only CURRENT_100 counts as heard.
        return statusPlay == StatusPosition.CURRENT_100;
    }

    /**
     * The text that speech reads: the title, then the content without its markup.
     */
    public String getContextText() {
        // Null content gives just the title and ". "; HTML content is parsed and only its text
        // kept, e.g. title "Ep 1" with "<p>Hi</p>" reads "Ep 1. Hi".
        return title + ". " + (content == null ? "" : Jsoup.parse(content).text());
    }
}
