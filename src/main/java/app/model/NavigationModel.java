package app.model;

import api.model.GenericModel;

import java.util.Date;

/**
 * A feed (podcast, radio or news) or a group of items.
 */
public class NavigationModel extends GenericModel {

    private String title;
    private String url;
    private int code;
    private boolean favorite;
    private boolean premium;
    private Date dateUpdate;
    private String web;
    private int countTotal;
    private int newsTotal;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isRadio() {
        return code == NavigationType.RADIO.code;
    }

    public boolean isNews() {
        return code == NavigationType.NEWS.code;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public Date getDateUpdate() {
        return dateUpdate;
    }

    public void setDateUpdate(Date dateUpdate) {
        this.dateUpdate = dateUpdate;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public int getCountTotal() {
        return countTotal;
    }

    public void setCountTotal(int countTotal) {
        this.countTotal = countTotal;
    }

    public int getNewsTotal() {
        return newsTotal;
    }

    public void setNewsTotal(int newsTotal) {
        this.newsTotal = newsTotal;
    }
}
