package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The more page offers the services the server enabled, each behind its checks. */
@RunWith(RobolectricTestRunner.class)
public class MorePageTest {

    @After
    public void reset() {
        SIPProvider.getStunInfo().reset();
        SIPProvider.registered = false;
    }

    private static List<String> labels(MorePageActivity page) {
        RecyclerView grid = page.findViewById(R.id.grid_buttons);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.menu_icon_text)).getText().toString());
        }
        return labels;
    }

    @Test
    public void listsOnlyTheEnabledServicesAndGuardsThemByRegistration() {
        StunInfo info = SIPProvider.getStunInfo();
        info.SMS = true;
        info.RATE = true;
        info.VOICE_MAIL_EXTENSION = new ByteArray("123");
        info.SUPPORT_EXTENSION = new ByteArray("1");
        MorePageActivity page = Robolectric.buildActivity(MorePageActivity.class).setup().get();

        assertEquals(List.of("SMS", "Voice mail", "Rates", "About"), labels(page));

        RecyclerView grid = page.findViewById(R.id.grid_buttons);
        grid.getChildAt(2).performClick();
        assertEquals(page.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());

        SIPProvider.registered = true;
        grid.getChildAt(2).performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), opened.getComponent().getClassName());
    }
}
