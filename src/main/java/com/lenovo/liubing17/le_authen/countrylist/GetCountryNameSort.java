package com.lenovo.liubing17.le_authen.countrylist;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Section letters and search over the country list.
 */
public class GetCountryNameSort {

    /**
     * The upper-case first letter of a sort key, or null when it does not start with a letter.
     */
    public String getSortLetterBySortKey(String sortKey) {
        if (sortKey == null || sortKey.isEmpty()) {
            return null;
        }
        String letter = sortKey.substring(0, 1).toUpperCase(Locale.ROOT);
        return letter.matches("[A-Z]") ? letter : null;
    }

    /**
     * A word starting with "+" or a digit matches the dialling code exactly ("+86" or "86");
     * any other word matches names containing it or spellings starting with it.
     */
    public List<CountrySortModel> search(String word, List<CountrySortModel> countries) {
        List<CountrySortModel> found = new ArrayList<>();
        String key = word.trim().toLowerCase(Locale.ROOT);
        boolean byNumber = key.startsWith("+") || (!key.isEmpty() && Character.isDigit(key.charAt(0)));
        String number = key.startsWith("+") ? key : "+" + key;
        for (CountrySortModel country : countries) {
            boolean match = byNumber
                    ? number.equals(country.simpleCountryNumber)
                    : country.countryName.toLowerCase(Locale.ROOT).contains(key)
                    || (country.countrySortKey != null && country.countrySortKey.toLowerCase(Locale.ROOT).startsWith(key));
            if (match) {
                found.add(country);
            }
        }
        return found;
    }
}
