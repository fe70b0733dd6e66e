/*
 * Stand-in for Google's open-source licence screen, which cannot be had here: a plain list of the
 * library names in the app's raw resource third_party_license_metadata.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Scanner;

public class OssLicensesMenuActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> names = new ArrayList<String>();
		int metadata = getResources().getIdentifier("third_party_license_metadata", "raw", getPackageName());
		if (metadata != 0) {
			Scanner scanner = new Scanner(getResources().openRawResource(metadata), "UTF-8");
			while (scanner.hasNextLine()) {
				String[] line = scanner.nextLine().split("\\s+", 2);
				if (line.length == 2) {
					names.add(line[1]);
				}
			}
			scanner.close();
		}
		ListView list = new ListView(this);
		// Taps do nothing; the real screen opens that licence's text.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		setContentView(list);
	}
}
