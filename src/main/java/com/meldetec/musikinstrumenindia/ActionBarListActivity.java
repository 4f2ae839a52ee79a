/*
 * Abstract activity base that adds list item click handling to AndromoActivity for its subclasses.
 */
package com.meldetec.musikinstrumenindia;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
