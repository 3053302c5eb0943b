/*
 * Lists each "name|code" entry as "name (+code)". A tap stores that country in GlobalVariable for
 * VerifyPhoneScreen to read. Both a pick and Back reopen VerifyPhoneScreen and close this screen.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.utils.GlobalVariable;

/**
 * Country picker of VerifyPhoneScreen. The countries come from the country_codes array
 * ("name|dialling code"). VerifyPhoneScreen finished itself before opening this screen, so it is
 * started again here, after a pick or on back.
 */
public class CountryScreen extends Activity {

    /**
     * The raw entries, kept so a tap can be parsed in the same order as the labels.
     */
    private String[] countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_screen);
        countries = getResources().getStringArray(R.array.country_codes);
        String[] labels = new String[countries.length];
        for (int i = 0; i < countries.length; i++) {
            // The bar is escaped because split takes a regex. Each entry needs both parts; for
            // example "A|1" shows as "A (+1)".
            String[] parts = countries[i].split("\\|");
            labels[i] = parts[0] + " (+" + parts[1] + ")";
        }
        ListView lvCountries = (ListView) findViewById(R.id.lv_countries);
        lvCountries.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Labels were built in this array's order, so the position indexes it directly.
                String[] parts = countries[position].split("\\|");
                GlobalVariable.selected_country_name = parts[0];
                GlobalVariable.selected_country_code = parts[1];
                // The flag is cleared so VerifyPhoneScreen does not show the previous country's
                // flag.
                GlobalVariable.selectedCountryFlag = "";
                openVerifyPhoneScreen();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back returns to VerifyPhoneScreen instead of just finishing.
        openVerifyPhoneScreen();
    }

    private void openVerifyPhoneScreen() {
        startActivity(new Intent(this, VerifyPhoneScreen.class));
        finish();
    }
}
