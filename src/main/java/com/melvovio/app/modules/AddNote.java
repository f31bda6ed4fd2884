/*
 * Edits the text of a note, creating or updating a row in the notes table. When an id extra is
 * passed, the existing text is loaded into the editor.
 */
package com.melvovio.app.modules;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

public class AddNote extends TCActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.addnote);
		super.onCreate(savedInstanceState);

		UI.show(R.id.save);

		if (getIntent().hasExtra("id")) {
			TCObject tco = DB.getObject("notes", "id", getIntent().getStringExtra("id"));
			EditText et = (EditText) findViewById(R.id.text);
			et.setText(tco.get("text"));
			et.setSelection(et.getText().length());
		}
	}

	public void save(View v) {
		// With table and value extras, a row is written using the passed id or else the current
		// time in milliseconds. The column named by the table extra is set to value, and the
		// entered text is added.
		if (getIntent().hasExtra("table") && getIntent().hasExtra("value")) {
			ContentValues cv = new ContentValues();
			if (getIntent().hasExtra("id")) {
				cv.put("id", getIntent().getStringExtra("id"));
			} else {
				cv.put("id", System.currentTimeMillis());
			}
			cv.put(getIntent().getStringExtra("table"), getIntent().getStringExtra("value"));
			cv.put("text", ((TextView) findViewById(R.id.text)).getText().toString());
			DB.write("notes", cv);
		}

		// An existing note also gets its text updated here, so with all three extras the text is
		// written twice.
		if (getIntent().hasExtra("id")) {
			ContentValues cv = new ContentValues();
			cv.put("text", ((TextView) findViewById(R.id.text)).getText().toString());
			DB.update("notes", cv, "id == " + sqlLiteral(getIntent().getStringExtra("id")));
		}

		finish();
	}

	/**
	 * Integer strings go in unquoted so they compare as numbers, and everything else is escaped
	 * and quoted: 42 stays 42, and a'b becomes 'a''b'. A null value yields the word null.
	 */
	private static String sqlLiteral(String value) {
		if (value == null || value.matches("-?\\d+")) {
			return String.valueOf(value);
		}
		return DatabaseUtils.sqlEscapeString(value);
	}
}
