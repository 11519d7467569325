package api.model;

/**
 * A row of one of the app's tables; its id is the row id.
 */
public class GenericModel {

    protected int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
