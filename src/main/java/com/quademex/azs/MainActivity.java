/*
 * The main screen: a tab host with five fragments plus a left and a right drawer, whose contents
 * and toolbar follow whichever IActionBar was last posted under kReloadRootFragmentNotification.
 * That object becomes mActiveFragment, and its title, home-button state, right menu item, drawer
 * adapter and drawer lock modes are copied into the UI. Toolbar presses go back to the active
 * fragment, while toggle notifications open or close the drawers. Observers are registered in
 * onCreate and removed in onDestroy, and the request manager runs only between onResume and
 * onPause.
 */
package com.quademex.azs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTabHost;

import com.quademex.azs.blocks.company.CompanyFragment;
import com.quademex.azs.blocks.control_panel.ControlPanelViewFragment;
import com.quademex.azs.blocks.phone.PhoneFragment;
import com.quademex.azs.blocks.promotions.PromotionFragment;
import com.quademex.azs.blocks.stations.StationFragment;
import com.quademex.azs.data.Promotion;
import com.quademex.azs.data.RequestManager;
import com.quademex.azs.data.UserLocation;
import com.quademex.azs.lib.bn_observer.BnObservingService;
import com.quademex.azs.lib.ui.bn_app_compat_activity.BnActivity;

import java.util.Observable;
import java.util.Observer;

public class MainActivity extends BnActivity {
    public static int DELTA_AZS = 0;
    /**
     * Any open drawer is closed first, checking the right one before the left, and the right
     * drawer opens only when both are closed. So a right toggle while the left drawer is open just
     * closes it.
     */
    private final Observer mToggleRightMenuObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        }
    };

    /**
     * Mirror of the right toggle with the sides swapped; for example, with the right drawer open,
     * a left toggle closes it and opens nothing.
     */
    private final Observer mToggleLeftMenuObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        }
    };

    private final Observer mFragmentChangeObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // Cast without a check, so anything posted under this key must implement IActionBar.
            mActiveFragment = (IActionBar) o;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Home-as-up and the home button both follow leftButtonEnabled, so the up arrow
                // and its click handling appear or vanish together.
                titleTextView.setText(mActiveFragment.getTitle());
                actionBar.setDisplayHomeAsUpEnabled(mActiveFragment.leftButtonEnabled());
                actionBar.setHomeButtonEnabled(mActiveFragment.leftButtonEnabled());
            }
            // Both drawers share the single adapter the fragment returns; a null adapter leaves
            // both lists empty.
            mRightMenuListView.setAdapter(mActiveFragment.getMenuAdapter());
            mLeftMenuListView.setAdapter(mActiveFragment.getMenuAdapter());
            // mItem stays null until onCreateOptionsMenu has run, so early notifications skip the
            // menu item and onCreateOptionsMenu applies the same state later.
            if (mItem != null) {
                mItem.setVisible(mActiveFragment.rightButtonEnabled());
                mItem.setIcon(mActiveFragment.getRightButtonIcon());
            }
            // A drawer the fragment does not enable is locked closed, which stops it opening by
            // swipe; an enabled drawer is unlocked.
            mDrawerLayout.setDrawerLockMode(mActiveFragment.rightDrawerEnabled() ? DrawerLayout.LOCK_MODE_UNLOCKED
                    : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
            mDrawerLayout.setDrawerLockMode(mActiveFragment.leftDrawerEnabled() ? DrawerLayout.LOCK_MODE_UNLOCKED
                    : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        }
    };

    /**
     * Shows the number of new promotions on the promotions tab: a count of 3 shows "3", while 0
     * clears the badge. It needs mPromotionBadgeTextView, which setupTabHost assigns.
     */
    private void updatePromotionBadge() {
        final int newCount = Promotion.getNewCount();
        mPromotionBadgeTextView.setText(newCount > 0 ? Integer.toString(newCount) : "");
    }

    private final Observer mPromotionBadgeObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            updatePromotionBadge();
        }
    };

    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mLeftMenuListView;
    private ListView mRightMenuListView;
    /**
     * The most recently posted fragment; it is null until the first
     * kReloadRootFragmentNotification, yet the menu methods dereference it.
     */
    private IActionBar mActiveFragment;
    private FragmentTabHost mTabHost;
    private DrawerLayout mDrawerLayout;
    private TextView mPromotionBadgeTextView;

    /**
     * The right toolbar button, captured in onCreateOptionsMenu so the fragment-change observer
     * can update it.
     */
    private MenuItem mItem;

    /**
     * Inflates a separate indicator view for each tab, because a view can have only one parent.
     * Tabs are added in index order 0 to 4, matching the ids IntroActivity sends.
     */
    private void setupTabHost() {

        View tabMenuButton = LayoutInflater.from(this).inflate(R.layout.main_tab_menu_button, null);
        ((ImageView) tabMenuButton.findViewById(R.id.tab_menu_icon)).setImageResource(R.drawable.tab_cp);
        // setup must run before any addTab; realtabcontent is the container the tab fragments are
        // placed in.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable(null);

        View tabMenuButton1 = LayoutInflater.from(this).inflate(R.layout.main_tab_menu_button, null);
        ((ImageView) tabMenuButton1.findViewById(R.id.tab_menu_icon)).setImageResource(R.drawable.tab_gas);

        View tabMenuButton2 = LayoutInflater.from(this).inflate(R.layout.main_tab_menu_button, null);
        ((ImageView) tabMenuButton2.findViewById(R.id.tab_menu_icon)).setImageResource(R.drawable.tab_promotion);
        mPromotionBadgeTextView = (TextView) tabMenuButton2.findViewById(R.id.badgeTextView);
        // Sets the badge at build time so it is correct before any notification arrives.
        updatePromotionBadge();

        View tabMenuButton3 = LayoutInflater.from(this).inflate(R.layout.main_tab_menu_button, null);
        ((ImageView) tabMenuButton3.findViewById(R.id.tab_menu_icon)).setImageResource(R.drawable.tab_phone);

        View tabMenuButton4 = LayoutInflater.from(this).inflate(R.layout.main_tab_menu_button, null);
        ((ImageView) tabMenuButton4.findViewById(R.id.tab_menu_icon)).setImageResource(R.drawable.tab_company);

        // Only the promotions tab gets arguments: pId holds the launching intent's promoId string,
        // or null when none was put as a string.
        Bundle bundle = new Bundle();
        bundle.putString("pId", getIntent().getStringExtra("promoId"));
        mTabHost.addTab(mTabHost.newTabSpec("control_panel_dashboard").setIndicator(tabMenuButton), ControlPanelViewFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("stations").setIndicator(tabMenuButton1), StationFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("getPromotions").setIndicator(tabMenuButton2), PromotionFragment.class, bundle);
        mTabHost.addTab(mTabHost.newTabSpec("getPhone").setIndicator(tabMenuButton3), PhoneFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("company").setIndicator(tabMenuButton4), CompanyFragment.class, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_header));
        }

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        setupTabHost();
        // The tab index chosen in IntroActivity; the launching intent must carry extras for this
        // read to work.
        int id = getIntent().getExtras().getInt("id");

        // Runs after setupTabHost because the tabs exist only once they are added.
        mTabHost.setCurrentTab(id);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftMenuListView = (ListView) findViewById(R.id.leftMenuListView);
        mRightMenuListView = (ListView) findViewById(R.id.rightMenuListView);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            // Opening or closing either drawer invalidates the options menu so the framework
            // rebuilds it.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Each key registered here has a matching removal in onDestroy, so add or rename keys in
        // both places.
        BnObservingService.getInstance().addObserver("kReloadRootFragmentNotification", mFragmentChangeObserver);
        BnObservingService.getInstance().addObserver("kToggleRightMenuNotification", mToggleRightMenuObserver);
        BnObservingService.getInstance().addObserver("kToggleLeftMenuNotification", mToggleLeftMenuObserver);
        BnObservingService.getInstance().addObserver("promotionAknowledgedNotification", mPromotionBadgeObserver);

        UserLocation.startUpdating(this);
    }

    @Override
    public void onDestroy() {
        // Removes the same four observers, key for key, before the activity is torn down.
        BnObservingService.getInstance().removeObserver("kReloadRootFragmentNotification", mFragmentChangeObserver);
        BnObservingService.getInstance().removeObserver("kToggleRightMenuNotification", mToggleRightMenuObserver);
        BnObservingService.getInstance().removeObserver("kToggleLeftMenuNotification", mToggleLeftMenuObserver);
        BnObservingService.getInstance().removeObserver("promotionAknowledgedNotification", mPromotionBadgeObserver);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_intro, menu);
        // The intro menu is reused here; its settings item acts as the fragment's right button and
        // is shown or hidden for each fragment.
        mItem = menu.findItem(R.id.action_settings);
        mItem.setVisible(mActiveFragment.rightButtonEnabled());
        mItem.setIcon(mActiveFragment.getRightButtonIcon());
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item triggers the fragment's left action, and every other item, including
        // the settings item, triggers its right action; the event is still passed to super
        // afterwards.
        if (item != null) {
            if (item.getItemId() == android.R.id.home) {
                mActiveFragment.leftButtonPressed();
            } else {
                mActiveFragment.rightButtonPressed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests run only while this screen is in the foreground; start follows super.onResume.
        RequestManager.getInstance().start();
    }

    @Override
    public void onPause() {
        // Stop comes before super.onPause, mirroring the start in onResume.
        RequestManager.getInstance().stop();
        super.onPause();
    }
}
