package com.lenovo.liubing17.le_authen.countrylist;

/**
 * A country of the list with the letter of the section it is shown under.
 */
public class CountrySortModel extends CountryModel {
    public String sortLetters;

    public CountrySortModel(String name, String number, String sortKey) {
        super(name, number, sortKey);
    }
}
