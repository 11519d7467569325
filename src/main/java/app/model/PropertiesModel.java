package app.model;

import api.model.GenericModel;

/**
 * One named setting of the properties table, kept as text.
 */
public class PropertiesModel extends GenericModel {

    private String name;
    private String value;

    public PropertiesModel(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValue(boolean value) {
        this.value = String.valueOf(value);
    }

    public boolean isValue() {
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    public int getInt() {
        Integer integer = getInteger();
        return integer == null ? 0 : integer;
    }

    /**
     * Null when the value is unset or not a number.
     */
    public Integer getInteger() {
        try {
            return Integer.valueOf(value.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
