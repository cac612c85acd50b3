/*
 * Sorts CountrySortModel entries for a grouped list. A null sortLetters is treated as "#", so
 * entries without a letter and entries with "#" both go after every lettered entry. Letters
 * compare case-sensitively.
 */
package country;

import com.lenovo.liubing17.le_authen.countrylist.CountrySortModel;

import java.util.Comparator;

/**
 * Orders by section letter, countries without one ("#") last, then by spelling.
 */
public class CountryComparator implements Comparator<CountrySortModel> {
    @Override
    public int compare(CountrySortModel a, CountrySortModel b) {
        String letterA = a.sortLetters == null ? "#" : a.sortLetters;
        String letterB = b.sortLetters == null ? "#" : b.sortLetters;
        if (!letterA.equals(letterB)) {
            if (letterA.equals("#")) {
                return 1;
            }
            if (letterB.equals("#")) {
                return -1;
            }
            return letterA.compareTo(letterB);
        }
        // Same letter, so the order falls to countrySortKey; String.valueOf turns a null key into
        // the text "null" instead of throwing.
        return String.valueOf(a.countrySortKey).compareTo(String.valueOf(b.countrySortKey));
    }
}
