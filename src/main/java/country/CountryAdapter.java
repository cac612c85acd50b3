/*
 * Backs a list view of countries, one row per CountrySortModel, showing countryName above
 * countryNumber in the platform's two-line layout. setData swaps in a new list and refreshes the
 * view. getPositionForSection lets a letter index jump to the first row of a section.
 */
package country;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.liubing17.le_authen.countrylist.CountrySortModel;

import java.util.List;

/**
 * The country list, one row a country: its name and dialling code.
 */
public class CountryAdapter extends BaseAdapter {
    private final Context context;
    private List<CountrySortModel> countries;

    public CountryAdapter(Context context, List<CountrySortModel> countries) {
        this.context = context;
        this.countries = countries;
    }

    public void setData(List<CountrySortModel> countries) {
        this.countries = countries;
        notifyDataSetChanged();
    }

    /**
     * The first row of the given section letter, or -1.
     */
    public int getPositionForSection(int section) {
        // The list is scanned from the top. A null sortLetters counts as "#", and its first
        // character is compared with section as a character code, so section 'C' (67) matches "C".
        for (int i = 0; i < countries.size(); i++) {
            String letter = countries.get(i).sortLetters == null ? "#" : countries.get(i).sortLetters;
            if (letter.charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, and only the two texts are set again.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        CountrySortModel country = countries.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(country.countryName);
        ((TextView) view.findViewById(android.R.id.text2)).setText(country.countryNumber);
        return view;
    }
}
