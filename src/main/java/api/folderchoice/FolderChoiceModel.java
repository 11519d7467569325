package api.folderchoice;

import api.model.GenericModel;

/**
 * A row of the folder list. The object tells its kind: TRUE a folder, FALSE a file, null a storage
 * root.
 */
public class FolderChoiceModel extends GenericModel {

    private final String title;
    private final String subtitle;
    private final String dataString;
    private final String data;
    private final Boolean object;

    public FolderChoiceModel(int id, String title, String subtitle, String dataString, String data, Boolean object) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.dataString = dataString;
        this.data = data;
        this.object = object;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The full path.
     */
    public String getSubtitle() {
        return subtitle;
    }

    public String getDataString() {
        return dataString;
    }

    public String getData() {
        return data;
    }

    public Boolean getObject() {
        return object;
    }
}
