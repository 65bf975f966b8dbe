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

public class PhoneBookActivity extends BaseActivity implements ViewPager.h_2, TabLayout.c_2 {
    ContactsPagerAdapter pagerAdapter;
    ViewPager viewPager; // ViewPager is a layout manager that allows the user to flip left and right through pages of data
    TabLayout tabLayout;
    TabLayout.f_2 allTab;
    TabLayout.f_2 favouritesTab;

    /**
     * Assumes this activity is hosted inside a RootActivity; back goes to the dialpad instead of
     * finishing.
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
        F( toolbar );
        ActionBar bar = E();
        if (bar != null) {
            bar.n( true );
            bar.q( getString( R.string.contacts ) );
        }

        tabLayout = findViewById( R.id.tabLayout );

        // add tabs with badge count
        allTab = tabLayout.n();
        // Both tabs use the same custom layout, so the label and badge are found by the same ids
        // in each.
        allTab.l( R.layout.badge_tab_layout );

        favouritesTab = tabLayout.n();
        favouritesTab.l( R.layout.badge_tab_layout );

        // add to main tab layout
        tabLayout.d( allTab );
        tabLayout.d( favouritesTab );

        // set custom tab item ------------

        // for all tab
        View tabCountRl = allTab.d();
        TextView tvTabLabel = (TextView) tabCountRl.findViewById( R.id.tvTabLabel );
        tvTabLabel.setText( getString( R.string.all ) );

        // for favourites tab
        View tabChatRl = favouritesTab.d();
        TextView tvTabLabelChat = (TextView) tabChatRl.findViewById( R.id.tvTabLabel );
        tvTabLabelChat.setText( getString( R.string.favourites ) );

        View tvTabBadge = tabCountRl.findViewById( R.id.tvTabBadge );
        // Badges are hidden; this screen never shows counts.
        tvTabBadge.setVisibility( View.GONE );
        View tvTabBadgeChat = tabChatRl.findViewById( R.id.tvTabBadge );
        tvTabBadgeChat.setVisibility( View.GONE );


        // ----------- customize tab items

        tabLayout.i();
        tabLayout.c( this );

        // find View Pager reference by id
        viewPager = findViewById( R.id.viewPager );

        pagerAdapter = new ContactsPagerAdapter( z() );
        // Tab order and fragment order must match: index 0 is all contacts and index 1 is
        // favourites, because tab and page selection map to each other by position.
        ContactsFragment allFragment = new ContactsFragment();
        allFragment.contactType = ContactsFragment.ContactType.all;
        pagerAdapter.addFragment( allFragment );
        ContactsFragment favoriteFragment = new ContactsFragment();
        favoriteFragment.contactType = ContactsFragment.ContactType.favorite;
        pagerAdapter.addFragment( favoriteFragment );

        // Keeps both pages alive so the inactive fragment is not destroyed when switching tabs.
        viewPager.H( 2 );
        viewPager.B( pagerAdapter );
        viewPager.c( this );
    }

    @Override
    public void e(int i, float v, int i2) {
    }

    @Override
    public void i(int i) {
    }

    @Override
    public void n(TabLayout.f_2 tab) {
    }

    /**
     * Keeps the selected tab in step with a swiped page.
     */
    @Override
    public void o(int position) {
        tabLayout.k( position ).j();
    }

    /**
     * Moves the pager to the chosen tab's position with a smooth scroll.
     */
    @Override
    public void r(TabLayout.f_2 tab) {
        viewPager.D( tab.f(), true );
    }

    @Override
    public void s(TabLayout.f_2 tab) {
    }
}
