/*
 * Lists saved notes from the note table as a multi-select checkbox list, and lets the user write,
 * edit, delete and mail them. When the launching intent has no "type" extra, or its type is
 * "eventid", every note is shown with the name or title of the item it is attached to, and the
 * user picks that item through NotesType. Otherwise only the notes for the intent's type and
 * typeid are listed. The fields type, typeid and activenote carry the editor's state from a list
 * click, filter() or a NotesType result to save(), which writes through addNote or editNote and
 * then reloads the list by calling onResume.
 */
package com.melvovio.app.modules;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCCheckboxAdapter;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

public class Notes extends TCListActivity {

	/**
	 * type and typeid name the table and row that the note in the editor is attached to.
	 * activenote is the id of the note being edited, or null for a new note.
	 */
	String type,typeid,activenote;
	boolean edit;
	/**
	 * The latest checkbox selection reported by the adapter, which search() deletes; it stays null
	 * until the first checkbox click.
	 */
	List<String> ids;
	/**
	 * Request code used to recognise the NotesType result in onActivityResult.
	 */
	private final int GET_TYPE = 1274;
	/**
	 * True while the editor panel slides out, so that save() and onBackPressed() do nothing during
	 * the 500 ms animation.
	 */
	private boolean notesAnimating;
	TextView titlebutton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);
		
	 	// Navigationbar Right Filter Button
		UI.show(R.id.filterbtn);
		((ImageView)findViewById(R.id.filterbtn)).setImageDrawable(UI.getColorOverlay(R.drawable.icon_notes_nav, LO.getLo("navigationColor")));
		

		UI.show(R.id.showexhibitors);
		((ImageView)findViewById(R.id.showexhibitors)).setImageDrawable(UI.getColorOverlay(R.drawable.icon_email, LO.getLo("navigationColor")));
		
		((ImageView)findViewById(R.id.searchbtn)).setImageResource(R.drawable.icon_delete);
		UI.getColorOverlay(R.drawable.icon_delete, LO.getLo("navigationColor"));

		
		// General mode lets the user choose what a new note is attached to; in filtered mode the
		// attachment is fixed by the intent extras.
		if(!getIntent().hasExtra("type") || getIntent().getStringExtra("type").equals("eventid")){
			UI.show(R.id.notetypecont);
			findViewById(R.id.notetype).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Notes.this,NotesType.class);
					intent.putExtra("eventid", getIntent().getStringExtra("eventid"));
					startActivityForResult(intent, GET_TYPE);
				}
			});
		}
		else{
			type = getIntent().getStringExtra("type");
			typeid = getIntent().getStringExtra("typeid");
		}
		
		// Restores the id of the note being edited, so that after the activity is recreated save()
		// still updates that note instead of adding a new one.
		if(savedInstanceState!= null) activenote = savedInstanceState.getString("activenote");
		
		TextView save = (TextView)findViewById(R.id.savebtn);
		save.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		save.setTextColor(LO.getLo("textcolorButtons"));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("activenote", activenote);
	}

	@Override
	public void onResume(){
		super.onResume();
		
		List<Object> list = new ArrayList<Object>();

		if(!getIntent().hasExtra("type") || getIntent().getStringExtra("type").equals("eventid")){
			List<TCObject> notes = DB.getQueryFromDb("SELECT * FROM note ORDER BY id DESC");
			
			for(TCObject note : notes){
				// The note's type column names the table to search for its typeid row; the label
				// prefers "name" and falls back to "title".
				TCObject tco = DB.getFirstObject(note.get("type"), "id", note.get("typeid"));
				TCListObject temp = new TCListObject(note.get("id"), note.get("title"), tco.get("name", tco.get("title")), null, null);

				// Skips a note whose id is already in the list, so if two rows share id "5" only
				// the first one from the DESC query is shown; the check scans the whole list for
				// each note.
				boolean add = true;

				for (Object o : list) {
					if (o instanceof TCListObject) {
						if (((TCListObject) o).getId().equals(temp.getId())) {
							add = false;
						}
					}
				}

				if (add) {
					list.add(temp);
				}
			}
		}
		else{
			String type = getIntent().getStringExtra("type");
			String typeid = getIntent().getStringExtra("typeid");
			
			// escapeSql doubles quotes so a value such as O'Neil becomes O''Neil and stays inside
			// the literal.
			List<TCObject> notes = DB.getQueryFromDb("SELECT * FROM note WHERE type == '" + escapeSql(type) + "' AND typeid == '" + escapeSql(typeid) + "' ORDER BY id DESC");
			
			for(TCObject note : notes)
				list.add(new TCListObject(note.get("id"), note.get("title"), null, null, null));
		}
		
		if(list.size() == 0){
			UI.show(R.id.emptycontainer);
			UI.hide(R.id.empty);
			((ImageView)findViewById(R.id.emptyimg)).setImageResource(R.drawable.empty_notes);
		}
		else
			UI.hide(R.id.emptycontainer);

		// Multiple choice mode backs the checkboxes; the adapter reports each change of selection
		// to checkClickerListener.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		TCCheckboxAdapter adapter = new TCCheckboxAdapter(this, list, checkClickerListener);
		setListAdapter(adapter);	
	}

	/**
	 * Deletes every id in the last reported selection, brings back the filter and mail buttons,
	 * then rebuilds the list by calling onResume directly, which also runs the base onResume
	 * again.
	 */
	public void search(View v) {
		// delete the selected notes
		for (String id : ids) {
			DB.remove("note", "id", id);
		}
		// hide the delete button
		UI.hide(R.id.searchbtn);
		// show the default buttons
		UI.show(R.id.filterbtn);
		UI.show(R.id.showexhibitors);

		// refresh the page
		onResume();
	}

	/**
	 * While at least one note is checked, the delete button replaces the filter and mail buttons;
	 * when none is checked the default buttons return.
	 */
	TCCheckboxAdapter.onCheckboxClickListener checkClickerListener = new TCCheckboxAdapter.onCheckboxClickListener() {

		@Override
		public void onCheckboxClicked(List<String> ids) {
			if (ids.size() > 0) {
				// show the delete button
				UI.show(R.id.searchbtn);
				// hide the default buttons
				UI.hide(R.id.filterbtn);
				UI.hide(R.id.showexhibitors);
			} else {
				// hide the delete button
				UI.hide(R.id.searchbtn);
				// show the default buttons
				UI.show(R.id.filterbtn);
				UI.show(R.id.showexhibitors);
			}
			// Keeps the adapter's list itself, so search() deletes whatever is selected at the
			// moment of the tap.
			Notes.this.ids = ids;
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Object obj = l.getItemAtPosition(position);
		
		// Exact class match, so rows of any other class, including subclasses, are ignored.
		if(obj.getClass() == TCListObject.class){
			TCListObject tlo = (TCListObject)obj;
			activenote = tlo.getId();
			TCObject note = DB.getFirstObject("note", "id", activenote);
			// A note with a type loads its attached item for the editor label. Without one, type
			// and typeid become "", so saving writes empty strings rather than stale values.
			if(note.has("type")){
				TCObject item = DB.getFirstObject(note.get("type"), "id", note.get("typeid"));
				type = note.get("type");
				typeid = note.get("typeid");
				show(note.get("title"),note.get("text"),item.get("name", item.get("title")));
			}
			else{
				type = "";
				typeid = "";
				show(note.get("title"),note.get("text"),"");
			}
		}
	}
	
	/**
	 * Slides the editor panel up from one screen height below over 500 ms and fills its fields;
	 * the third parameter is the label shown in the type box, not a table name.
	 */
	public void show(String title, String text, String type){
		EditText eTmessage = (EditText)findViewById(R.id.message);
		EditText eTtitle = (EditText)findViewById(R.id.notetitle);
		EditText eTtype = (EditText)findViewById(R.id.notetype);
		View note = findViewById(R.id.note);

		int height = getWindowManager().getDefaultDisplay().getHeight();
		TranslateAnimation in = new TranslateAnimation(0 , 0, height, 0);
		in.setDuration(500);

		note.setVisibility(View.VISIBLE);
		note.startAnimation(in);
		eTmessage.setText(text);
		eTtitle.setText(title);
		eTtype.setText(type);
	}
	/**
	 * Closes the keyboard and slides the panel down by the screen height; only when the animation
	 * ends is the panel set to GONE and notesAnimating cleared.
	 */
	public void hide(){
		final View note = findViewById(R.id.note);
		TranslateAnimation out = new TranslateAnimation(0 , 0, 0, getWindowManager().getDefaultDisplay().getHeight());
		out.setDuration(500);
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				notesAnimating = true;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				notesAnimating = false;
				note.setVisibility(View.GONE);
			}
		});
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(note.getWindowToken(), 0);	
		
		note.startAnimation(out);
	}	
	/**
	 * Opens an empty editor for a new note. It is attached to the intent's type and typeid when
	 * both extras exist, otherwise to nothing until NotesType returns a choice.
	 */
	public void filter(View v){
		if(!getIntent().hasExtra("type") || !getIntent().hasExtra("typeid")){
			type = "";
			typeid = "";
		}
		else{
			type = getIntent().getStringExtra("type");
			typeid = getIntent().getStringExtra("typeid");
		}
		// A null activenote makes save() add a new note instead of editing one.
		activenote = null;
		show("","","");
	}
	
	public void save(View v){
		if(!notesAnimating){
			EditText eTmessage = (EditText)findViewById(R.id.message);
			EditText eTtitle = (EditText)findViewById(R.id.notetitle);
			
			final String message = eTmessage.getText().toString();
			final String title = eTtitle.getText().toString();
			
			// Both title and message must be non-empty; otherwise the method returns early and the
			// editor stays open with the text kept.
			if(message.length() > 0 && title.length() > 0){
				if(activenote == null)
					addNote(type, typeid, title, message);
				else
					editNote(activenote, title, message, type, typeid);
			}
			else
				return;
			
			hide();
			onResume();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A pick made in NotesType sets the attachment for the next save and shows the picked
		// item's name or title in the type box.
		if(requestCode == GET_TYPE && resultCode == RESULT_OK){
			type = data.getStringExtra("type");
			typeid = data.getStringExtra("typeid");
			
			TCObject item = DB.getFirstObject(type, "id", typeid);
			
			EditText eTtype = (EditText)findViewById(R.id.notetype);
			eTtype.setText(item.get("name", item.get("title")));
		}
	}
	
	@Override
	public void onBackPressed() {
		View note = findViewById(R.id.note);
		// Back first closes an open editor; only when the panel is hidden or still animating does
		// it leave the activity.
		if(note.getVisibility() == View.VISIBLE && !notesAnimating)
			hide();
		else
			super.onBackPressed();
	}

	/**
	 * Mails the notes as HTML, one paragraph per note: the bold title at 120%, then the attached
	 * item's name or title at 80% when the item has one, then the text. A toast is shown instead
	 * when there are no notes.
	 */
	public void switchexhisessions(View v){
		String html = "";
		
		List<TCObject> notes;
		// The filtered query reads the type and typeid fields, not the intent extras, so it
		// follows whatever attachment the editor last set.
		if(!getIntent().hasExtra("type") || getIntent().getStringExtra("type").equals("eventid"))
			notes = DB.getQueryFromDb("SELECT * FROM note ORDER BY id DESC");
		else
			notes = DB.getQueryFromDb("SELECT * FROM note WHERE type == '" + escapeSql(type) + "' AND typeid == '" + escapeSql(typeid) + "' ORDER BY id DESC");

		if (notes.size() == 0) {
			Toast.makeText(this, R.string.no_notes_mail, Toast.LENGTH_SHORT)
					.show();
		} else {

			for (TCObject note : notes) {
				TCObject item = DB.getFirstObject(note.get("type"),
						"id", note.get("typeid"));

				html += "<p>";
				html += "<span style=\"font-size:120%;\"><b>"
						+ note.get("title") + "</b></span><br/>";
				if (item.has("title") || item.has("name")) {
					html += "<span style=\"font-size:80%;\">"
							+ item.get("name", item.get("title"))
							+ "</span><br/>";
				}
				html += note.get("text") + "<br/>";
				html += "</p>";
			}
			Actions.doMail("", Html.fromHtml(html));
		}
	}
	
	/**
	 * Gives the new note the highest numeric id plus one, or "1" for an empty table. Adding 0 in
	 * the ordering sorts ids as numbers, so stored ids "9" and "10" give "11" rather than "10".
	 */
	public static void addNote(String type, String typeid, String title, String text){
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("typeid", typeid);
		cv.put("title", title);
		cv.put("text", text);

		String id;
		if (DB.getSize("note") == 0)
			id = "1";
		else {
			id = DB.getFirstObject("note", "id +0 DESC").get("id");
			id = String.valueOf(Integer.valueOf(id) + 1);
		}
		cv.put("id", id);
		DB.write("note", cv);
	}
	
	/**
	 * Overwrites every column of the row whose id matches; id is placed in the where clause
	 * without quotes.
	 */
	public static void editNote(String id, String title, String text, String type, String typeid){
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("title", title);
		cv.put("text", text);
		cv.put("type", type);
		cv.put("typeid", typeid);
		
		DB.update("note", cv, "id = " + id);
	}

	// Doubles single quotes so the value stays inside a quoted SQL literal
	private static String escapeSql(String value) {
		// A null value stays null, which string concatenation then turns into the text null.
		return value == null ? null : value.replace("'", "''");
	}
}
