/*
 * Shows up to two pages in a ViewPager: an updates feed and a superintendent bio web page, each
 * turned on by its own boolean setting. Page positions follow from those settings. Updates is at 0
 * when enabled, and the bio is at 1 or at 0 when it stands alone. The bio HTML is fetched during
 * onCreate. On failure, an error dialog appears once the bio page is visible, and closing it moves
 * back to the updates page or finishes. The updates fragment's menu items live in group 0 and are
 * hidden while the bio page is shown.
 */
package net.dorrilin.ardsleyschools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.innovattic.font.TypefaceManager;
import com.viewpagerindicator.TitlePageIndicator;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

public class SuperCorner extends PLActivity implements ViewPager.OnPageChangeListener {
    /**
     * Stays null when updates are disabled. The bio error handler uses that to tell that the bio
     * is the only page.
     */
    private MashFragment updatesMashFragment = null;
    private WebViewFragment bioFragment = null;
    /**
     * Set when the bio fetch fails, so onPageSelected can show the error later when the user
     * reaches the bio page.
     */
    private boolean errorLoadingBio = false;
    private boolean hasBio = false;
    private boolean hasUpdates = false;
    private AlertDialog bioLoadingError;
    private ViewPager pager;

    @Override
    protected String getAnalyticsViewTitle() {
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_corner);

        // Both flags are read once here. The page count and the position mapping rely on them not
        // changing.
        hasUpdates = SettingsManager.getBoolean(Setting.Super, false);
        hasBio = SettingsManager.getBoolean(Setting.SuperBio, false);

        if (hasUpdates) {
            Bundle args = new Bundle();

            args.putInt("mash", Constants.MASH_ID_SUPER);
            updatesMashFragment = (MashFragment) MashFragment.instantiate(this, MashFragment.class.getName(), args);
        }

        if (hasBio) {
            Bundle args = new Bundle();

            args.putBoolean("showAsMobile", true);
            bioFragment = (WebViewFragment) WebViewFragment.instantiate(this, WebViewFragment.class.getName(), args);

            // These callbacks read pager and bioLoadingError, which are assigned further down in
            // this method.
            Api.SuperBioGet(new VolleyListener<JSONObject>(this) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);

                    errorLoadingBio = true;

                    // Shows the error right away only if the bio is on screen: either it is the
                    // only page or the pager is at position 1. Otherwise onPageSelected shows it
                    // later.
                    if (updatesMashFragment == null || pager.getCurrentItem() == 1) {
                        bioLoadingError.show();
                    }
                }

                @Override
                public void onResponse(JSONObject response) {
                    super.onResponse(response);

                    if (bioFragment != null) {
                        bioFragment.loadData(response.optString("html"));
                    }
                }
            });
        }

        SuperCornerPagerAdapter pagerAdapter = new SuperCornerPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        TitlePageIndicator pages = findViewById(R.id.tabs);
        pages.setTypeface(TypefaceManager.getInstance().getTypeface("opensans"));
        pages.setViewPager(pager);
        pages.setOnPageChangeListener(this);

        // Starts on the first page, which holds updates when they are enabled and the bio
        // otherwise.
        pager.setCurrentItem(0);

        // Both dismissing and cancelling the dialog lead back to the updates page if there is one.
        // Otherwise the bio was the only page, so the activity closes.
        bioLoadingError = PLUtil.getAlertDialogBuilder(this)
            .setTitle(R.string.error)
            .setMessage(getString(R.string.unable_to_retrieve, "superintendent bio"))
            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface alertDialog, int which) {
                    alertDialog.dismiss();

                    if (hasUpdates) {
                        pager.setCurrentItem(0);
                    } else {
                        finish();
                    }
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();

                        if (hasUpdates) {
                            pager.setCurrentItem(0);
                        } else {
                            finish();
                        }
                    }
            }).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so onPageSelected can toggle the visibility of group 0.
        super.action_menu = menu;

        if (updatesMashFragment != null) {
            updatesMashFragment.onCreateOptionsMenu(menu, getMenuInflater());
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The updates fragment gets first chance at a menu item. The activity handles it only if
        // the fragment does not.
        return (updatesMashFragment != null && updatesMashFragment.onOptionsItemSelected(item))
                || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Every time the bio page is selected after a failed fetch, the error dialog is shown
        // again and the updates menu group is hidden. Each page also sends its own analytics view.
        if (isBio(position)) {
            if (action_menu != null) {
                action_menu.setGroupVisible(0, false);
            }

            if (errorLoadingBio) {
                bioLoadingError.show();
            }

            PLUtil.analyticsSendView("Superintendent Bio");
        } else if (isMash(position)) {
            if (action_menu != null) {
                action_menu.setGroupVisible(0, true);
            }

            PLUtil.analyticsSendView("Mash - Super");
        }
    }

    /**
     * Convenience method that tests whether or not the requested position is
     * the one the updates feed is served at. The updates feed is only served
     * at the first position, and only when it is enabled
     */
    private boolean isMash(int position) {
        return position == 0 && hasUpdates;
    }

    /**
     * Convenience method that tests whether or not the requested position is
     * the one the bio is served at. This is going to depend on whether or not
     * the updates feed is enabled
     */
    private boolean isBio(int position) {
        return position == 1 || (position == 0 && !hasUpdates);
    }

    private class SuperCornerPagerAdapter extends FragmentPagerAdapter {
        public SuperCornerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragments built in onCreate. A position that matches neither page gets
            // null, and getCount keeps positions from going past the enabled pages.
            if (isMash(position)) {
                return updatesMashFragment;
            } else if (isBio(position)) {
                return bioFragment;
            }

            return null;
        }

        @Override
        public int getCount() {
            // With both pages enabled the count is 2. With only the bio it is 1, and the bio then
            // sits at position 0.
            return (hasUpdates ? 1 : 0) + (hasBio ? 1 : 0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is chosen by the fragment's class. Anything that is not a MashFragment is
            // titled as the bio.
            if (MashFragment.class.isInstance(getItem(position))) {
                return getString(R.string.updates);
            } else {
                return getString(R.string.bio);
            }
        }
    }
}
