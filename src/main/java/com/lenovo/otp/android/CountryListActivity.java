package com.lenovo.otp.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lenovo.liubing17.le_authen.countrylist.CharacterParserUtil;
import com.lenovo.liubing17.le_authen.countrylist.CountrySortModel;
import com.lenovo.liubing17.le_authen.countrylist.GetCountryNameSort;
import com.lenovo.otp.R;
import com.lenovo.otp.android.countrylist.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import country.CountryAdapter;
import country.CountryComparator;

/**
 * Class to run the country select window
 */
public class CountryListActivity extends AppCompatActivity {

	private EditText searchEdit;//the search box
	private ImageView clearButton;//the clear button
	private ListView listView;
	private SideBar sideBar;
	private TextView dialogText;

	private CountryAdapter adapter;

	private List<CountrySortModel> countries;
	private CountryComparator comparator;
	private GetCountryNameSort countrySearcher;// matching and section letter lookup
	private CharacterParserUtil pinyinConverter; // converts the country name for sorting and matching

	/**
	 * Each entry of R.array.date is "name*code", for example "X*12" gives name "X" and code "12".
	 * An entry without '*' has no index 1 and throws. The list is sorted only after every entry is
	 * added.
	 */
	private void loadCountries() {
		String[] stringArray = getResources().getStringArray(R.array.date);
		for (String s : stringArray) {
			// The backslashes are needed because split takes a regex and '*' is a quantifier
			// there.
			String[] tmpCountryItem = s.split("\\*");
			String tmpCountryName = tmpCountryItem[0];
			String tmpCountryCode = tmpCountryItem[1];

			String tmpCountryPY = pinyinConverter.getSelling(tmpCountryName);//get the converted form of the country name
			CountrySortModel tmpCountry = new CountrySortModel(tmpCountryName, tmpCountryCode, tmpCountryPY);

			//first match the converted name, then the country name
			String tmpLetter = countrySearcher.getSortLetterBySortKey(tmpCountryPY);

			// The raw name is the fallback when the converted form yields no letter. If neither
			// yields one, sectionLetter stays null.
			if (tmpLetter == null) {
				tmpLetter = countrySearcher.getSortLetterBySortKey(tmpCountryName);
			}
			tmpCountry.sortLetters = tmpLetter;

			countries.add(tmpCountry);
		}

		//sort the countries
		Collections.sort(countries, comparator);

		adapter.setData(countries);
	}

	private void initViews() {

		searchEdit = (EditText) findViewById(R.id.country_et_search);
		listView = (ListView) findViewById(R.id.country_lv_list);
		clearButton = (ImageView) findViewById(R.id.country_iv_cleartext);
		dialogText = (TextView) findViewById(R.id.country_dialog);

		sideBar = (SideBar) findViewById(R.id.country_sidebar);
		sideBar.setTextView(dialogText);
		this.countries = new ArrayList<>();
		this.comparator = new CountryComparator();
		this.countrySearcher = new GetCountryNameSort();
		this.pinyinConverter = new CharacterParserUtil();

		//sort the countries
		Collections.sort(countries, comparator);

		adapter = new CountryAdapter(this, countries);
		listView.setAdapter(adapter);
	}

	private void bindListeners() {
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEdit.setText("");

				//sort the countries
				Collections.sort(countries, comparator);
				adapter.setData(countries);
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String searchWord = searchEdit.getText().toString();
				// The clear button is shown only while the box has text.
				if (searchWord.equals("")) {
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}

				// if the inputted string is not empty, find the matched items
				List<CountrySortModel> tmpList;
				if (searchWord.length() > 0) {
					tmpList = countrySearcher.search(searchWord, countries);
				} else {
					// An empty search shows the full list itself, not a copy.
					tmpList = countries;
				}
				adapter.setData(tmpList);
				// Jump to the top after each change so the old scroll position is not carried into
				// a shorter list.
				listView.setSelection(0);
			}
		});

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置  
				int position = adapter.getPositionForSection(s.charAt(0));
				// -1 means no entry starts with that letter, so the list stays where it is.
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				String countryName;
				String countryCode;
				String searchWord = searchEdit.getText().toString();
				// The position indexes whatever list the adapter shows, so the same search is
				// re-run to map it back. This relies on search giving the same order for the same
				// word.
				if (searchWord.length() > 0) {
					//search the countries
					List<CountrySortModel> tmpList = countrySearcher.search(searchWord, countries);
					countryName = tmpList.get(position).countryName;
					countryCode = tmpList.get(position).countryNumber;
				} else {
					//all the countries
					countryName = countries.get(position).countryName;
					countryCode = countries.get(position).countryNumber;
				}
				//put the selected country data into the intent I
				Intent I = new Intent();
				I.setClass(CountryListActivity.this, MainActivity.class);
				I.putExtra("countryName", countryName);
				I.putExtra("countryNumber", countryCode);
				//return the selected country data to the main activity
				setResult(Activity.RESULT_OK, I);
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the launch flag is false this returns before setContentView, so no views, listeners or
		// data are set up.
		if (false == com.lenovo.liubing17.le_authen.MainActivity.strFlag) {
			return;
		}

		setContentView(R.layout.activity_country_list);

		// initViews must run first: it creates the helpers and the adapter that bindListeners and
		// loadCountries use.
		this.initViews();
		this.bindListeners();

		//load all the countries
		loadCountries();
	}
}
