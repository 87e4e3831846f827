package net.dorrilin.ardsleyschools;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.BasicInfo;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

/**
 * The screen on which the user chooses which schools' sources to follow, for the types it is started with ("types").
 * Each tap is saved at once through PLUtil.SelectOrgsSourcesTask, whose broadcasts make the screens of that type reload.
 */
public class SourceSelection extends PLRecyclerViewActivity {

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

	private enum RowType { HEADER, CHOICE }

	/** A source (or, for the singleton types, an organization) that a row offers. */
	private static class Choice {
		final SourceType type;
		final int id;
		final String name;

		Choice(SourceType type, int id, String name) {
			this.type = type;
			this.id = id;
			this.name = name;
		}
	}

	private final List<SourceType> types = new ArrayList<>();
	private final Map<SourceType, Set<Integer>> selected = new EnumMap<>(SourceType.class);
	private final ChoiceAdapter adapter = new ChoiceAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setEmptyText(R.string.Nothing_to_choose);
		for(String name : getIntent().getStringArrayListExtra("types"))
			if(PLUtil.sourceTypeIsEnabled(SourceType.valueOf(name))) types.add(SourceType.valueOf(name));
		setAdapter(adapter);
		Organization.loadOrganizationsWithCompletion("SourceSelection", this);
	}

	@Override
	protected void onDestroy() {
		Organization.cancelOrgLoadedCallback("SourceSelection");
		super.onDestroy();
	}

	/** The sources of the other types come with each organization's sources, which are loaded first. */
	@Override
	public void organizationsLoaded(final List<Organization> orgs) {
		EnumSet<SourceType> sourceTypes = EnumSet.noneOf(SourceType.class);
		for(SourceType type : types)
			if(!SingletonSourceTypes.contains(type)) sourceTypes.add(type);
		final int[] loading = {orgs.size()};
		if(sourceTypes.isEmpty() || orgs.isEmpty()) showChoices(orgs);
		else for(Organization org : orgs)
			addTask(PLUtil.loadOrgSources(org.getId(), sourceTypes, result -> {
				if(--loading[0] == 0) showChoices(orgs);
			}));
	}

	private void showChoices(List<Organization> orgs) {
		for(SourceType type : types) {
			selected.put(type, type.getSelectedIDs());
			if(types.size() > 1) adapter.add(RecyclerViewRow.wrap(RowType.HEADER, type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.US)));
			for(Organization org : orgs) {
				if(SingletonSourceTypes.contains(type)) {
					adapter.add(RecyclerViewRow.wrap(RowType.CHOICE, new Choice(type, org.getId(), org.getName())));
					continue;
				}
				List<? extends BasicInfo> sources = sources(type, Collections.singleton(org.getId()));
				if(!sources.isEmpty()) adapter.add(RecyclerViewRow.wrap(RowType.HEADER, org.getName()));
				for(BasicInfo source : sources)
					adapter.add(RecyclerViewRow.wrap(RowType.CHOICE, new Choice(type, source.getId(), source.getName())));
			}
		}
		showLoading(false);
	}

	private static List<? extends BasicInfo> sources(SourceType type, Set<Integer> orgIDs) {
		switch(type) {
			case NEWS: return DatabaseUtil.getFeedsInMash(1, orgIDs);
			case SPORTS: return DatabaseUtil.getFeedsInMash(2, orgIDs);
			case CALENDAR: return DatabaseUtil.getCalendars(true, orgIDs, false);
			case CAFETERIA: return DatabaseUtil.getCalendars(true, orgIDs, true);
			case MEDIA: return DatabaseUtil.getMediaSources(orgIDs);
			default: return DatabaseUtil.getCafeteriaMenus(orgIDs);
		}
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
		Choice choice = (Choice) adapter.getRow(position).data;
		Set<Integer> ids = selected.get(choice.type);
		if(!ids.remove(choice.id)) ids.add(choice.id);
		adapter.notifyItemChanged(position);
		PLUtil.executeSerialAsyncTask(new PLUtil.SelectOrgsSourcesTask(
			Collections.singletonMap(choice.type, new ArrayList<>(ids)), result -> { }));
	}

	private class ChoiceAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<RowType>, PLRecyclerViewHolder> {
		@Override
		public boolean isRowEnabled(int position) {
			return getRow(position).type == RowType.CHOICE;
		}

		@Override
		public PLRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new PLRecyclerViewHolder(getLayoutInflater().inflate(viewType == RowType.HEADER.ordinal()
				? R.layout.new_list_header : R.layout.new_list_row_checkable_right, parent, false));
		}

		@Override
		public void onBindViewHolder(PLRecyclerViewHolder holder, int position) {
			Object data = getRow(position).data;
			if(data instanceof Choice) {
				((CheckedTextView) holder.itemView).setText(((Choice) data).name);
				((CheckedTextView) holder.itemView).setChecked(selected.get(((Choice) data).type).contains(((Choice) data).id));
			} else {
				((TextView) holder.itemView).setText((String) data);
			}
		}
	}
}
