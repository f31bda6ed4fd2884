/*
 * Builds the Android intents that open app screens from launcher records held in TCObject rows,
 * and the intent for the app's first screen. A caller passes a launcher with a type and id to
 * getIntent(tco, type, typeid). That method records the pair on the launcher and asks the
 * one-argument getIntent for the screen class chosen by moduletypeid and displaytype. It then
 * layers shared extras and URL query parameters on top. getLauncher reads the app row from DB and
 * chooses a home screen by its apptypeid; screen intents are built against App.act, and
 * getLauncher uses a given context when one is supplied.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import com.melvovio.app.TCEventList;
import com.melvovio.app.TCLauncher;
import com.melvovio.app.TCLauncherList;
import com.melvovio.app.modules.ArtistList;
import com.melvovio.app.modules.AttendeeList;
import com.melvovio.app.modules.BasketList;
import com.melvovio.app.modules.CatalogBusinessThumbs;
import com.melvovio.app.modules.ConferenceBag;
import com.melvovio.app.modules.Coupons;
import com.melvovio.app.modules.EventList;
import com.melvovio.app.modules.EventTagsList;
import com.melvovio.app.modules.ExhiCats;
import com.melvovio.app.modules.ExhibitorList;
import com.melvovio.app.modules.FestivalFavorites;
import com.melvovio.app.modules.FestivalSession;
import com.melvovio.app.modules.FindFriends;
import com.melvovio.app.modules.FindMyTent;
import com.melvovio.app.modules.FlashLight;
import com.melvovio.app.modules.Form;
import com.melvovio.app.modules.GroupList;
import com.melvovio.app.modules.GroupListNEW;
import com.melvovio.app.modules.InfoApp;
import com.melvovio.app.modules.InfoEvent;
import com.melvovio.app.modules.InfoMap;
import com.melvovio.app.modules.InfoVenue;
import com.melvovio.app.modules.Map;
import com.melvovio.app.modules.Notes;
import com.melvovio.app.modules.PersonalProgramma;
import com.melvovio.app.modules.PhotoSharer;
import com.melvovio.app.modules.Places;
import com.melvovio.app.modules.SearchListAll;
import com.melvovio.app.modules.SessionViewType;
import com.melvovio.app.modules.Sponsors;
import com.melvovio.app.modules.VenueAppTabs;
import com.melvovio.app.modules.VenueList;
import com.melvovio.app.modules.VenuesEventsTabs;
import com.melvovio.app.modules.Webview;
import com.melvovio.app.modules.business.Contact;
import com.melvovio.app.modules.business.Info;
import com.melvovio.app.modules.business.Location;
import com.melvovio.app.modules.quiz.QuizActivity;
import com.melvovio.app.restoflavor.modules.Catalog;
import com.melvovio.app.restoflavor.modules.SocialMediaTabs;
import com.melvovio.tcanalytics.R;

/**
 * Static helpers only; it keeps no state of its own but reads App.act, App.typeid and the DB
 * tables app, venues, events, groups and launchers.
 */
public class LauncherUtil {
	/**
	 * Returns null when displaytype is "none", or when no screen class matches and the web view
	 * fallback does not apply. Extras added here go on after the module-specific ones, so they
	 * replace any with the same key: a title is re-put in upper case, a non-zero groupid
	 * overwrites a parentid set by modules 2 and 15, and type/typeid overwrite those set by
	 * modules 1 and 39.
	 */
	public static Intent getIntent(TCObject tco, String type, String typeid){
		// Written before anything else, so the pair stays in tco.vars even when null is returned.
		tco.vars.put(type, typeid);
		
		Intent intent = tco.get("displaytype", "").equals("none")
				?  null : getIntent(tco);
		
		if(intent != null) {
			
			if(tco.get("displaytype") != null)
				intent.putExtra("displaytype", tco.get("displaytype"));
			
			if(tco.get("tag") != null)
				intent.putExtra("tag", tco.get("tag"));
			
			if(tco.get("title") != null)
				intent.putExtra("title", tco.get("title").toUpperCase());
			
			// A url already placed by a module branch is kept as is, so no deviceid is added to it
			// here. With extragetparams "1", "page?a=1" becomes "page?a=1&deviceid=<id>", while
			// "page" becomes "page?deviceid=<id>".
			if(tco.get("url") != null && !intent.hasExtra("url")) {
				String url = tco.get("url", false);
				
				if(tco.get("extragetparams", "").equals("1"))
					url += (url.contains("?") ? "&" : "?") + "deviceid=" + User.getDeviceId();
				
				intent.putExtra("url", url);
			}
			
			// Used only when neither the module branch nor the url step above supplied a url, so
			// url takes priority over mobileurl.
			if(tco.get("mobileurl") != null && !intent.hasExtra("url")) {
				String url = tco.get("mobileurl", false);
				
				if(tco.get("extragetparams", "").equals("1"))
					url += (url.contains("?") ? "&" : "?") + "deviceid=" + User.getDeviceId();
				intent.putExtra("url", url);
			}
			
			// A groupid of "0" is not passed on as a parent.
			if(tco.has("groupid") && !tco.equals("groupid", "0"))
				intent.putExtra("parentid", tco.get("groupid"));
				
			intent.putExtra(type, typeid);
			intent.putExtra("type", type);
			intent.putExtra("typeid", typeid);
		} else if(!tco.get("displaytype", "").equals("none")) {
			if(tco.has("mobileurl") 
					&& !tco.get("moduletypeid").equals("28")
					&& !tco.get("moduletypeid").equals("29")
					&& !tco.get("moduletypeid").equals("49")
					) {
			
				intent = new Intent(App.act, Webview.class);
				
				String url = tco.get("mobileurl", false);
				
				if(tco.get("extragetparams", "").equals("1"))
					url += (url.contains("?") ? "&" : "?") + "deviceid=" + User.getDeviceId();
				
				intent.putExtra("url", url);

			}
		}
		
		// Applies to every url, including the fallback web view and module-set ones. The check is
		// a plain substring test, so a url containing the text "language" anywhere is left alone;
		// otherwise "page?a=1" gains "&language=<lang>".
		if(intent != null && intent.hasExtra("url")) {
			String url = intent.getStringExtra("url");
			if(!url.contains("language")) {
				boolean criteria = url.contains("?");
				url += criteria ? "&" : "?";
				url += "language=" + User.getLanguage(App.act);
				intent.putExtra("url", url);
			}
		}
		
		
		return intent;
	}
	
	/**
	 * Same as getLauncher(null): the home-screen intent is built against App.act.
	 */
	public static Intent getLauncher() {
		return getLauncher(null);
	}
	
	/**
	 * Chooses the home screen from the apptypeid of the app row with id "3213". Type 1 opens
	 * VenueAppTabs, and types 2, 4, 5, 7 and 10 open a list or icon launcher according to
	 * launcherview. Type 8 always opens the icon launcher, and type 3 depends on the event count.
	 * Any other apptypeid returns null, and venue or event ids come from the rows for appid
	 * "3213".
	 */
	public static Intent getLauncher(Context c1) {
		Context c = c1 == null ? App.act : c1;
		TCObject app = DB.getFirstObject("app", "id", "3213");
		String typeid = app.get("apptypeid");
		Intent i = null;
		if(typeid.equals("1")) {
			i = new Intent(c, VenueAppTabs.class);
			i.putExtra("venueid", DB.getObject("venues", "appid", "3213").get("id"));
		}
		else if(typeid.equals("2")) {
			if(app.equals("launcherview", "list"))
				i = new Intent(c, TCLauncherList.class);
			else
				i = new Intent(c, TCLauncher.class);
			
			i.putExtra("venueid", DB.getObject("venues", "appid", "3213").get("id"));
		}
		else if(typeid.equals("3")) {
			// With more than one event the event list is shown without an eventid. Otherwise the
			// launcher opens that event and, when no navbar title image exists, takes the event
			// name as its title.
			if(DB.getSize("events", "appid", "3213") > 1)
				i = new Intent(c, TCEventList.class);
			else {
				if(app.equals("launcherview", "list")) // lijst
					i = new Intent(c, TCLauncherList.class);
				else // icons
					i = new Intent(c, TCLauncher.class);
				
				i.putExtra("eventid", DB.getObject("events", "appid", "3213").get("id"));
				
				if(LO.getLoDrawable("navbarTitleImage") == null)
					i.putExtra("title", DB.getObject("events", "appid", "3213").get("name"));
			}
		}
		else if(typeid.equals("4")) {
			if(app.equals("launcherview", "list"))
				i = new Intent(c, TCLauncherList.class);
			else
				i = new Intent(c, TCLauncher.class);
			i.putExtra("venueid", DB.getObject("venues", "appid", "3213").get("id"));
		}
		else if(typeid.equals("5")) {
			if(app.equals("launcherview", "list"))  // lijst
				i = new Intent(c, TCLauncherList.class);
			else // icons
				i = new Intent(c, TCLauncher.class);
			// Type 5 launchers are scoped by the app id itself rather than by a venue or event.
			i.putExtra("appid", "3213");
		}
		else if(typeid.equals("7")) {
			if(app.equals("launcherview", "list"))  // lijst
				i = new Intent(c, TCLauncherList.class);
			else // icons
				i = new Intent(c, TCLauncher.class);
			i.putExtra("venueid", DB.getObject("venues", "appid", "3213").get("id"));
		}
		else if(typeid.equals("8")) {
			i = new Intent(c, TCLauncher.class);
			i.putExtra("venueid", DB.getObject("venues", "appid", "3213").get("id"));
		}
		else if(typeid.equals("10")) {
			if(app.equals("launcherview", "list")) // lijst
				i = new Intent(c, TCLauncherList.class);
			else // icons
				i = new Intent(c, TCLauncher.class);
			
			i.putExtra("eventid", DB.getObject("events", "appid", "3213").get("id"));
		}
		
		// Every home-screen intent is marked with homebutton false.
		if(i != null)
			i.putExtra("homebutton", false);
		
		return i;
	}
	
	/**
	 * Maps a launcher to its screen class by moduletypeid, with displaytype or App.typeid choosing
	 * between variants of some modules. Module types not listed, type 28 and displaytype "none"
	 * return null; the three-argument getIntent then decides whether a web view stands in.
	 */
	public static Intent getIntent(TCObject tco){
		Intent intent = null;
		String dt = tco.get("displaytype", "");
		String m = tco.get("moduletypeid", "");
		
		if(dt.equals("none")) { // displaynone
			// onClick == niks
			intent = null;
		} else if(m.equals("0")) {

			intent = new Intent(App.act, Webview.class);
			intent.putExtra("title", tco.get("title"));
			// Without a url the shared step below falls back to the mobileurl.
			if(tco.get("url") != null)
				intent.putExtra("url", tco.get("url"));
			// The launcher's own id is passed as "dynamic" alongside the page.
			intent.putExtra("dynamic", tco.get("id"));
			
		} else if(m.equals("1")) {
			
			intent = new Intent(App.act, SocialMediaTabs.class);
			
			// Scope is a non-zero eventid, else a non-zero venueid, else the app id.
			if(tco.has("eventid") && !tco.get("eventid", "0").equals("0")) {
				
				intent.putExtra("id", tco.get("eventid"));
				intent.putExtra("type", "eventid");
				
			} else if(tco.has("venueid") && !tco.get("venueid", "0").equals("0")) {

				intent.putExtra("id", tco.get("venueid"));
				intent.putExtra("type", "venueid");
				
			} else {

				intent.putExtra("id", tco.get("appid"));
				intent.putExtra("type", "appid");
				
			}
		
		} else if(m.equals("2")) {
			
			if(dt.equals("categories")) {
				
				intent = new Intent(App.act, GroupListNEW.class);
				// The field argument joins an eventid condition to the name test, so the lookup
				// finds the "exhibitorcategories" group of this launcher's event, and its id
				// becomes the parent of the category list.
				intent.putExtra("parentid", DB.getObject("groups", "eventid == " + tco.get("eventid") + " AND name", "exhibitorcategories").get("id"));
				intent.putExtra("title", App.act.getString(R.string.categorieen));
				intent.putExtra("showexhi", true);
				
			} else {
				
				intent = new Intent(App.act, ExhibitorList.class);
			}
			
		} else if(m.equals("3")) {
			intent = new Intent(App.act, ExhiCats.class);
		} else if(m.equals("5")) {
			intent = new Intent(App.act, Map.class);
			intent.putExtra("eventid", tco.get("eventid"));
		} else if(m.equals("10")) {
			// Any displaytype containing "lineup" picks the festival session view; all others use
			// SessionViewType.
			if(dt.contains("lineup"))
				intent = new Intent(App.act, FestivalSession.class);
			else
				intent = new Intent(App.act, SessionViewType.class);
			intent.putExtra("eventid", tco.get("eventid"));
		} else if(m.equals("11")) {
			
			// App.typeid "10" gets festival favourites; every other app type reuses ConferenceBag
			// with the favorites flag.
			if(App.typeid.equals("10"))
				intent = new Intent(App.act, FestivalFavorites.class);
			else {
				intent = new Intent(App.act, ConferenceBag.class);
				intent.putExtra("favorites", true);
			}
			
		} else if(m.equals("14")) {
			
			intent = new Intent(App.act, AttendeeList.class);
			intent.putExtra("eventid", tco.get("eventid"));
			
		} else if(m.equals("15")) {
			
			intent = new Intent(App.act, GroupListNEW.class);
			intent.putExtra("parentid", DB.getObject("groups", "name", "catalogcategories").get("id"));
			
		} else if(m.equals("18")) {
			intent = new Intent(App.act, ArtistList.class);
		} else if(m.equals("19")) {
			intent = new Intent(App.act, Sponsors.class);
		} else if(m.equals("21")) {
			
			// An eventid (other than "0") on the launcher always wins; the app type only decides
			// the info screen for non-event launchers.
			if(tco.has("eventid") && !tco.get("eventid").equals("0"))
				intent = new Intent(App.act, InfoEvent.class);
			else {
				
				// Without an event, app types 8 and 7 use the restoflavor Info screen and type 4
				// the business Info screen. Type 5 opens InfoVenue only with a non-zero venueid,
				// passed as id, and otherwise InfoApp. Type 1 gets InfoMap and any other type
				// InfoEvent.
				if(App.typeid.equals("8") || App.typeid.equals("7"))
					intent = new Intent(App.act, com.melvovio.app.restoflavor.modules.Info.class);
				else if(App.typeid.equals("4")) {
					intent = new Intent(App.act, Info.class);
					
				} else if(App.typeid.equals("5") && tco.has("venueid") && !tco.get("venueid").equals("0")) {
					intent = new Intent(App.act, InfoVenue.class);
					intent.putExtra("id", tco.get("venueid"));
					
				} else if(App.typeid.equals("5")) {
					intent = new Intent(App.act, InfoApp.class);
					
				} else if(App.typeid.equals("1")) {
					intent = new Intent(App.act, InfoMap.class);
					
				} else 
					intent = new Intent(App.act, InfoEvent.class);
			}
			
		} else if(m.equals("22")) {
			intent = new Intent(App.act, Location.class);
		} else if(m.equals("23")) {
			intent = new Intent(App.act, Contact.class);
		} else if(m.equals("24")) {
			
			// Modules 24 and 25 are handled identically: "thumbs" shows thumbnails, any other
			// displaytype a group list, and the launcher's module value is passed through.
			if(dt.equals("thumbs"))
				intent = new Intent(App.act, CatalogBusinessThumbs.class);
			else
				intent = new Intent(App.act, GroupList.class);
			
			intent.putExtra("module", tco.get("module"));
			
		} else if(m.equals("25")) {
			
			if(dt.equals("thumbs"))
				intent = new Intent(App.act, CatalogBusinessThumbs.class);
			else
				intent = new Intent(App.act, GroupList.class);
			intent.putExtra("module", tco.get("module"));
			
		} else if(m.equals("26")) {
			
			intent = new Intent(App.act, EventList.class);
		} else if(m.equals("27")) {
			
			intent = new Intent(App.act, GroupList.class);
			intent.putExtra("module", tco.get("module"));
		} else if(m.equals("28")) {
			// no screen is opened for this module type
		} else if(m.equals("30")) {

			if(tco.get("displaytype", "").contains("tags"))
				intent = new Intent(App.act, EventTagsList.class);
			else
				intent = new Intent(App.act, EventList.class);
		} else if(m.equals("31")) {
			
			// A displaytype containing "+events" opens venues and events in tabs.
			if(tco.get("displaytype", "").contains("+events"))
				intent = new Intent(App.act, VenuesEventsTabs.class);
			else
				intent = new Intent(App.act, VenueList.class);
			
		} else if(m.equals("33")) {
			
			// For app types 8 and 7 the launcher's groupid selects the catalog. Other app types
			// open a group list with no parent here, so only the groupid step in the
			// three-argument getIntent can set one.
			if(App.typeid.equals("8") || App.typeid.equals("7")) {
				intent = new Intent(App.act, Catalog.class);
				intent.putExtra("id", tco.get("groupid"));
			}
			else
				intent = new Intent(App.act, GroupListNEW.class);
			
		} else if(m.equals("35")) {
			intent = new Intent(App.act, Notes.class);
		} else if(m.equals("36")) {
			intent = new Intent(App.act, FindFriends.class);
		} else if(m.equals("37")) {
			intent = new Intent(App.act, FindMyTent.class);
		} else if(m.equals("38")) {
			intent = new Intent(App.act, FlashLight.class);
		}else if(m.equals("39")) {

			intent = new Intent(App.act, PhotoSharer.class);
			
			// With neither a non-zero eventid nor venueid, no scope extras are set here.
			if(tco.has("eventid") && !tco.get("eventid", "0").equals("0")) {
				
				intent.putExtra("typeid", tco.get("eventid"));
				intent.putExtra("type", "eventid");
				
			} else if(tco.has("venueid") && !tco.get("venueid", "0").equals("0")) {

				intent.putExtra("typeid", tco.get("venueid"));
				intent.putExtra("type", "venueid");
			}	

		} else if(m.equals("41")) {
			
			// Only a "list" displaytype with at least one module-48 launcher opens the web view,
			// and no url is set here. The three-argument getIntent then fills it from url or
			// mobileurl.
			if(dt.equals("list") && DB.getSize("launchers", "moduletypeid", "48") > 0) {
				
				intent = new Intent(App.act, Webview.class);
			} else {
				
				intent = new Intent(App.act, Catalog.class);
			}
			
		} else if(m.equals("42")) {

			intent = new Intent(App.act, ConferenceBag.class);
		} else if(m.equals("43")) {

			intent = new Intent(App.act, PersonalProgramma.class);
		} else if(m.equals("44")) {
			intent = new Intent(App.act, Form.class);

			// The cordova parameter is always appended, so the url then holds a "?" and the
			// optional deviceid is joined with "&". For example, "form" becomes
			// "form?cordova=2__2__0&deviceid=<id>".
			String url = tco.get("url", false);
			
			if(url.contains("?"))
				url = url + "&cordova=2__2__0";
			else
				url = url + "?cordova=2__2__0";
			
			if(tco.get("extragetparams", "").equals("1"))
				url += "&deviceid=" + User.getDeviceId();		
			
			intent.putExtra("url", url);
			// overideurl is false for both form modules 44 and 46, but only module 44 passes the
			// launcher id as form.
			intent.putExtra("overideurl", false);
			intent.putExtra("form", tco.get("id"));
		} else if(m.equals("46")) {
			intent = new Intent(App.act, Form.class);
			String url = tco.get("mobileurl", false);
			
			if(url.contains("?"))
				url = url + "&cordova=2__2__0";
			else
				url = url + "?cordova=2__2__0";
			
			intent.putExtra("url", url);
			intent.putExtra("overideurl", false);
		} else if(m.equals("47")) {
			intent = new Intent(App.act, Coupons.class);
		} else if(m.equals("50")) {
			// When any launcher has module type 48 the basket is shown as a web page, and deviceid
			// is added here whether or not extragetparams is set.
			if(DB.getSize("launchers", "moduletypeid", "48") > 0) {
				
				intent = new Intent(App.act, Webview.class);
				String url = tco.get("mobileurl", false);
				url += (url.contains("?") ? "&" : "?") + "deviceid=" + User.getDeviceId();
				intent.putExtra("url", url);
				
			} else {
				intent = new Intent(App.act, BasketList.class);
				
			}
			// Set on both the web view and the basket intent.
			intent.putExtra("first", true);
		} else if(m.equals("51")) {
			
			intent = new Intent(App.act, Catalog.class);
		} else if(m.equals("52")) {
			
			intent = new Intent(App.act, Catalog.class);
		} else if(m.equals("54")) {
			
			intent = new Intent(App.act, Places.class);
		} else if(m.equals("60")) {
			intent = new Intent(App.act, Form.class);

			String url = tco.get("mobileurl");
			
			// For example, "form?x=1" with eventid 7 becomes
			// "form?x=1&datasource=session&datasourceparent=event&datasourceparentid=7&nonavbar=1".
			url += "&datasource=session&datasourceparent=event&datasourceparentid=" + tco.get("eventid") + "&nonavbar=1";
			intent.putExtra("url", url);
		} else if(m.equals("61")) {
			intent = new Intent(App.act, Form.class);

			String url = tco.get("mobileurl");
			// Same as module 60 but with speakers as the data source.
			url += "&datasource=speaker&datasourceparent=event&datasourceparentid=" + tco.get("eventid") + "&nonavbar=1";
			intent.putExtra("url", url);
		} else if(m.equals("65")) {
			intent = new Intent(App.act, com.melvovio.app.modules.Notifications.class);
		} else if(m.equals("67")) {
			intent = new Intent(App.act, SearchListAll.class);
			// These are the tables searched together from the one search screen.
			intent.putExtra("tables", new String[]{"attendees", "exhibitors", "sessions", "speakers", "sponsors", "catalog", "groups", "news"});
			
		} else if(m.equals("69")) {
			intent = new Intent(App.act, QuizActivity.class);
		}
		return intent;
	}
}
