/*
 * Hosts two ContactsFragment pages, all contacts and favourites, in a ViewPager kept in step with
 * a two-tab TabLayout. Selecting a tab moves the pager with animation, and settling on a page
 * selects the matching tab, so each control drives the other. Each tab uses a custom badge layout
 * whose label is set here and whose badge is hidden.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import contacts.ContactsPagerAdapter;

public class PhoneBookActivity extends BaseActivity implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {
    ContactsPagerAdapter pagerAdapter;
    ViewPager viewPager; // ViewPager is a layout manager that allows the user to flip left and right through pages of data
    TabLayout tabLayout;
    TabLayout.Tab allTab;
    TabLayout.Tab favouritesTab;

    /**
     * Back switches the parent RootActivity to the dialpad instead of finishing. getParent is cast
     * to RootActivity, so this activity must run inside one.
     */
    @Override
    public void onBackPressed() {
        ((RootActivity) this.getParent()).switchToDialpad();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        AppUtils.setTransparentStatusBar( this );
        setContentView( R.layout.phonebook_main );

        // add toolbar
        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled( true );
            bar.setTitle( getString( R.string.contacts ) );
        }

        tabLayout = findViewById( R.id.tabLayout );

        // add tabs with badge count
        allTab = tabLayout.newTab();
        allTab.setCustomView( R.layout.badge_tab_layout );

        favouritesTab = tabLayout.newTab();
        favouritesTab.setCustomView( R.layout.badge_tab_layout );

        // add to main tab layout
        tabLayout.addTab( allTab );
        tabLayout.addTab( favouritesTab );

        // set custom tab item ------------

        // for all tab
        View allTabView = allTab.getCustomView();
        TextView tvTabLabel = (TextView) allTabView.findViewById( R.id.tvTabLabel );
        tvTabLabel.setText( getString( R.string.all ) );

        // for favourites tab
        View favouritesTabView = favouritesTab.getCustomView();
        TextView tvTabLabelFavourites = (TextView) favouritesTabView.findViewById( R.id.tvTabLabel );
        tvTabLabelFavourites.setText( getString( R.string.favourites ) );

        View tvTabBadge = allTabView.findViewById( R.id.tvTabBadge );
        tvTabBadge.setVisibility( View.GONE );
        View tvTabBadgeFavourites = favouritesTabView.findViewById( R.id.tvTabBadge );
        tvTabBadgeFavourites.setVisibility( View.GONE );


        // ----------- customize tab items

        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener( this );

        // find View Pager reference by id
        viewPager = findViewById( R.id.viewPager );

        pagerAdapter = new ContactsPagerAdapter( getSupportFragmentManager() );
        ContactsFragment allFragment = new ContactsFragment();
        // The type is set before the fragment is added, so its loaders are created with the right
        // source when its onCreate runs.
        allFragment.contactType = ContactsFragment.ContactType.all;
        pagerAdapter.addFragment( allFragment );
        ContactsFragment favoriteFragment = new ContactsFragment();
        favoriteFragment.contactType = ContactsFragment.ContactType.favorite;
        pagerAdapter.addFragment( favoriteFragment );

        // A limit of 2 keeps both pages alive, so the off-screen list keeps its loaders and scroll
        // state while the other page is shown.
        viewPager.setOffscreenPageLimit( 2 );
        viewPager.setAdapter( pagerAdapter );
        viewPager.addOnPageChangeListener( this );
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the tab here also calls onTabSelected, which sets the pager to the page that
        // is already current.
        tabLayout.getTabAt( position ).select();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem( tab.getPosition(), true );
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }
}
