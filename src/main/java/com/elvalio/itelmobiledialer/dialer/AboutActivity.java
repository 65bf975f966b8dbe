package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppVersion;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.Calendar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.util.IntentFactory;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras();
        }

    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_about);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.title_about));
            ab.setDisplayShowHomeEnabled(true);
        }

        new Handler();

        TextView versiontext = (TextView) this.findViewById(R.id.aboutAppVersion);
        String versionText = getString(R.string.version_number, AppVersion.versionName);

        // The suffix marks test builds, as decided by DialerService's static dialer type.
        String s = DialerService.dialerType == DialerService.DialerType.TEST
                ? "_Test" : "";
        versiontext.setText(versionText + s);
        TextView copyright_text = (TextView) this.findViewById(R.id.copyrightText);
        // The year comes from the device clock each time the screen is created.
        int y = Calendar.getInstance().get(Calendar.YEAR);
        copyright_text.setText(getString(R.string.copyright_text, y));
        ImageButton facebook_button = (ImageButton) this.findViewById(R.id.facebookpagelink_button);
        ImageButton twitter_button = (ImageButton) this.findViewById(R.id.twitterpagelink_button);

        facebook_button.setOnClickListener(this);
        twitter_button.setOnClickListener(this);

        // Registered on the local broadcast manager only, so it receives just in-app broadcasts
        // with this action.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // The registration status view stays in the layout, but is invisible when the STUN info
        // says VOIP is off.
        if (!SIPProvider.getStunInfo().VOIP) {
            findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);

        super.onDestroy();
    }

    /**
     * When an update is available, a local broadcast is sent with the action, key and empty value
     * given to IntentFactory. Otherwise the user sees a long toast.
     */
    public void onUpdate(View view) {
        if (AppUtils.isUpdateAvailable()) {
            Intent intent = IntentFactory.create("splash_intent",
                    "check_for_update", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else {
            Toast.makeText(this, R.string.no_update_available, Toast.LENGTH_LONG)
                    .show();
        }
    }


    public boolean onOptionsItemSelected(MenuItem item) {

        // Treats the toolbar's up arrow like the back button, then still passes the item to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each button opens its link in whatever app handles ACTION_VIEW for that URI. Clicks from
        // any other view are ignored.
        switch (v.getId()) {
            case R.id.facebookpagelink_button:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_page_link)));
                startActivity(intent);
                break;
            case R.id.twitterpagelink_button:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_page_link)));
                startActivity(intent);
                break;
        }
    }
}
