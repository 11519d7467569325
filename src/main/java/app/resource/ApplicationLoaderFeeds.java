package app.resource;

import api.model.GenericModel;
import api.xml.Theme;

import java.util.List;

/**
 * The app's defaults: its theme and the navigations saved on the first start.
 */
public class ApplicationLoaderFeeds {

    protected Theme theme;
    protected List<GenericModel> listNavigationAll;

    public Theme getTheme() {
        return theme;
    }

    public List<GenericModel> getListNavigationAll() {
        return listNavigationAll;
    }
}
