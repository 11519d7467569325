package app.resource;

import android.content.Context;

import api.model.GenericModel;
import api.xml.Theme;

import app.model.NavigationModel;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The defaults read from assets/feeds.xml.
 */
public class ApplicationLoaderFileFeeds extends ApplicationLoaderFeeds {

    private static ApplicationLoaderFileFeeds instance;

    private ApplicationLoaderFileFeeds(Context context) {
        try (InputStream in = context.getAssets().open("feeds.xml")) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            theme = new Theme(((Element) root.getElementsByTagName("theme").item(0)).getAttribute("colorsecondary"));
            listNavigationAll = new ArrayList<>();
            NodeList nodes = root.getElementsByTagName("navigation");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                NavigationModel model = new NavigationModel();
                model.setId(Integer.parseInt(e.getAttribute("id")));
                model.setCode(Integer.parseInt(e.getAttribute("code")));
                model.setTitle(e.getAttribute("title"));
                model.setUrl(e.hasAttribute("url") ? e.getAttribute("url") : null);
                model.setPremium(Boolean.parseBoolean(e.getAttribute("premium")));
                listNavigationAll.add(model);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read feeds.xml", e);
        }
    }

    public static ApplicationLoaderFeeds getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationLoaderFileFeeds(context);
        }
        return instance;
    }
}
