package net.dorrilin.ardsleyschools;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/** The articles of a mash, one a page in the order of the mash's list of entries, opened at the one tapped ("entryID", "mashID"). */
public class ArticleViewPager extends PLActivity {

	private List<Integer> entryIDs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		entryIDs = SettingsManager.getIntegerList(Setting.fromKey(PLUtil.MashName(getIntent().getIntExtra("mashID", 0)) + "_entries"));
		ViewPager pager = new ViewPager(this);
		pager.setId(R.id.pager);
		setContentView(pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public int getCount() {
				return entryIDs.size();
			}

			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				args.putInt("entryID", entryIDs.get(position));
				return Fragment.instantiate(ArticleViewPager.this, Page.class.getName(), args);
			}
		});
		pager.setCurrentItem(entryIDs.indexOf(getIntent().getIntExtra("entryID", 0)));
	}

	/** One article: its title and whole story, asked of the server. */
	public static class Page extends WebViewFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Api.FeedEntryGet(getArguments().getInt("entryID"), true, new VolleyListener<JSONArray>(getActivity()) {
				@Override
				public void onResponse(JSONArray response) {
					JSONObject entry = response.optJSONObject(0);
					if(entry != null)
						loadData("<h2>" + TextUtils.htmlEncode(entry.optString("title")) + "</h2>" + entry.optString("content"));
				}
			});
		}
	}
}
