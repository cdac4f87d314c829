/*
 * Fetches scores for a fixed list of leagues one at a time and stores a digest of games involving
 * teams the user follows. cacheInformation pops the next league and starts a background GET for
 * its JSON. mHandler passes any RESPONSE string to parseJSONResult, which adds a SportInfo for
 * each followed game and calls cacheInformation again. Once every league has been requested, the
 * summaries are committed under KEY_SPORTS_SCORES_INFORMATION and broadcastModuleFinished is
 * called if requested. parseXMLResult reads an XML scores layout and keeps only games dated
 * yesterday.
 */
package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.zenderel.android.network.HTTPRequestHelper;
import com.zenderel.android.smarteralarmfull.R;

import java.io.StringReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.ResponseHandler;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SportsModule extends AlarmModule {
    public static final String V1_APP_ID = "YOUR_FANFEEDR_APP_ID";
    public static final String V1_API_ENDPOINT = "http://api.fanfeedr.com/basic/v1/scores";
    /**
     * APP_ID and API_ENDPOINT are static, so every instance shares them, and each constructor call
     * overwrites API_ENDPOINT with the V2 endpoint.
     */
    public static String APP_ID;
    public static String API_ENDPOINT;
    public static final int VERSION = 2;
    public static final String V2_API_ENDPOINT = "http://scores.example/scores";
    
    /**
     * Leagues still to be requested, consumed from the front. Nothing refills the list, so once it
     * is empty, later calls only rewrite the stored text from the games already gathered.
     */
    private ArrayList<String> mLeagues;
    private Handler mHandler;
    /**
     * Collects followed games from every league. It is created once and only appended to.
     */
    private ArrayList<SportInfo> mSportInfos;
    
    private static String GAME_ELEM = "game";
    private static String RESOURCE_ELEM = "resource";
    private static String TEAM_ELEM = "team";
    private static String CITY_NAME_ELEM = "city_name";
    private static String TITLE_ELEM = "title";
    private static String SCORE_ELEM = "score";
    
    private boolean mBroadcastOnUpdate = false;
    
    public static final String KEY_SPORTS_SCORES_PRIORITY = "sports_priority";
    public static final String KEY_SPORTS_SCORES_INFORMATION = "sports_information";
    
    public SportsModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
        super(context, sharedPreferences, serviceId);
        
        API_ENDPOINT = V2_API_ENDPOINT;
        
        // Bound to the constructing thread's Looper, so parsing and the next request start run
        // there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData().containsKey("RESPONSE")) {
                    String bundleResult = msg.getData().getString("RESPONSE");
                    parseJSONResult(bundleResult);
                }
            }
        };
        
        mSportInfos = new ArrayList<SportInfo>();
        
        // Requested in this order, and each name becomes one URL path segment.
        mLeagues = new ArrayList<String>();
        mLeagues.add("nba");
        mLeagues.add("nhl");
        mLeagues.add("mlb");
        mLeagues.add("nfl");
        mLeagues.add("ncaa football");
    }
    
    /**
     * Handles one league per call: the request thread starts here, and the chain resumes when the
     * response reaches mHandler and parseJSONResult calls back.
     */
    public void cacheInformation(boolean broadcastOnUpdate) {
        mBroadcastOnUpdate = broadcastOnUpdate;
        
        if (mSharedPreferences.getBoolean("sports_scores_enabled", false)) {
            // Fetch the scores of one league at a time
            if (mLeagues.size() > 0) {
                final String league = mLeagues.remove(0);
                final ResponseHandler<String> responseHandler =
                    HTTPRequestHelper.getResponseHandlerInstance(mHandler);
                Thread requestThread = new Thread() {
                    @Override
                    public void run() {
                        HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
                        try {
                            // URLEncoder uses form encoding, so "ncaa football" becomes the
                            // segment "ncaa+football.json" and "nba" becomes "nba.json".
                            helper.performGet(
                                    API_ENDPOINT + "/" + URLEncoder.encode(league, "UTF-8") + ".json",
                                    null, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                requestThread.start();
            } else {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString(KEY_SPORTS_SCORES_INFORMATION, getInformation());
                editor.commit();
                
                if (mBroadcastOnUpdate) {
                    broadcastModuleFinished();
                }
            }
        } else {
            // Disabled scores clear the stored text rather than keeping an old digest.
            putEmptyInformation();
        }
    }
    
    private void putEmptyInformation() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_SPORTS_SCORES_INFORMATION, "");
        editor.commit();
        if (mBroadcastOnUpdate) {
            broadcastModuleFinished();
        }
    }
    
    private String getInformation() {
        String information = "";
        
        // hasInformation only checks for null, and mSportInfos is set in the constructor and never
        // reassigned. An empty list therefore yields the no-teams-played text instead of "", and a
        // non-empty one yields the heading followed by every game summary.
        if (hasInformation()) {
            if (mSportInfos.size() == 0) {
                information += mContext.getString(R.string.no_teams_played);
            } else {
                information += mContext.getString(R.string.yesterdays_scores);
                
                for (int i = 0; i < mSportInfos.size(); i++) {
                    information += mSportInfos.get(i).mSummary;
                }
            }
        }
        
        return information;
    }
    
    private boolean hasInformation() {
        return (mSportInfos != null);
    }
    
    private void parseJSONResult(String jsonString) {
        try {
            JSONArray scores = new JSONArray(jsonString);
            for (int i = 0; i < scores.length(); i++) {
                // Each game has its own try, so a game with a missing field or a non-numeric score
                // is skipped without dropping the rest of the array.
                try {
                    // Names pass through expandName before being used as preference keys, so a
                    // followed team's boolean must be stored under the expanded name; for example,
                    // "LA X" is looked up as "Los Angeles X".
                    String awayTeam = expandName(scores.getJSONObject(i).getJSONObject("away_team").getString("name"));
                    String homeTeam = expandName(scores.getJSONObject(i).getJSONObject("home_team").getString("name"));
                    if (mSharedPreferences.getBoolean(awayTeam, false) ||
                            mSharedPreferences.getBoolean(homeTeam, false)) {
                        String awayTeamScore = scores.getJSONObject(i).getJSONObject("away_team").getString("score");
                        String homeTeamScore = scores.getJSONObject(i).getJSONObject("home_team").getString("score");
                        // Scores are parsed only for the comparison, and the strings themselves
                        // are stored. Away counts as the winner only when strictly higher: away 2
                        // against home 5 puts home first, and a 4 to 4 tie also puts home first,
                        // which SportInfo reports with its tied wording.
                        if (Integer.parseInt(awayTeamScore) > Integer.parseInt(homeTeamScore)) {
                            mSportInfos.add(new SportInfo(mContext.getResources(),
                                    awayTeam, homeTeam, awayTeamScore, homeTeamScore, ""));
                        } else {
                            mSportInfos.add(new SportInfo(mContext.getResources(),
                                    homeTeam, awayTeam, homeTeamScore, awayTeamScore, ""));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Called even when the response is not a JSON array, so the chain still moves on to the
        // next league.
        cacheInformation(mBroadcastOnUpdate);
    }
    
    /**
     * For each game element, this reads the date from the resource child's text and takes the team
     * children as away and home. Only games dated yesterday that involve a followed team are kept,
     * and the date string is passed to SportInfo as the time.
     */
    private void parseXMLResult(String xmlString) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(new InputSource(new StringReader(xmlString)));
            Element elem = dom.getDocumentElement();
            
            // Checking time constraints
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            // Every field below the day is cleared so this equals a parsed "yyyy/MM/dd" date,
            // which lands on local midnight. Both calendars come from getInstance with the same
            // settings, so Calendar.equals then matches exactly yesterday's games.
            yesterday.set(Calendar.HOUR_OF_DAY, 0);
            yesterday.set(Calendar.MINUTE, 0);
            yesterday.set(Calendar.SECOND, 0);
            yesterday.set(Calendar.MILLISECOND, 0);
            
            NodeList games = elem.getElementsByTagName(GAME_ELEM);

            if (games != null) {
                for (int i = 0; i < games.getLength(); i++) {
                    Element game = (Element) games.item(i);
                    
                    NodeList gameChildren = game.getChildNodes();
                    Date date = null;
                    String dateString = null;
                    Element awayTeam = null;
                    Element homeTeam = null;
                    // Only direct children are scanned. The first team element becomes away and
                    // any later one overwrites homeTeam, so with exactly two teams the second is
                    // home.
                    for (int j = 0; j < gameChildren.getLength(); j++) {
                        if (gameChildren.item(j) instanceof Element) {
                            Element gameChild = (Element) gameChildren.item(j);
                            
                            if (gameChild.getTagName().equals(RESOURCE_ELEM)) {
                                // Parse data
                                dateString = parseEventUriToDate(gameChild.getFirstChild().getNodeValue());
                                // Locale.US keeps parsing independent of the device locale. A date
                                // that does not match throws ParseException, which the outer catch
                                // takes, ending the pass over the whole document.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                                date = dateFormat.parse(dateString);
                            }
                            
                            if (gameChild.getTagName().equals(TEAM_ELEM)) {
                                if (awayTeam == null) {
                                    awayTeam = gameChild;
                                } else {
                                    homeTeam = gameChild;
                                }
                            }
                        }
                    }
                    
                    if (date != null) {
                        Calendar gameCalendar = Calendar.getInstance();
                        gameCalendar.setTime(date);
                        
                        // Names are built as city plus title, so city_name "Springfield" and title
                        // "Hawks" give "Springfield Hawks". A missing team, city, title or score
                        // element throws, and only the outer catch handles it, which stops the
                        // loop.
                        if (gameCalendar.equals(yesterday)) {
                            // Correct date
                            String awayTeamName = awayTeam.getElementsByTagName(CITY_NAME_ELEM).item(0).getFirstChild().getNodeValue()
                                + " " + awayTeam.getElementsByTagName(TITLE_ELEM).item(0).getFirstChild().getNodeValue();
                            String homeTeamName = homeTeam.getElementsByTagName(CITY_NAME_ELEM).item(0).getFirstChild().getNodeValue()
                                + " " + homeTeam.getElementsByTagName(TITLE_ELEM).item(0).getFirstChild().getNodeValue();
                            if (mSharedPreferences.getBoolean(awayTeamName, false) ||
                                    mSharedPreferences.getBoolean(homeTeamName, false)) {
                                String awayTeamScore = awayTeam.getElementsByTagName(SCORE_ELEM).item(0).getFirstChild().getNodeValue();
                                String homeTeamScore = homeTeam.getElementsByTagName(SCORE_ELEM).item(0).getFirstChild().getNodeValue();
                                if (Integer.parseInt(awayTeamScore) > Integer.parseInt(homeTeamScore)) {
                                    mSportInfos.add(new SportInfo(mContext.getResources(),
                                            awayTeamName, homeTeamName, awayTeamScore, homeTeamScore, dateString));
                                } else {
                                    mSportInfos.add(new SportInfo(mContext.getResources(),
                                            homeTeamName, awayTeamName, homeTeamScore, awayTeamScore, dateString));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Continues the league chain whatever the parse outcome.
        cacheInformation(mBroadcastOnUpdate);
    }
    
    /**
     * Splits on "/" and joins segments 3 to 5, so "a/b/c/2011/03/09/game" yields "2011/03/09". A
     * value with fewer than six segments throws ArrayIndexOutOfBoundsException.
     */
    private static String parseEventUriToDate(String uri) {
        String[] splitUri = uri.split("\\/");
        return splitUri[3] + "/" + splitUri[4] + "/" + splitUri[5];
    }
    
    /**
     * Each rule is anchored. The city abbreviations match only at the start and only when followed
     * by whitespace, and the A's rule matches only at the end. So "LA X" becomes "Los Angeles X",
     * "LAX Y" is unchanged, and "X A's" becomes "X Athletics".
     */
    private static String expandName(String name) {
        return name.replaceAll("^LA\\s", "Los Angeles ")
            .replaceAll("^NY\\s", "New York ")
            .replaceAll("^NJ\\s", "New Jersey ")
            .replaceAll("^SF\\s", "San Francisco ")
            .replaceAll("^SD\\s", "San Diego ")
            .replaceAll("\\sA's$", " Athletics");
    }
}
