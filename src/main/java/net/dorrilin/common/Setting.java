/*
 * Names every stored setting and maps each to its preference key, which is either a key given in
 * the constructor or else the constant's own name. SettingsManager builds its storage keys from
 * getKey, and fromKey turns a stored key back into its constant.
 */
package net.dorrilin.common;

/** Every stored setting. A setting whose name ends in V takes an extra key part; the key-built ones ("news_selected" and the like) are found by fromKey. */
public enum Setting {
	AlertTriggers, AppVersion, AuthToken, BusinessTagV, BusinessTypes, BusinessesTagsV, BusinessesV,
	CafeteriaMenusSelected, CalendarDefaultViewNativeV, CalendarNativeListViewV, CalendarTracks, CalendarV,
	CalendarsSelectedNativeV, CalendarsWebSelectedV, CanConfigureAlerts, DeveloperMode, DirectoryInfo,
	FacebookLogin, FlyerGridView, FlyerOrgIDs, GcmToken, GoogleLogin, GroupEventsByTime, HasEula,
	InboxFollowing, LastHomeInfoRequestDateTime, LastResourcesOrgID, LoginField, LoginForced, LoginHelpText,
	LoginID, LoginOrganization, MarketplaceOrgIDs, MarketplaceSource, MarqueeEntryIDs, MediaGridView,
	MediaSourcesSelected, MyAccountID, MyEventsEnabled, MyOrgs, NativeCalendarsV, OrgsWithResources("orgsWithResources"),
	OverriddenStaleThreshold, Permissions, PersonID, ProtectedSourceTypes, PublicInfoEnabled,
	ReachBadgeCount, RequestedHomeInfoAfterLoggingIn, ResendOTP, ReturnSelectedSources, SamlEnabledCommunity, SamlSsoLabel, SamlSsoUrl,
	SelectedLanguageID, SelectedLanguageName, ServerUrl, SetupWizardShown, SharePopupLaunchCount,
	SharePopupShown, ShowForgotPassword, SingleBusinessTypeID, Super, SuperBio, TracksEventsV,
	TimeZone, TranslationLanguages, VirtualHost, WebCalendarsMultipleV, WebCalendarsV, WebRecentV,
	NewsSelected("news_selected"), SportsSelected("sports_selected"), SuperSelected("super_selected"),
	NewsEntries("news_entries"), SportsEntries("sports_entries"), SuperEntries("super_entries"),
	SportScoreOrgs("SPORTSCORE_orgs"), SportWebsiteOrgs("SPORTWEBSITE_orgs"),
	SportScoreRecent("SPORTSCORE_recent"), SportWebsiteRecent("SPORTWEBSITE_recent");

	/**
	 * Null for constants declared without a key, so getKey falls back to name(); for example,
	 * AuthToken stores under "AuthToken" and NewsSelected under "news_selected".
	 */
	private final String key;

	Setting() {
		key = null;
	}

	Setting(String key) {
		this.key = key;
	}

	public String getKey() {
		return key != null ? key : name();
	}

	/**
	 * Scans all constants for an exact, case-sensitive match with getKey. "NewsSelected" throws
	 * here because that constant's key is "news_selected". A key with a part appended, such as
	 * "CalendarV_3", also throws.
	 */
	public static Setting fromKey(String key) {
		for(Setting s : values())
			if(s.getKey().equals(key)) return s;
		throw new IllegalArgumentException("No setting " + key);
	}
}
