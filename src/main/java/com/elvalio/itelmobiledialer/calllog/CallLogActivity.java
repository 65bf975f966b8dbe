/*
 * Builds the call history screen from a toolbar, a tab strip with two tabs that use the badge tab
 * layout, and a ViewPager holding two CallLogFragment pages, one for all calls and one for missed
 * calls. Tabs and pages are added in the same order, so index k in the tab strip and index k in
 * the pager refer to the same list. The tab callback onTabSelected and the page callback onPageSelected translate between
 * the two. Each resume cancels the missed call notification. The back key hands control to the
 * parent RootActivity's dialpad instead of leaving the screen.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallNotificationManager;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;
import contacts.ContactsPagerAdapter;

public class CallLogActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {

    TabLayout tabLayout;
    ViewPager viewPager;
    ContactsPagerAdapter pagerAdapter;

    TabLayout.Tab allTab;
    TabLayout.Tab missedTab;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppUtils.setTransparentStatusBar(CallLogActivity.this);

        setContentView(R.layout.calllog_activity_layout);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar myActionBar = getSupportActionBar();
        if (myActionBar != null) {
            myActionBar.setDisplayHomeAsUpEnabled(true);
            myActionBar.setTitle(getString(R.string.call_history));
        }
        tabLayout = findViewById(R.id.tabLayout);

        // Tab order here (all, then missed) must match the order in which fragments are added to
        // pagerAdapter below, because onTabSelected and onPageSelected map positions one to one.
        allTab = tabLayout.newTab();
        allTab.setCustomView(R.layout.badge_tab_layout);
        missedTab = tabLayout.newTab();
        missedTab.setCustomView(R.layout.badge_tab_layout);

        tabLayout.addTab(allTab);
        tabLayout.addTab(missedTab);

        TextView allTV = allTab.getCustomView().findViewById(R.id.tvTabLabel);
        allTV.setText(getString(R.string.all));
        TextView missedTV = missedTab.getCustomView().findViewById(R.id.tvTabLabel);
        missedTV.setText(getString(R.string.missed));

        // Both badge views are hidden, and nothing in this class shows them again.
        View allTabBadge = allTab.getCustomView().findViewById(R.id.tvTabBadge);
        allTabBadge.setVisibility(View.GONE);
        View missedTabBadge = missedTab.getCustomView().findViewById(R.id.tvTabBadge);
        missedTabBadge.setVisibility(View.GONE);

        tabLayout.clearOnTabSelectedListeners();

        tabLayout.addOnTabSelectedListener(CallLogActivity.this);

        viewPager = findViewById(R.id.viewPager);

        pagerAdapter = new ContactsPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(
                CallLogFragment.newInstance(
                        CallLogFragment.CallLogType.all));
        pagerAdapter.addFragment(
                CallLogFragment.newInstance(
                        CallLogFragment.CallLogType.missed));

        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(CallLogActivity.this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
    }

    @Override
    protected void onResume() {
        // This runs on every resume, so opening or returning to the call history always clears the
        // missed call notification.
        CallNotificationManager.getInstance(this).cancelMissedCallNotification();
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to the dialpad. Any other key returns false without reaching
        // super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((RootActivity) getParent()).switchToDialpad();
            return true;
        }
        return false;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Moves the pager, with smooth scrolling, to the page index that tab.getPosition() gives.
        viewPager.setCurrentItem(tab.getPosition(), true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Selects the tab at the page's index, which works because tabs and pages were added
        // in the same order.
        tabLayout.getTabAt(position).select();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
