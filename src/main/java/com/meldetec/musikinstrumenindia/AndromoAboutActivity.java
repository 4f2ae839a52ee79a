package com.meldetec.musikinstrumenindia;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

		// initialize toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The layout may lack a toolbar, in which case the theme's own action bar, if any, is
		// configured below.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// The title resource is a format string that receives the app name.
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		// get views
		TextView textView, tv;
		View v;

		// update app version
		textView = (TextView) findViewById(R.id.app_version);
		if (textView != null) {
			String versionName = AppUtils.getAppVersion(this);
			// The version string resource may contain HTML markup, so it is rendered with
			// Html.fromHtml rather than set as plain text.
			textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, versionName)));
		}

		// update app developer
		textView = (TextView) findViewById(R.id.app_developer);
		if (textView != null) {
			String developedBy = "Example Developer";
			// The developer name is wrapped in bold tags before formatting, which is why this text
			// also goes through Html.fromHtml.
			textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + developedBy + "</b>")));
			textView.setVisibility(View.VISIBLE);
		}

		// update build version
		textView = (TextView) findViewById(R.id.build_version);
		if (textView != null) {
			// The build version is a fixed literal, not read from the package at runtime.
			String buildVersion = "5.0.2/379";
			textView.setText(getString(R.string.about_dialog_build_version, buildVersion));
		}

		// update copyright string
		textView = (TextView) findViewById(R.id.copyright);
		if (textView != null) {
			String currentYear = "2017";
			textView.setText(getString(R.string.about_dialog_copyright, currentYear));
		}

		// hide analytics notice
		v = findViewById(R.id.analytics_notice);
		if (v != null) {
			v.setVisibility(View.GONE);
		}

		// show separator, hide andromo section
		v = findViewById(R.id.about_separator);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
		v = findViewById(R.id.about_andromo);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
		v = findViewById(R.id.andromo_logo);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
		v = findViewById(R.id.andromo_banner);
		if (v != null) {
			v.setVisibility(View.GONE);
		}

		// hide custom text
		tv = (TextView) findViewById(R.id.custom_text);
		if (tv != null) {
			tv.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the activity, and the item still goes to the superclass, whose return value
		// is returned.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
