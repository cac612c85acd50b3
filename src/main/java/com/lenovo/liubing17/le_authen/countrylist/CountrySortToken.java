/*
 * Groups three string fields, each starting as an empty string rather than null.
 */
package com.lenovo.liubing17.le_authen.countrylist;

public class CountrySortToken {

    public String simpleSpell = "";
    public String wholeSpell = "";
    public String chName = "";
}
