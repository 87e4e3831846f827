/*
 * Hosts a NewsNew fragment, started with a "mash" argument, inside a LinearLayout built in code,
 * and adds a Settings item that opens source selection for news. A broadcast about changed news
 * sources only sets a flag, and the fragment reloads its feed IDs on the next resume. Menu
 * creation and item selection go to the fragment first, and the activity handles only what the
 * fragment leaves.
 */
package net.dorrilin.ardsleyschools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.dorrilin.common.PLActivity;

public class NewsMash extends PLActivity {
    /**
     * Passed as the request code when the settings screen is started.
     */
    private final int SETTINGS = 123;           // Constant used to keep track of the NEWS SETTING intent response
    private NewsNew fragment;                   // Fragment that shows the combined news
    private boolean needsRefresh = false;           // A signal that something has been changed and this page has not been notified


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout gets R.id.root so the fragment transaction below can place the fragment in
        // it.
        LinearLayout ln = new LinearLayout(this);
        ln.setId(R.id.root);
        ln.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(ln);

        Bundle bundle = new Bundle();
        bundle.putInt("mash", Constants.MASH_ID_NEWS);
        fragment = new NewsNew();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();

        // Register to receive notifications that a source setting has changed
        PLUtil.registerReceiver(newsChangedReceiver, "BROADCAST_NEWS_CHANGED");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Keeps the menu in the field inherited from PLActivity.
        action_menu = menu;

        // The fragment adds its items before the Settings item is added.
        fragment.onCreateOptionsMenu(menu, getMenuInflater());

        Intent intent = new Intent(this, SourceSelection.class);
        intent.putStringArrayListExtra("types",
                PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.NEWS}));
        intent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
        MenuItem item = menu.add(0, R.id.ab_settings, 0, R.string.Settings)
            .setIcon(R.drawable.ic_menu_preferences)
            .setIntent(intent);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }


    @Override
    protected void onDestroy() {
        PLUtil.unregisterReceiver(newsChangedReceiver);
        super.onDestroy();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();

        // A change recorded by the receiver or by the settings click reloads the feed once on
        // return.
        if (needsRefresh) {
            needsRefresh = false;
            fragment.loadFeedIDs();
        }
    }


    /**
     * User selected an action menu option.
     * @param item The menu option item selected
     * @return true if the option has been handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment gets the first chance to handle every item.
        if (fragment.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case R.id.ab_settings:
                // needsRefresh is assigned whether an article is loading. If one is, loading is
                // stopped, and onPostResume reloads the feed after the settings screen closes.
                if (fragment != null && (needsRefresh = fragment.isArticleLoading()))
                    fragment.stopNewsLoading();
                startActivityForResult(item.getIntent(), SETTINGS);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Provide the View title
     * @return view name used when reporting usage analytics
     */
    @Override
    protected String getAnalyticsViewTitle() {
        // An empty title is reported for analytics.
        return "";
    }


    /**
     * Handler for notifications that the selected news sources have changed.
     */
    private BroadcastReceiver newsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only records the change; the reload waits for onPostResume.
            if (action != null && action.equalsIgnoreCase("BROADCAST_NEWS_CHANGED"))
                needsRefresh = true;
        }
    };

}
