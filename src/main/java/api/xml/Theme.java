/*
 * Holds one colour string given at construction and returns it unchanged; nothing here checks its
 * format.
 */
package api.xml;

/**
 * The app's colours, as "#RRGGBB".
 */
public class Theme {

    private final String colorsecondary;

    public Theme(String colorsecondary) {
        this.colorsecondary = colorsecondary;
    }

    public String getColorsecondary() {
        return colorsecondary;
    }
}
