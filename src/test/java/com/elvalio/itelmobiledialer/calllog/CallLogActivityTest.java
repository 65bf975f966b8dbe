/*
 * Drives the call log screen under Robolectric with calls written straight to the database. It
 * checks that the all page lists both calls and the missed page only the call added with type 2,
 * that durations print as minutes and seconds, and that deleting selected rows, or every row of
 * one page, removes them so both pages reload. Each page's list is filled by loaders on other
 * threads, so each check first waits for the row count.
 */
package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import db.ChatDatabase;
import db.CallLogRecord;

@RunWith(RobolectricTestRunner.class)
public class CallLogActivityTest {

    /**
     * Each call is stamped with the current time; elapsed is the duration in milliseconds, e.g.
     * 125000 prints as 02m:05s.
     */
    private static void addCall(Context ctx, String number, short type, long elapsed) {
        CallLogRecord call = new CallLogRecord();
        call.number = number;
        call.type = type;
        call.date = System.currentTimeMillis();
        call.duration = elapsed;
        ChatDatabase.getInstance(ctx).addCallLog(call);
    }

    /** Lets the loaders run on their threads and deliver on the main looper, for at most 5 s. */
    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        // The count is asserted even if the loop ran out; measure and layout at 480 by 2000 make
        // the list build its child views, which getChildAt needs.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != rows; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    private static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.list_call_logs);
    }

    @Test
    public void callsShowInAllAndMissedOnlyInMissedAndSelectedRowsAreDeleted() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        addCall(ctx, "8801711000001", (short) 0, 125000);
        addCall(ctx, "8801711000002", (short) 2, 60000);

        CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        // The fragments come in page order: the all page first, the missed page second.
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        ListView all = list(pages.get(0));
        ListView missed = list(pages.get(1));
        waitForRows(all, 2);
        waitForRows(missed, 1);

        TextView missedName = missed.getChildAt(0).findViewById(R.id.pcl_name);
        assertEquals("8801711000002", missedName.getText().toString());
        // exactly one minute prints as minutes
        TextView missedDuration = missed.getChildAt(0).findViewById(R.id.pcl_duration);
        assertEquals("Duration: 01m:00s", missedDuration.getText().toString());
        // Row 1 of the all page holds the call added first, with 125 s, printed as 02m:05s.
        TextView outDuration = all.getChildAt(1).findViewById(R.id.pcl_duration);
        assertEquals("Duration: 02m:05s", outDuration.getText().toString());

        // select the outgoing call in the All page and delete the selection
        pages.get(0).onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        shadowOf(Looper.getMainLooper()).idle();
        // The delete item enters selection mode; clicking log_item selects the row and take_action
        // deletes what is selected.
        all.getChildAt(1).findViewById(R.id.log_item).performClick();
        pages.get(0).getView().findViewById(R.id.take_action).performClick();
        // Only the missed call is left, so the all page must reload to one row.
        waitForRows(all, 1);
        TextView left = all.getChildAt(0).findViewById(R.id.pcl_name);
        assertEquals("8801711000002", left.getText().toString());
    }

    @Test
    public void selectAllOnTheMissedPageDeletesOnlyMissedCalls() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        addCall(ctx, "8801711000001", (short) 0, 125000);
        addCall(ctx, "8801711000002", (short) 2, 60000);

        CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        ListView all = list(pages.get(0));
        waitForRows(list(pages.get(1)), 1);

        // On the missed page, select all and then deleteOK remove that page's only row; the all
        // page reloads too and keeps the outgoing call.
        pages.get(1).onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        pages.get(1).getView().findViewById(R.id.edit_option_select_all).performClick();
        pages.get(1).onOptionsItemSelected(new RoboMenuItem(R.id.deleteOK));
        waitForRows(list(pages.get(1)), 0);
        waitForRows(all, 1);
        TextView left = all.getChildAt(0).findViewById(R.id.pcl_name);
        assertEquals("8801711000001", left.getText().toString());
    }
}
