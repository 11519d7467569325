package app.discovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The countries a user can pick, by ISO code, named in the device's language.
 */
public class ItunesUtils {

    public static class Country {
        private final String code;
        private final String name;

        public Country(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Every country, sorted by name.
     */
    public static List<Country> getListCountry(String code) {
        List<Country> list = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            list.add(new Country(iso.toLowerCase(), new Locale("", iso).getDisplayCountry()));
        }
        Collections.sort(list, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return list;
    }

    /**
     * The position of the code in getListCountry, 0 when it is not there.
     */
    public static int getCountryId(String code) {
        List<Country> list = getListCountry(code);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCode().equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }
}
