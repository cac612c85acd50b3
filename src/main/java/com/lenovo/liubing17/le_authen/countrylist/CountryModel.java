/*
 * Holds one country entry: a display name, a dialing code, a sort key, an optional picture, and a
 * copy of the dialing code with its separators removed.
 */
package com.lenovo.liubing17.le_authen.countrylist;

import android.graphics.drawable.Drawable;

public class CountryModel {
  public Drawable contactPhoto = null;
  public String countryName = null;
  public String countryNumber = null;
  public String simpleCountryNumber = null;
  public String countrySortKey = null;

  public CountryModel(String name, String number, String sortKey) {
    this.countryName = name;
    this.countryNumber = number;
    this.countrySortKey = sortKey;
    // With a null number, simpleCountryNumber stays null; otherwise "+44 20-7" becomes "+44207".
    if (this.countryNumber != null) {
      // Strip dashes and whitespace from the dialing code
      this.simpleCountryNumber = this.countryNumber.replaceAll("\\-|\\s", "");
    }
  }
}
