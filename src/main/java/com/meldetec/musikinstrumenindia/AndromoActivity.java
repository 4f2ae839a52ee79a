/*
 * Subclasses supply a layout and can override the hooks for Up, toolbar and analytics; the
 * defaults return empty or false values except isToolbarEnabled, which returns true. onCreate
 * needs setContentView first, then installs R.id.toolbar as the support action bar and turns on Up
 * when isParentReachable() is true. The About item and Up are both handled in
 * onOptionsItemSelected.
 */
package com.meldetec.musikinstrumenindia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass sets its layout in the setContentView() hook, the
 * toolbar in it becomes the action bar, Up opens the first parent class, and the options menu
 * carries About.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Up is possible when the screen names a parent other than itself. */
	public static class ParentChecker {
		/**
		 * themeName is not read. For example, parents {"a.Home"} on an activity of class a.Detail
		 * gives true, while parents {"a.Detail"} gives false because the screen names itself.
		 */
		public boolean isReachable(Activity activity, String themeName) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			// The length test guards parents[0], since the default getParentClassNamesArray
			// returns an empty array.
			return parents.length > 0 && !parents[0].equals(activity.getClass().getName());
		}
	}

	/**
	 * This hook runs inside onCreate before the toolbar lookup, so the layout must be set here for
	 * R.id.toolbar to be found.
	 */
	protected abstract void setContentView();

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Called once the toolbar's colours are known; -1 = none. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findViewById returns views only after the content is set, so this call must come before
		// the toolbar lookup.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// Without a toolbar in the layout, getSupportActionBar may be null, and the Up setup
			// is then skipped.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No colours are computed here, so subclasses always get -1 for both values.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	/**
	 * The boolean is not read; returning true makes the menu show.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY, R.string.about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// A subclass returning true from isParentReachable must also return at least one class
			// name, because index 0 is read here.
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP reuses the parent already in the task and drops everything above it, and
			// finish() removes this screen as well.
			startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
