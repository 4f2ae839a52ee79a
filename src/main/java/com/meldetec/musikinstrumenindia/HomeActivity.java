/*
 * Shows the home_titles array in a list and, on a tap, starts the screen named at the same index
 * of home_classes. The two arrays must therefore keep the same order and length.
 */
package com.meldetec.musikinstrumenindia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by title and opens the one tapped.
 */
public class HomeActivity extends ActionBarListDashboardActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.home_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each entry must be a full class name, since setClassName pairs it with this app's
		// package.
		String className = getResources().getStringArray(R.array.home_classes)[position];
		startActivity(new Intent().setClassName(this, className));
	}
}
