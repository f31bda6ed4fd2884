/*
 * Wraps one static SQLiteDatabase shared by every screen, with a schema that grows to fit whatever
 * is stored. openDataBase must run before the other calls, and every write goes through
 * ensureColumns, which creates a missing table or adds missing columns as TEXT and caches the
 * known columns per table. Server replies arrive through jsonToDB inside one transaction. Reads
 * build SELECTs from a table, a where-prefix and a bound value, and return rows as TCObjects
 * holding only their non-null columns.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one SQLite database. Every column is TEXT: ids, flags and order values are strings,
 * hence the "+0" sorts and the unquoted numeric comparisons in the callers.
 * <p>
 * Read helpers take a table, a where-prefix that ends in a column ("id", "eventid == 5 AND name")
 * and a value, which is bound to " == ?". A null value matches NULL; an empty value means no
 * filter, so ("exhibitors", "eventid", "") lists the whole table.
 */
public class DB {
	/**
	 * File name passed to openOrCreateDatabase; changing it starts an empty database and leaves
	 * the old file behind.
	 */
	private static final String NAME = "melvovio.db";
	/**
	 * Null until openDataBase runs; query catches the resulting failure and returns no rows, but
	 * the write helpers use the handle directly.
	 */
	private static SQLiteDatabase db;
	/** Known columns per table, lower-cased; filled from PRAGMA table_info on first use. */
	private static final Map<String, Set<String>> columns = new HashMap<String, Set<String>>();

	/**
	 * The tables the screens read, with the columns they filter, join or sort on. Server data
	 * adds its other columns as it arrives (jsonToDB); local writes add theirs (write, add,
	 * update). Columns that only one table of a join may have are left out of the others.
	 */
	private static final String[] TABLES = {
		"ad:id,appid,eventid,venueid,order_value",
		"app:id",
		"appearance:id,controlname,value",
		"apps:id",
		"artists:id,appid,name,order_value",
		"attendees:id,eventid,firstname,name,company,country,imageurl",
		"basket:id,venueid",
		"catalog:id,cataloggroupid,type,name,description,imageurl,imagethumb,order_value",
		"cataloggroups:id,name",
		"conferencebag:tablename,tableId,eventid",
		"coupons:id,venueid",
		"events:id,appid,parentid,datefrom,dateto,order_value",
		"exhibitorbrands:id,eventid,name",
		"exhibitorcategories:id,eventid,name",
		"exhibitors:id,eventid,mapid,brandid,categorieid,name,imageurl,booth,x1,y1,order_value",
		"exhibrands:exhibitorid,brandid",
		"exhicats:exhibitorid,categoryid",
		"favorites:sessionid,eventid",
		"geofences:id,lat,lon,radius,inside",
		"groupitems:id,groupid,itemid,itemtable",
		"groups:id,eventid,typeid,parentid,name,imageurl,order_value",
		"languages:id,language",
		"launchers:id,appid,eventid,venueid,moduletypeid,title,order_value",
		"map:id,eventid,parentId,title",
		"maps:id,parentType,parentId",
		"messages:id,userid,senderuserid,recipientuserid,senderattendeeid,title,description,deleted,read",
		"metadata:id,appid,identifier,table_value,ttable,key,value",
		"metavalues:id,type,parentType,parentId,name,value,sortorder",
		"news:id,appid,eventid,venueid,title,txt,image,datum",
		"note:id,type,typeid,title,text",
		"notes:id,launcherid,text",
		"places:id,parentId,title",
		"premium:tablename,tableId,sortorder",
		"push:id,message,read",
		"questionoptions:id,quizid,quizquestionid,optiontext",
		"questions:id,quizid,quizquestiontypeid,questiontext,imageurl,videourl,tags,correctanswer,correctanswer_quizquestionoptionid,correctanswer_score,explanationtext,explanationimage,explanationvideo",
		"quiz:id,appid,numberofquestionspergame,facebooksharescore_defaulttext",
		"quizreview:id,quizid,minimum_score,maximum_score,reviewtext,reviewimage,reviewvideo",
		"schedules:id,eventid,venueid",
		"sessiongroups:id,eventid,name,order_value",
		"sessions:id,eventid,sessiongroupid,mapid,name,location,speaker,date,startdate,enddate,starttime,endtime,imageurl,imagethumb,order_value",
		"social:id,appid,eventid,venueid",
		"socialshare:id,launcherid",
		"speaker_session:speakerid,sessionid",
		"speakers:id,eventid,name,company,imagethumb,order_value",
		"sponsorgroups:id,appid,eventid,venueid,name,order_value",
		"sponsors:id,appid,eventid,venueid,sponsorgroupid,name,imagethumb,order_value",
		"spotlightapps:id",
		"tags:tag,eventid,venueid,sessiongroupid",
		"tagsv2:itemid,itemtype,tag",
		"venues:id,appid,name,image1,lat,lon,order_value",
	};

	public static boolean isNull() {
		// Also true after the database was closed, so openDataBase reopens it.
		return db == null || !db.isOpen();
	}

	/** Opens the database with App.act when not yet open. */
	public static void openDataBase() {
		openDataBase(App.act);
	}

	/** Opens the database with c's application context when not yet open. */
	public static synchronized void openDataBase(Context c) {
		if (isNull()) {
			// The application context keeps the handle from holding on to a finished activity.
			db = c.getApplicationContext().openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null);
			columns.clear();
		}
	}

	public static SQLiteDatabase getDatabase() {
		return db;
	}

	/** Creates every table the app uses, and adds any of their listed columns still missing. */
	public static void createTables() {
		for (String t : TABLES) {
			// Each entry is "table:col,col"; listed columns are created as TEXT, and columns
			// already present are left alone.
			String[] parts = t.split(":");
			Set<String> cols = new HashSet<String>();
			for (String c : parts[1].split(","))
				cols.add(c);
			ensureColumns(parts[0], cols);
		}
	}

	public static boolean jsonToDB(String json) {
		return jsonToDB(json, null);
	}

	/**
	 * Stores a server reply {table: [rows]}. Each table in the reply first loses its rows that
	 * match where (all of them when where is null), then gets the reply's rows. A table without
	 * the where column loses the rows with the reply's ids instead. Tables missing from the reply
	 * are left alone. Returns false, changing nothing, when the reply is not a JSON object.
	 */
	public static boolean jsonToDB(String json, String where) {
		JSONObject obj;
		try {
			// Only the outer object is checked here; keys holding no array and array entries that
			// are not objects are skipped later.
			obj = new JSONObject(json);
		} catch (Exception e) {
			return false;
		}
		// Locks on DB.class, the same lock the static synchronized writers take, so no write
		// interleaves with the reply.
		synchronized (DB.class) {
			db.beginTransaction();
			try {
				Iterator<?> keys = obj.keys();
				while (keys.hasNext()) {
					String table = (String) keys.next();
					JSONArray rows = obj.optJSONArray(table);
					if (rows == null)
						continue;
					List<ContentValues> cvs = new ArrayList<ContentValues>();
					Set<String> cols = new HashSet<String>();
					for (int i = 0; i < rows.length(); i++) {
						JSONObject row = rows.optJSONObject(i);
						if (row == null)
							continue;
						ContentValues cv = new ContentValues();
						Iterator<?> rk = row.keys();
						while (rk.hasNext()) {
							String k = (String) rk.next();
							// getString turns numbers and booleans into text, matching the
							// all-TEXT columns.
							cv.put(k, row.getString(k));
						}
						// Columns are the union over all rows, so a key that appears in only one
						// row still gets a column.
						cols.addAll(cv.keySet());
						cvs.add(cv);
					}
					ensureColumns(table, cols);
					// A table that did not exist and whose reply array was empty gets no columns,
					// so it is skipped instead of being deleted from or inserted into.
					if (columns(table).isEmpty())
						continue;
					if (where == null) {
						db.delete(q(table), null, null);
					} else if (columns(table).contains(where.trim().split("[^\\w]")[0].toLowerCase())) {
						db.delete(q(table), where, null);
					} else if (columns(table).contains("id")) {
						for (ContentValues cv : cvs)
							if (cv.containsKey("id"))
								db.delete(q(table), "id == ?", new String[] { cv.getAsString("id") });
					}
					for (ContentValues cv : cvs)
						insert(table, cv);
				}
				db.setTransactionSuccessful();
				return true;
			} catch (Exception e) {
				Log.e("DB", "jsonToDB", e);
				// The rollback also undoes the columns added above.
				columns.clear();
				return false;
			} finally {
				db.endTransaction();
			}
		}
	}

	/** One TCObject per row of a full SELECT, keyed by column label. Never null. */
	public static List<TCObject> getQueryFromDb(String sql) {
		return query(sql, null);
	}

	/** The same, with the values of the query's "?" placeholders. */
	public static List<TCObject> getQueryFromDb(String sql, String... args) {
		// args fill the ? placeholders in order, all bound as strings.
		return query(sql, java.util.Arrays.asList(args));
	}

	public static TCObject getObject(String table, String where, String value) {
		return first(select(table, where, value, null));
	}

	public static TCObject getFirstObject(String table) {
		// An empty value means no filter, so this is the first row of the whole table in storage
		// order.
		return getObject(table, null, "");
	}

	/** The first row in the given ORDER BY order. */
	public static TCObject getFirstObject(String table, String orderBy) {
		return first(select(table, null, "", orderBy));
	}

	public static TCObject getFirstObject(String table, String where, String value) {
		return getObject(table, where, value);
	}

	public static List<TCObject> getListFromDb(String table) {
		return getListFromDb(table, null, "");
	}

	/** For receivers and services: opens the database with c first. */
	public static List<TCObject> getListFromDb(String table, Context c) {
		// Opening is skipped when the handle is already open, so this costs nothing after the
		// first call.
		openDataBase(c);
		return getListFromDb(table);
	}

	public static List<TCObject> getListFromDb(String table, String where, String value) {
		return select(table, where, value, null);
	}

	public static List<TCObject> getListFromDb(String table, String where, String value, String orderBy) {
		return select(table, where, value, orderBy);
	}

	public static int getSize(String table) {
		return getSize(table, null, "");
	}

	public static int getSize(String table, String where, String value) {
		List<String> args = new ArrayList<String>();
		// Same where-prefix rules as select: ("conferencebag", "tablename == 'sessions' AND
		// tableId", "7") counts that one item.
		String sql = "SELECT count(*) AS num FROM " + q(table) + where(where, value, args);
		List<TCObject> r = query(sql, args);
		// A failed query gives no rows and so 0.
		return r.size() == 0 ? 0 : Integer.parseInt(r.get(0).get("num", "0"));
	}

	public static int getSizeForQuery(String sql) {
		// Counts by reading every row the query returns, not with count(*).
		return query(sql, null).size();
	}

	/** Insert or replace: a row with the same id is removed first. */
	public static synchronized void write(String table, ContentValues cv) {
		ensureColumns(table, cv.keySet());
		// The tables have no key constraint, so deleting the same id first is what makes write an
		// insert-or-replace.
		if (cv.containsKey("id"))
			db.delete(q(table), "id == ?", new String[] { cv.getAsString("id") });
		insert(table, cv);
	}

	public static synchronized void add(String table, ContentValues cv) {
		// Adds the row as is, with no id check, so the caller must avoid duplicates.
		ensureColumns(table, cv.keySet());
		insert(table, cv);
	}

	/** whereClause is a complete SQL condition. */
	public static synchronized void update(String table, ContentValues cv, String whereClause) {
		ensureColumns(table, cv.keySet());
		// whereClause is passed with no arguments, so any values in it must be written into the
		// text.
		db.update(q(table), cv, whereClause, null);
	}

	/** Deletes the rows where column == value; null/null deletes every row. */
	public static void remove(String table, String column, String value) {
		// A null value uses IS NULL, because == with NULL matches no row in SQL.
		if (column == null)
			db.delete(q(table), null, null);
		else if (value == null)
			db.delete(q(table), column + " IS NULL", null);
		else
			db.delete(q(table), column + " == ?", new String[] { value });
	}

	private static List<TCObject> select(String table, String where, String value, String orderBy) {
		List<String> args = new ArrayList<String>();
		String sql = "SELECT * FROM " + q(table) + where(where, value, args);
		if (orderBy != null)
			sql += " ORDER BY " + orderBy;
		return query(sql, args);
	}

	/** " WHERE <prefix> == ?" with value bound, " WHERE <prefix> IS NULL", or "" when no filter. */
	private static String where(String where, String value, List<String> args) {
		// A null where ignores the value, and an empty value ignores the where, so both mean every
		// row.
		if (where == null || "".equals(value))
			return "";
		if (value == null)
			return " WHERE " + where + " IS NULL";
		args.add(value);
		return " WHERE " + where + " == ?";
	}

	private static TCObject first(List<TCObject> list) {
		// Never null: no match gives an empty TCObject, so callers test a field rather than the
		// reference.
		return list.size() > 0 ? list.get(0) : new TCObject();
	}

	/** Runs a SELECT; a failing query (say, a column no data has brought yet) gives no rows. */
	private static List<TCObject> query(String sql, List<String> args) {
		List<TCObject> list = new ArrayList<TCObject>();
		Cursor c = null;
		// A failure midway keeps the rows already read; the cursor is closed in every case.
		try {
			c = db.rawQuery(sql, args == null ? null : args.toArray(new String[args.size()]));
			while (c.moveToNext()) {
				TCObject tco = new TCObject();
				// NULL columns are left out of the TCObject, so a caller's default for get applies
				// to them, as getSize's "0" does.
				for (int i = 0; i < c.getColumnCount(); i++)
					if (!c.isNull(i))
						tco.vars.put(c.getColumnName(i), c.getString(i));
				list.add(tco);
			}
		} catch (Exception e) {
			Log.e("DB", sql, e);
		} finally {
			if (c != null)
				c.close();
		}
		return list;
	}

	private static void insert(String table, ContentValues cv) {
		StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (String k : cv.keySet()) {
			cols.append(cols.length() > 0 ? "," : "").append(q(k));
			marks.append(marks.length() > 0 ? "," : "").append("?");
			// Every value is bound as a string, so numbers put into ContentValues are stored as
			// TEXT too.
			args.add(cv.getAsString(k));
		}
		// Names are quoted by q, so columns such as key, a SQL keyword, still work.
		db.execSQL("INSERT INTO " + q(table) + " (" + cols + ") VALUES (" + marks + ")", args.toArray());
	}

	/** Creates the table, or adds the missing columns, so that it has all of cols as TEXT. */
	private static synchronized void ensureColumns(String table, Set<String> cols) {
		Set<String> have = columns(table);
		boolean exists = !have.isEmpty();
		StringBuilder create = new StringBuilder();
		for (String c : cols) {
			// have is the cached set itself, so adding to it updates the cache; the lower-case
			// form makes Name and name one column, as SQLite treats them.
			if (!have.add(c.toLowerCase()))
				continue;
			if (exists)
				db.execSQL("ALTER TABLE " + q(table) + " ADD COLUMN " + q(c) + " TEXT");
			else
				create.append(create.length() > 0 ? ", " : "").append(q(c)).append(" TEXT");
		}
		// A new table is made by one CREATE with all its columns; with no columns nothing is
		// created and the table stays missing.
		if (create.length() > 0)
			db.execSQL("CREATE TABLE IF NOT EXISTS " + q(table) + " (" + create + ")");
	}

	private static Set<String> columns(String table) {
		Set<String> have = columns.get(table);
		if (have == null) {
			have = new HashSet<String>();
			// An empty result means the table does not exist; that empty set is cached too and
			// filled as ensureColumns adds columns.
			Cursor c = db.rawQuery("PRAGMA table_info(" + q(table) + ")", null);
			while (c.moveToNext())
				have.add(c.getString(c.getColumnIndex("name")).toLowerCase());
			c.close();
			columns.put(table, have);
		}
		return have;
	}

	/** Quotes an identifier. */
	private static String q(String name) {
		// Wraps the name in double quotes and doubles any inner quote: my"t becomes "my""t".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
