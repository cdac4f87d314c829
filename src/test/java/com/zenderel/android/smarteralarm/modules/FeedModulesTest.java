/*
 * Runs the feed-reading modules against a local TestServer and checks two things. One is the text
 * each module caches, with its " . . . . " pauses. The other is the exact list of requests the
 * server saw, each recorded as the method followed by the absolute URL. run registers for the
 * module's finished broadcast, calls cacheInformation and waits for that broadcast before reading
 * the cached text. Paths the server has no answer for stand in for failing feeds, and the expected
 * text shows the modules skip them and go on. The last test disables every module, with stale
 * cached text, and checks that none sends a request.
 */
package com.zenderel.android.smarteralarm.modules;

import static com.zenderel.android.smarteralarm.modules.ModuleRun.ID;
import static com.zenderel.android.smarteralarm.modules.ModuleRun.rss;
import static com.zenderel.android.smarteralarm.modules.ModuleRun.run;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenderel.android.smarteralarm.TestServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The modules that read fixed http:// feeds or user-entered URLs, each as the service creates it. */
@RunWith(RobolectricTestRunner.class)
public class FeedModulesTest {
	/**
	 * Requests are recorded with their absolute URL, so expected news requests are built on this
	 * prefix.
	 */
	private static final String NEWS = "GET http://news.google.com/news?";

	private TestServer mServer;
	private Context mContext;
	private SharedPreferences mPrefs;

	@Before
	public void setUp() throws Exception {
		mServer = new TestServer().asProxy();
		mContext = RuntimeEnvironment.getApplication();
		mPrefs = ModuleRun.prefs();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * The modules are given ArrayLists, so the varargs are copied into one.
	 */
	private static ArrayList<String> list(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	@Test
	public void newsReadsTheTopHeadlines() {
		// The source suffix after the last " - " is dropped, and only three of the four headlines
		// are read by default.
		mServer.answer("topic=h", rss("Storm hits the coast - Daily Paper", "Markets close higher today", "Rain expected this weekend", "A fourth headline here"));
		String text = run(new NewsModule(mContext, mPrefs, ID), NewsModule.KEY_NEWS_INFORMATION);
		assertEquals("Today's news. . . . Storm hits the coast. . . . Markets close higher today. . . . Rain expected this weekend. . . . ", text);
		// With no preferences, the US edition and only the top-headlines topic (topic=h) are
		// fetched.
		assertEquals(Arrays.asList(NEWS + "ned=us&output=rss&topic=h"), mServer.requests);
	}

	@Test
	public void newsTakesTheSearchTermFirstAndMovesPastAFailingFeed() {
		mPrefs.edit().putString("custom_news_search_term", "mars rover").putBoolean("world_enabled", true)
				.putString("news_items_per_topic", "2").putString("preferred_news_language_and_region", "uk").commit();
		// The search results are read first, with two items per topic. Only the trailing " - Space
		// Desk" is cut from the first title, "Too short" is skipped, and the third story falls
		// beyond the limit. The unanswered top-headlines request fails, and the world topic is
		// still read.
		mServer.answer("q=mars", rss("Rover finds ice - on Mars - Space Desk", "Too short", "Second rover story today", "Third story never read"))
				.answer("topic=w", rss("Talks resume in Geneva - Wire"));
		String text = run(new NewsModule(mContext, mPrefs, ID), NewsModule.KEY_NEWS_INFORMATION);
		assertEquals("Today's news. . . . Rover finds ice - on Mars. . . . Second rover story today. . . . Talks resume in Geneva. . . . ", text);
		// The search query has its space encoded as "+", and the search request carries no edition
		// while the topic requests use "uk".
		assertEquals(Arrays.asList(NEWS + "output=rss&q=mars+rover", NEWS + "ned=uk&output=rss&topic=h",
				NEWS + "ned=uk&output=rss&topic=w"), mServer.requests);
	}

	@Test
	public void stocksReadTheChosenIndicesAndTheTableStocks() {
		// Dow Jones is on by default, S&P is switched on and NASDAQ off; NASDAQ is still requested
		// but not spoken.
		mPrefs.edit().putBoolean("s_and_p", true).putBoolean("nasdaq", false).commit();
		// The body keeps the "// " prefix in front of the JSON array.
		mServer.answer("finance/info", "// [{\"t\":\".DJI\",\"l\":\"10,500.25\",\"c\":\"+120.50\",\"cp\":\"+1.16\"},"
				+ "{\"t\":\".INX\",\"l\":\"1,100.10\",\"c\":\"-5.20\",\"cp\":\"-0.47\"},{\"t\":\".IXIC\",\"l\":\"2,200.00\",\"c\":\"+1.00\",\"cp\":\"+0.05\"},"
				+ "{\"t\":\"GOOG\",\"l\":\"500.00\",\"c\":\"-2.50\",\"cp\":\"-0.50\"},{\"t\":\"AAPL\",\"l\":\"250.00\",\"c\":\"0.00\",\"cp\":\"0.00\"}]");
		String text = run(new StockModule(mContext, mPrefs, ID, list("GOOG", "AAPL"), list("Google", "Apple")), StockModule.KEY_STOCK_INFORMATION);
		// The sign of the change picks the wording: "+120.50" is up, "-5.20" is down, "0.00" is
		// unchanged.
		assertEquals("The Dow Jones is up 120.50 points, or 1.16 percent. . . . The S&P 500 is down 5.20 points, or 0.47 percent. . . . "
				+ "Google is down 2.50 to 500.00, or 0.50 percent. . . . Apple is unchanged 0.00 to 250.00, or 0.00 percent. . . . ", text);
		assertEquals("GET http://finance.google.com/finance/info?client=ig&q=INDEXDJX%3A.DJI%2CINDEXSP%3A.INX%2CINDEXNASDAQ%3A.IXIC%2CGOOG%2CAAPL",
				mServer.requests.get(0));
	}

	@Test
	public void historyReadsTheFirstEvent() {
		mPrefs.edit().putBoolean("history_enabled", true).commit();
		// Only the first item is read; "A later event" must not appear.
		mServer.answer("GET http://www.history.com/this-day-in-history/rss", rss("The first moon landing", "A later event"));
		assertEquals("On this day in history: The first moon landing", run(new HistoryModule(mContext, mPrefs, ID), HistoryModule.KEY_HISTORY_INFORMATION));
	}

	@Test
	public void quotesReadNumberQuotesAuthorsAndQuotes() {
		mPrefs.edit().putBoolean("quotes_enabled", true).putString("number_quotes", "2").commit();
		// Each item's title is the author and its description the quote; number_quotes "2" leaves
		// the third unread.
		mServer.answer("GET http://www.brainyquote.com/link/quotebr.rss", rss("Ann Author|Less is more", "Ben Writer|Time flies", "Cy Unread|Never read"));
		assertEquals("Quotes of the day. . . . Ann Author once said Less is more. . . Ben Writer once said Time flies. . . ",
				run(new QuotesModule(mContext, mPrefs, ID), QuotesModule.KEY_QUOTES_INFORMATION));
	}

	/**
	 * A league-feed game as JSON, with the scores as strings.
	 */
	private static String game(String away, int awayScore, String home, int homeScore) {
		return "{\"away_team\":{\"name\":\"" + away + "\",\"score\":\"" + awayScore + "\"},\"home_team\":{\"name\":\""
				+ home + "\",\"score\":\"" + homeScore + "\"}}";
	}

	@Test
	public void sportsReadTheFollowedTeamsOfEachLeague() {
		// Teams are followed by their full name, while the feeds use short forms such as "LA
		// Lakers" that the module must match.
		mPrefs.edit().putBoolean("sports_scores_enabled", true).putBoolean("Los Angeles Lakers", true)
				.putBoolean("New York Rangers", true).putBoolean("San Francisco Giants", true).commit();
		mServer.answer("/nba.json", "[" + game("LA Lakers", 101, "Boston Celtics", 99) + "," + game("Utah Jazz", 90, "Miami Heat", 80) + "]")
				.answer("/nhl.json", "[" + game("NY Rangers", 2, "NJ Devils", 2) + "]")
				.answer("/mlb.json", "[" + game("SD Padres", 1, "SF Giants", 4) + "]")
				.answer("/ncaa+football.json", "[]");
		// Games without a followed team, such as the second basketball game, are left out, and the
		// tie is read with "tied" instead of "beat".
		assertEquals("Yesterday's scores. . . . The Los Angeles Lakers beat the Boston Celtics 101 to 99. . . . "
				+ "The New Jersey Devils and the New York Rangers tied 2 to 2. . . . The San Francisco Giants beat the San Diego Padres 4 to 1. . . . ",
				run(new SportsModule(mContext, mPrefs, ID), SportsModule.KEY_SPORTS_SCORES_INFORMATION));
		// Five league feeds are fetched, one of them unanswered; the last is the college football
		// feed, answered with an empty list.
		assertEquals(5, mServer.requests.size());
		assertEquals("GET http://scores.example/scores/ncaa+football.json", mServer.requests.get(4));
	}

	@Test
	public void sportsSayNoneOfTheTeamsPlayed() {
		mPrefs.edit().putBoolean("sports_scores_enabled", true).putBoolean("Boston Celtics", true).commit();
		mServer.answer("/nba.json", "[" + game("Utah Jazz", 90, "Miami Heat", 80) + "]");
		// A followed team with no game in the feed gives the "None of your teams played" sentence.
		assertEquals("None of your teams played yesterday. . . . ", run(new SportsModule(mContext, mPrefs, ID), SportsModule.KEY_SPORTS_SCORES_INFORMATION));
	}

	@Test
	public void rssReadsTheTableFeedsInOrder() {
		// stories_per_topic "2" caps the tech feed at two stories.
		mPrefs.edit().putString("stories_per_topic", "2").commit();
		mServer.answer("/tech", rss("Chip news", "Phone news", "Unread news")).answer("/plain",
				"<!DOCTYPE rss PUBLIC \"-//Netscape Communications//DTD RSS 0.91//EN\" \"http://my.netscape.com/publish/formats/rss-0.91.dtd\">"
				+ rss("Untitled feed story"));
		// The leading space on the first URL is trimmed, as the recorded request shows. "/gone"
		// has no answer and is skipped. "/plain" carries a DOCTYPE, and its empty title means its
		// story has no "Title:" prefix.
		String text = run(new RSSModule(mContext, mPrefs, ID, list(" " + mServer.url("/tech"), mServer.url("/gone"), mServer.url("/plain")),
				list("Tech", "Gone", "")), RSSModule.KEY_RSS_INFORMATION);
		assertEquals("Your news feeds. . . . Tech: Chip news. . . . Phone news. . . . Untitled feed story. . . . ", text);
		assertEquals(Arrays.asList("GET " + mServer.url("/tech"), "GET " + mServer.url("/gone"), "GET " + mServer.url("/plain")), mServer.requests);
	}

	@Test
	public void httpRequestsAreFiredInTurnAndSayNothing() {
		mServer.answer("/wake", "ok").answer("/lights", "ok");
		// The "put" entry sends no request, while the lowercase "post" goes out as POST.
		String text = run(new HTTPRequestsModule(mContext, mPrefs, ID, list(mServer.url("/wake"), mServer.url("/odd"), mServer.url("/lights")),
				list("GET", "put", "post")), HTTPRequestsModule.KEY_HTTP_REQUESTS_INFORMATION);
		// Requests are sent for their side effects only, so the cached text is empty.
		assertEquals("", text);
		assertEquals(Arrays.asList("GET " + mServer.url("/wake"), "POST " + mServer.url("/lights")), mServer.requests);
	}

	@Test
	public void disabledModulesCacheNothingAndStillReport() {
		AlarmModule[] modules = {new NewsModule(mContext, mPrefs, ID), new StockModule(mContext, mPrefs, ID, list("GOOG"), list("Google")),
				new HistoryModule(mContext, mPrefs, ID), new QuotesModule(mContext, mPrefs, ID), new SportsModule(mContext, mPrefs, ID),
				new RSSModule(mContext, mPrefs, ID, list(mServer.url("/a")), list("A")),
				new HTTPRequestsModule(mContext, mPrefs, ID, list(mServer.url("/a")), list("GET")), new GMailModule(mContext, mPrefs, ID),
				new BirthdayModule(mContext, mPrefs, ID), new CalendarModule(mContext, mPrefs, ID)};
		// Each module is switched off through the preference "<name>_enabled".
		String[] enabled = {"news", "stock", "history", "quotes", "sports_scores", "generic_rss_feeds", "http_requests", "gmail", "birthday", "calendar"};
		String[] keys = {NewsModule.KEY_NEWS_INFORMATION, StockModule.KEY_STOCK_INFORMATION, HistoryModule.KEY_HISTORY_INFORMATION,
				QuotesModule.KEY_QUOTES_INFORMATION, SportsModule.KEY_SPORTS_SCORES_INFORMATION, RSSModule.KEY_RSS_INFORMATION,
				HTTPRequestsModule.KEY_HTTP_REQUESTS_INFORMATION, GMailModule.KEY_GMAIL_INFORMATION,
				BirthdayModule.KEY_BIRTHDAY_INFORMATION, CalendarModule.KEY_CALENDAR_INFORMATION};
		for (int i = 0; i < modules.length; i++) {
			// A stale "old" value is cached first, so the check proves the disabled module
			// overwrites it with an empty string and still sends its finished broadcast, which run
			// waits for.
			mPrefs.edit().putBoolean(enabled[i] + "_enabled", false).putString(keys[i], "old").commit();
			assertEquals(keys[i], "", run(modules[i], keys[i]));
		}
		assertEquals(0, mServer.requests.size());
	}
}
