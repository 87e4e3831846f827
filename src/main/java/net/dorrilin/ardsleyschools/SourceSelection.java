package net.dorrilin.ardsleyschools;

import java.util.EnumSet;
import java.util.Set;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

/** The screen on which the user chooses which schools' sources to follow, for the types it is started with. */
public class SourceSelection extends PLActivity {

	/** Each kind of source, and the setting its selection is kept in (as PLUtil.SelectOrgsSourcesTask writes it). */
	public enum SourceType {
		CALENDAR(Setting.CalendarsSelectedNativeV, ""),
		CAFETERIA(Setting.CalendarsSelectedNativeV, "_CAFETERIA"),
		MEDIA(Setting.MediaSourcesSelected, null),
		NEWS(Setting.NewsSelected, null),
		SPORTS(Setting.SportsSelected, null),
		NOTIFICATIONS(Setting.InboxFollowing, null),
		FLYERS(Setting.FlyerOrgIDs, null),
		MARKETPLACE(Setting.MarketplaceOrgIDs, null),
		MENUS(Setting.CafeteriaMenusSelected, null);

		private final Setting setting;
		private final String keyPart;

		SourceType(Setting setting, String keyPart) {
			this.setting = setting;
			this.keyPart = keyPart;
		}

		/** The selected ids, as a new set the caller may change. */
		public Set<Integer> getSelectedIDs() {
			return keyPart == null ? SettingsManager.getIntegerSet(setting) : SettingsManager.getIntegerSetV(setting, keyPart);
		}
	}

	/** The types whose selection is a set of organizations rather than of their sources. */
	public static final EnumSet<SourceType> SingletonSourceTypes = EnumSet.of(SourceType.NOTIFICATIONS, SourceType.FLYERS, SourceType.MARKETPLACE);
}
