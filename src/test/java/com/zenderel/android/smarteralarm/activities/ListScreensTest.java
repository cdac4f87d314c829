/*
 * Robolectric tests of the list screens for stocks, RSS feeds and HTTP requests, of the stock
 * settings and of the sports league screens. addAndDelete takes one row through its whole life: it
 * is added through the menu's dialog, shown in the list, kept after the managed cursors are
 * requeried, read back from the database and removed by a long press. The league test ticks a team
 * in each league screen and checks the sports module's report against a local TestServer reached
 * through the proxy properties.
 */
package com.zenderel.android.smarteralarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import com.zenderel.android.smarteralarm.TestServer;
import com.zenderel.android.smarteralarm.dbadapters.HTTPRequestDbAdapter;
import com.zenderel.android.smarteralarm.dbadapters.RSSDbAdapter;
import com.zenderel.android.smarteralarm.dbadapters.StockDbAdapter;
import com.zenderel.android.smarteralarm.modules.SportsModule;
import com.zenderel.android.smarteralarmfull.R;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

	/** Opens the options menu's item, as the user picks it. */
	private static void menu(Activity a, int index) {
		Menu menu = new RoboMenu(a);
		// Only onPrepareOptionsMenu fills the menu here, so index counts the items that method
		// adds.
		a.onPrepareOptionsMenu(menu);
		a.onOptionsItemSelected(menu.getItem(index));
	}

	/** Adds a row through the dialog, checks the list row (also once its cursors are requeried) and what the service's fetch reads, then deletes it by long press. */
	private static void addAndDelete(Class<? extends Activity> screen, int listId, int[] fields, String[] values,
			int shownId, String shown, Function<Activity, Cursor> fetch, String stored, String... columns) {
		Activity a = Robolectric.buildActivity(screen).setup().get();
		menu(a, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		for (int i = 0; i < fields.length; i++) {
			// An EditText gets the value at the same index; any other view, such as a radio
			// button, is clicked and its value is ignored.
			if (d.findViewById(fields[i]) instanceof EditText) {
				((EditText) d.findViewById(fields[i])).setText(values[i]);
			} else {
				d.findViewById(fields[i]).performClick();
			}
		}
		d.findViewById(R.id.save_button).performClick();
		// Saving closes the dialog, and once the looper is idled the list shows the new row.
		assertFalse(d.isShowing());
		ListView list = (ListView) a.findViewById(listId);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());
		assertEquals(shown, ((TextView) list.getChildAt(0).findViewById(shownId)).getText().toString());
		// Leaving the screen deactivates the cursors it manages and coming back requeries them, as the
		// platform does (Robolectric only lists them).
		for (Cursor managed : shadowOf(a).getManagedCursors()) {
			managed.deactivate();
			assertTrue(managed.requery());
		}
		// A view built afresh by the adapter after the requery must still show the row.
		assertEquals(shown, ((TextView) list.getAdapter().getView(0, null, list).findViewById(shownId)).getText().toString());
		Cursor c = fetch.apply(a);
		assertTrue(c.moveToFirst());
		// The two columns are joined with "|", as in "Apple|AAPL" for the stock test.
		assertEquals(stored, c.getString(c.getColumnIndexOrThrow(columns[0])) + "|" + c.getString(c.getColumnIndexOrThrow(columns[1])));
		list.getChildAt(0).performLongClick();
		// The long press opens a menu whose first item deletes the row from both the list and the
		// database.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, fetch.apply(a).getCount());
	}

	/** Clicks the preference with the key in the screen's list, as a tap does. */
	private static void click(PreferenceActivity a, String key) {
		PreferenceScreen screen = a.getPreferenceScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			// Matched by key rather than by object; the click goes straight to onItemClick, with
			// no view and no idling.
			if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
				screen.onItemClick(null, null, i, 0);
			}
		}
	}

	@Test
	public void stocks() {
		addAndDelete(StockPreferences.class, R.id.stocks, new int[] { R.id.name, R.id.symbol },
				new String[] { "Apple", "AAPL" }, R.id.stock_symbol, "AAPL",
				a -> { StockDbAdapter db = new StockDbAdapter(a).open(); Cursor c = db.fetchStocks(); db.close(); return c; }, "Apple|AAPL", "name", "symbol");
	}

	@Test
	public void reusedStockRowShowsTheNameThatTheLastRowHid() {
		// IBM is stored with an empty name and AAPL with one; the list shows IBM first, with its
		// name view gone.
		StockDbAdapter db = new StockDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createStock("IBM", "");
		db.createStock("AAPL", "Apple");
		db.close();
		Activity a = Robolectric.buildActivity(StockPreferences.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.stocks);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.stock_name).getVisibility());
		// Passing row 0 back in as convertView checks that the adapter makes the name visible
		// again for a row that has a name.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, row, list).findViewById(R.id.stock_name).getVisibility());
	}

	@Test
	public void rssFeeds() {
		addAndDelete(RSSPreferences.class, R.id.rss_feeds, new int[] { R.id.name, R.id.url },
				new String[] { "Local", "http://127.0.0.1/feed" }, R.id.feed_url, "http://127.0.0.1/feed",
				a -> { RSSDbAdapter db = new RSSDbAdapter(a).open(); Cursor c = db.fetchRSSFeeds(); db.close(); return c; }, "Local|http://127.0.0.1/feed", "name", "url");
	}

	@Test
	public void httpRequests() {
		// type_post has no text to set, so its value is null and it is clicked; the row then shows
		// "post".
		addAndDelete(HTTPRequestsPreferences.class, R.id.http_requests, new int[] { R.id.url, R.id.type_post },
				new String[] { "http://127.0.0.1/hook", null }, R.id.http_requst_type, "post",
				a -> { HTTPRequestDbAdapter db = new HTTPRequestDbAdapter(a).open(); Cursor c = db.fetchHTTPRequests(); db.close(); return c; }, "http://127.0.0.1/hook|post", "url", "type");
	}

	@Test
	public void stockSettingsFromTheStocksMenuStoreTheIndexSwitches() {
		Activity stocks = Robolectric.buildActivity(StockPreferences.class).setup().get();
		// Item 1 of the stocks menu starts StockSettings.
		menu(stocks, 1);
		Intent intent = shadowOf(stocks).getNextStartedActivity();
		StockSettings settings = Robolectric.buildActivity(StockSettings.class, intent).setup().get();
		for (String key : new String[] { "dow", "s_and_p", "nasdaq" }) {
			click(settings, key);
		}
		SharedPreferences prefs = settings.getSharedPreferences("smarter_alarm_preferences", 0);
		// Each click flips StockModule's default (dow and nasdaq on, s_and_p off).
		assertEquals("false true false", prefs.getBoolean("dow", true) + " " + prefs.getBoolean("s_and_p", false)
				+ " " + prefs.getBoolean("nasdaq", true));
	}

	@Test
	public void teamsTickedInEachLeagueScreenAreReported() throws Exception {
		// league entry, its screen, the name the feed gives, the preference key
		Object[][] leagues = {
				{ "nba", NBAPreferences.class, "LA Lakers", "Los Angeles Lakers" },
				{ "nhl", NHLPreferences.class, "NJ Devils", "New Jersey Devils" },
				{ "mlb", MLBPreferences.class, "Oakland A's", "Oakland Athletics" },
				{ "nfl", NFLPreferences.class, "NY Jets", "New York Jets" },
				{ "ncaa_football", NCAAFootballPreferences.class, "Texas A&M", "Texas A&M" } };
		TestServer server = new TestServer().asProxy();
		SportsPreferences sports = Robolectric.buildActivity(SportsPreferences.class).setup().get();
		for (Object[] league : leagues) {
			// The key replaces underscores with "+", so ncaa_football is answered at
			// "scores/ncaa+football.json"; each answer holds a game the ticked team wins 3 to 2
			// over Rivals and a game of an unticked team.
			server.answer("scores/" + ((String) league[0]).replace("_", "+") + ".json", "[{\"away_team\":{\"name\":\"" + league[2]
					+ "\",\"score\":\"3\"},\"home_team\":{\"name\":\"Rivals\",\"score\":\"2\"}},"
					+ "{\"away_team\":{\"name\":\"Unticked\",\"score\":\"1\"},\"home_team\":{\"name\":\"Others\",\"score\":\"0\"}}]");
			click(sports, (String) league[0]);
			Intent intent = shadowOf(sports).getNextStartedActivity();
			assertEquals(((Class<?>) league[1]).getName(), intent.getComponent().getClassName());
			// The team's preference key is its full name, and clicking it in the league screen
			// ticks it.
			click(Robolectric.buildActivity((Class<? extends PreferenceActivity>) league[1], intent).setup().get(), (String) league[3]);
		}
		SharedPreferences prefs = sports.getSharedPreferences("smarter_alarm_preferences", 0);
		prefs.edit().putBoolean("sports_scores_enabled", true).commit();
		new SportsModule(sports, prefs, 1).cacheInformation(false);
		// The module stores its report later, so the looper is idled until the key appears.
		TestServer.idleUntil(() -> prefs.contains(SportsModule.KEY_SPORTS_SCORES_INFORMATION));
		server.stop();
		String information = prefs.getString(SportsModule.KEY_SPORTS_SCORES_INFORMATION, "");
		for (Object[] league : leagues) {
			// Each line comes from sport_info with the team's full name from its key, even though
			// the feed uses a short name; for example, "LA Lakers" is reported as "Los Angeles
			// Lakers".
			assertTrue(information, information.contains(sports.getString(R.string.sport_info, league[3], "Rivals", "3", "2")));
		}
		// Games without a ticked team are left out of the report.
		assertFalse(information.contains("Unticked"));
	}
}
