/*
 * Builds a two-column grid of feature shortcuts whose entries depend on the server capability
 * flags in the StunInfo taken from SIPProvider, and turns a tapped entry's action id into a screen
 * launch, a toast or a local broadcast. onResume rebuilds the list each time the screen comes back
 * to the front, so the grid follows flag changes made while away. It also stores that StunInfo in
 * a field that handleMenuAction later reads for its own checks. Each MenuEntry pairs a resolved
 * title and a drawable id with an action id, and MenuAdapter binds them into cells with click
 * listeners built from the adapter and the position. Actions that reach the dialer core are gated
 * on SIPProvider.registered and show a not-registered toast otherwise.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyClient;
import com.elvalio.itelmobiledialer.recharge.RechargeReportActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.ArrayList;

public class MorePageActivity extends BaseActivity {
    /**
     * Snapshot taken in onResume and read by handleMenuAction for the SMS, top-up and money
     * transfer actions; it is null until the first onResume.
     */
    private StunInfo stunInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_more);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_more));
            actionBar.setDisplayShowHomeEnabled(true);
        }
        getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched fresh on every resume so the menu reflects the current flags. It is dereferenced
        // without a null check, so SIPProvider must already hold a StunInfo when this screen
        // resumes.
        stunInfo = SIPProvider.getStunInfo();
        // Insertion order is grid order: with only SMS, RATE and voucher enabled, the cells read
        // SMS, Rates, Recharge, Invite friends, About.
        ArrayList<MenuEntry> menus = new ArrayList<>();
        if (stunInfo.SMS)
            menus.add(new MenuEntry(R.string.menu_sms, R.drawable.sms_icon, 1));
        if (stunInfo.TOPUP)
            menus.add(new MenuEntry(R.string.menu_topup, R.drawable.topup_icon, 3));
        if (stunInfo.VAS)
            menus.add(new MenuEntry(R.string.menu_vas, R.drawable.vas, 4));
        ByteArray supportExtension = stunInfo.SUPPORT_EXTENSION;
        // The extension fields are byte arrays, and the entry is shown only when one is present
        // and longer than one byte, so a null or single-byte value hides Support.
        if (supportExtension != null && supportExtension.length > 1)
            menus.add(new MenuEntry(R.string.menu_support, R.drawable.support_icon, 8));
        ByteArray voiceMailExtension = stunInfo.VOICE_MAIL_EXTENSION;
        if (voiceMailExtension != null && voiceMailExtension.length > 1)
        {
            voiceMailExtension.toString();
            menus.add(new MenuEntry(R.string.menu_voice_mail, R.drawable.voicemail, 11));
        }
        if (stunInfo.RATE)
            menus.add(new MenuEntry(R.string.menu_rates, R.drawable.rates_icon, 7));
        if (SIPProvider.getStunInfo().isVoucherEnabled) {
            menus.add(new MenuEntry(R.string.menu_recharge, R.drawable.recharge_icon, 5));
        }
        // A port of zero means money transfer is off. Any other value adds the entry, and action
        // 12 later passes this port together with moneyTransferIP.
        if (SIPProvider.getStunInfo().moneyTransferPort != 0) {
            menus.add(new MenuEntry(R.string.menu_mobile_money, R.drawable.mobile_money_icon, 12));
        }
        // No server flag names the invitations, so they are always offered.
        menus.add(new MenuEntry(R.string.menu_invite_friends, R.drawable.invite_friends_icon, 2));
        // About is added unconditionally and last, so it always ends the grid.
        menus.add(new MenuEntry(R.string.menu_about, R.drawable.about_icon, 10));
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float density = getResources().getDisplayMetrics().density;

        RecyclerView grid = findViewById(R.id.grid_buttons);
        // Two columns filled row by row, so entries appear in pairs in list order.
        grid.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        // A new adapter with the freshly built list replaces the previous one on every resume.
        MenuAdapter menuAdapter = new MenuAdapter(this, menus);
        grid.setAdapter(menuAdapter);
    }

    /**
     * The title is resolved with getString when the entry is built, so it holds text in the
     * current locale rather than a resource id.
     */
    class MenuEntry {
        private String title;
        private int iconResId;
        int actionId;

        public MenuEntry(int titleRes, int iconRes, int actionId) {
            title = getString(titleRes);
            iconResId = iconRes;
            this.actionId = actionId;
        }
    }

    /**
     * Binds MenuEntry items into cells inflated from morepage_item_layout, one cell per list
     * element.
     */
    public class MenuAdapter extends RecyclerView.Adapter {

        ArrayList<MenuEntry> items;
        final MorePageActivity activity;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.morepage_item_layout, parent, false);
            return new MenuViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
            // Both title and icon come from the same position, so the label and image always
            // belong to the same entry.
            menuViewHolder.label.setText(items.get(position).title);
            menuViewHolder.icon.setImageDrawable(getResources().getDrawable(items.get(position).iconResId));

            // The label, the icon and the whole row each get their own listener carrying the
            // adapter and the bound position, so a tap anywhere in the cell is handled. The
            // position is captured at bind time.
            menuViewHolder.label.setOnClickListener(new MorePageLabelClickListener(this, position));
            menuViewHolder.icon.setOnClickListener(new MorePageIconClickListener(this, position));
            menuViewHolder.itemView.setOnClickListener(new MorePageRowClickListener(this, position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The context is cast to MorePageActivity, so the adapter can only be built with that
         * activity; any other Context throws ClassCastException.
         */
        public MenuAdapter(Context context, ArrayList<MenuEntry> items)
        {
            super();
            this.items = items;
            this.activity = (MorePageActivity) context;
        }

        class MenuViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView label;

            MenuViewHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.menu_icon_text);
                icon = itemView.findViewById(R.id.menu_icon);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up arrow behaves like back. False is returned for every item, including home.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    // Opens the screen or starts the call action that belongs to the tapped menu entry
    static void handleMenuAction(MorePageActivity morePageActivity, int actionId)
    {
        Intent intent;
        // Id 900 opens settings with started_from set to more_page. onResume adds no entry with id
        // 900 or 6, but both ids are still handled here.
        if (900 == actionId)
        {
            intent = new Intent(morePageActivity, SettingsActivity.class);
            intent.putExtra("started_from", "more_page");
        }
        else
            switch (actionId)
            {
                case 1:
                    // SMS needs both the flag in the stored StunInfo and a live registration. If
                    // the flag is off, control drops to the sms_not_available toast below. If the
                    // flag is on but the dialer is unregistered, the not-registered toast shows
                    // instead.
                    if (morePageActivity.stunInfo.SMS)
                    {
                        if (true == SIPProvider.registered)
                        {
                            intent = new Intent(morePageActivity, SMSHistoryFragmentActivity.class);
                            break;
                        }
                        else
                        {
                            Toast.makeText(morePageActivity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();;
                            return;
                        }
                    }
                    Toast.makeText(morePageActivity, R.string.sms_not_available, Toast.LENGTH_SHORT).show();;
                    return;
                case 2:
                    intent = new Intent(morePageActivity, InviteFriendsActivity.class);
                    break;
                case 3:
                    // Registration is checked before the TOPUP flag, so an unregistered user sees
                    // the not-registered toast even when top-up is off. On success the parent is
                    // cast to RootActivity to open top-up, so this activity must be hosted inside
                    // a RootActivity, and the top-up log screen is then started as well.
                    if (!SIPProvider.registered)
                    {
                        Toast.makeText(morePageActivity, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();;
                        return;
                    }
                    else if (!morePageActivity.stunInfo.TOPUP)
                    {
                        Toast.makeText(morePageActivity, R.string.topup_not_available, Toast.LENGTH_LONG).show();;
                        return;
                    }
                    else
                    {
                        ((RootActivity) morePageActivity.getParent()).openTopUp();
                        intent = new Intent(morePageActivity, TopUpLogReportActivity.class);
                         break;
                    }
                case 4:
                    // VAS only shows a fixed text toast and starts nothing.
                    Toast.makeText(morePageActivity, "VAS_ACTION", Toast.LENGTH_LONG).show();
                    return;
                case 5:
                    // The recharge report opens only while registered; otherwise a short
                    // not-registered toast is shown.
                    if (SIPProvider.registered)
                    {
                        if (!SIPProvider.registered)
                            Toast.makeText(morePageActivity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                        else
                        {
                            intent = new Intent(morePageActivity, RechargeReportActivity.class);
                            break;
                        }
                        return;
                    }
                    Toast.makeText(morePageActivity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                    return;
                case 6:
                    // Cases 6, 8 and 11 start no screen. While registered, they send the dialer
                    // GUI intent as a local broadcast with an empty extra whose key differs
                    // (callivr, callsupport, callvoicemail), then return before startActivity.
                    if (SIPProvider.registered)
                    {
                        intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        intent.putExtra("callivr", "");
                        LocalBroadcastManager.getInstance(morePageActivity).sendBroadcast(intent);
                        return;
                    }
                    Toast.makeText(morePageActivity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                    return;
                case 7:
                    // Rates needs registration; unlike SMS, it shows the long-duration toast when
                    // unregistered.
                    if (SIPProvider.registered)
                    {
                        intent = new Intent(morePageActivity, RateActivity.class);

                    }
                    else
                    {
                        Toast.makeText(morePageActivity, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                case 8:
                    if (SIPProvider.registered)
                    {
                        intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        intent.putExtra("callsupport", "");
                        LocalBroadcastManager.getInstance(morePageActivity).sendBroadcast(intent);
                        return;
                    }
                    Toast.makeText(morePageActivity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                    return;
                case 10:
                    intent = new Intent(morePageActivity, AboutActivity.class);
                    break;
                default:
                    // Ids 11 and 12 are handled in a nested switch, and any other unknown id
                    // returns without doing anything.
                    switch (actionId)
                    {
                        case 11:
                            if (SIPProvider.registered)
                            {
                                intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                                intent.putExtra("callvoicemail", "");
                                LocalBroadcastManager.getInstance(morePageActivity).sendBroadcast(intent);
                                return;
                            }
                            Toast.makeText(morePageActivity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                            return;
                        case 12:
                            // Stored username and password default to empty strings when absent.
                            // They are passed to MobileMoneyClient together with the server
                            // address and port from StunInfo before the transfer screen starts, so
                            // moneyTransferIP must be non-null.
                            SharedPreferences settings = morePageActivity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
                            String username = settings.getString("username", "");
                            String password = settings.getString("password", "");
                            MobileMoneyClient.setConnectionParams(username, password, morePageActivity.stunInfo.moneyTransferIP.toString(), morePageActivity.stunInfo.moneyTransferPort);
                            intent = new Intent(morePageActivity, MoneyTransferActivity.class);
                            break;
                        default:
                            return;
                    }
                    break;
            }
        // Reached only by the branches that assigned intent and broke out; every other path has
        // already returned.
        morePageActivity.startActivity(intent);
    }

}
