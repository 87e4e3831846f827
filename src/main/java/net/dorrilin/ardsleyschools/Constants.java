/*
 * Holds the community module's constants on top of the shared net.dorrilin.common.Constants:
 * OAuth2 endpoint and client settings, broadcast action names, calendar and feed type strings, and
 * list item view types.
 */
package net.dorrilin.ardsleyschools;

import net.dorrilin.common.PLApplication;

/**
 * Constants for the community-specific stuff: broadcast actions, calendar and
 * feed types, OAuth2 settings and list item view types.
 */

public class Constants extends net.dorrilin.common.Constants {

    /** Request to get a OAuth2 authorization code. */
    public final static String OAUTH2_ENDPOINT = "https://accounts.google.com/o/oauth2/";
    /**
     * Two scopes in one space-separated string, the form OAuth2 expects for its scope parameter.
     */
    public final static String OAUTH2_SCOPE = "https://www.googleapis.com/auth/userinfo.profile " +
            "https://www.googleapis.com/auth/userinfo.email";

    /**
     * Read from string resources during class initialization, so PLApplication.getContext() must
     * return a context by the time this value is first read.
     */
    public static final String GOOGLE_CLIENT_ID = PLApplication.getContext().getResources().getString(R.string.google_client_id);
    public static final String GOOGLE_CLIENT_SECRET = PLApplication.getContext().getResources().getString(R.string.google_client_secret);

    /**
     * The out-of-band redirect URI, under which the authorization code is shown to the user
     * instead of being sent to a web address.
     */
    public final static String OAUTH2_REDIRECT = "urn:ietf:wg:oauth:2.0:oob";

    public final static String BROADCAST_CALENDAR_CHANGED = "BROADCAST_CALENDAR_CHANGED";
    public final static String BROADCAST_COMMUNITY_REACH_UPDATED = "BROADCAST_COMMUNITY_REACH_UPDATED";
    public final static String BROADCAST_FLYER_CHANGED = "BROADCAST_FLYER_CHANGED";
    public final static String BROADCAST_INBOX_CHANGED = "BROADCAST_INBOX_CHANGED";
    public final static String BROADCAST_MEDIA_CHANGED = "BROADCAST_MEDIA_CHANGED";
    public final static String BROADCAST_MENUS_CHANGED = "BROADCAST_MENUS_CHANGED";
    public final static String BROADCAST_MARKETPLACE_CHANGED = "BROADCAST_MARKETPLACE_CHANGED";
    public final static String BROADCAST_NEWS_CHANGED = "BROADCAST_NEWS_CHANGED";
    public final static String BROADCAST_SPORTS_CHANGED = "BROADCAST_SPORTS_CHANGED";

    /**
     * NATIVE and WEB are the type column values that CommunityDataUtil filters on when pruning
     * calendars.
     */
    public final static String CALENDAR_NATIVE = "NATIVE";
    public final static String CALENDAR_NATIVE_LIST = "LIST";
    public final static String CALENDAR_NATIVE_MONTH = "MONTH";
    public final static String CALENDAR_WEB = "WEB";

    public final static String SPORT_SITES = "SPORTWEBSITE";
    public final static String SPORT_SCORES = "SPORTSCORE";

    public static final int MASH_ID_NEWS = 1;
    public static final int MASH_ID_SPORTS = 2;
    public static final int MASH_ID_SUPER = 3;
    
    /**
     * View type numbers for list items; they must stay distinct from each other.
     */
    public static final int VALUE_ORG = 10;
    public static final int VALUE_HEADER = 11;

}
