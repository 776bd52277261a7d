/*
 * Runs three paths where the outside service gives nothing back. First, opening VIP from
 * MainActivity gets no product list, and every button there ends in the same connection error
 * while the user stays free. Second, for a free user every ad kind fails quietly (the native row
 * is hidden, the rewarded callback gets false, and the app-open ad is reloaded on each move to the
 * foreground); once the in-app pref is set, no ad is built or requested. Third, the automatic
 * update check at startup is silent, while a manual check from settings toasts its failure.
 */
package com.mt.downloader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mt.downloader.HostSupport;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.ui.main.MultiFragment;
import com.wbtake.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.billing.AdConfig;
import app.billing.AdLoaderFactory;
import app.billing.AdPolicy;
import config.AppConfig;
import model.DownloadItem;

/** J10 VIP without a billing service, J13 ads through the no-fill stand-in, J14 update checks without Play Store. */
@RunWith(RobolectricTestRunner.class)
public class VipAndAdsTest {

    /**
     * The Robolectric application for the test, shared by all three tests; it gives access to DAO
     * sessions, ad calls and started-activity shadows.
     */
    private final InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();

    @Test
    public void vipFromMainShowsBillingErrorAndUserStaysFree() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the activity starts made during setup, so the next started activity is the one
        // from the click.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.fl_type).performClick();
        Intent vipIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vipIntent.getComponent().getClassName());

        VipActivity vip = Robolectric.buildActivity(VipActivity.class, vipIntent).setup().get();
        TextView error = vip.findViewById(R.id.tv_error);
        HostSupport.waitFor(() -> error.getVisibility() == View.VISIBLE, 10);
        assertFalse(error.getText().toString().isEmpty());
        // No product rows are added when the list cannot be loaded.
        assertEquals(0, ((android.view.ViewGroup) vip.findViewById(R.id.ll_goods)).getChildCount());

        // The error is hidden by hand so the wait below can pass only after the pay button shows
        // it again.
        error.setVisibility(View.GONE);
        vip.findViewById(R.id.btn_pay).performClick();   // nothing selected → the product list is asked for again
        HostSupport.waitFor(() -> error.getVisibility() == View.VISIBLE, 10);
        ShadowToast.reset();
        vip.findViewById(R.id.btn_check).performClick(); // restore → the connection error as a toast
        HostSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10);
        // The restore toast carries the same text as the on-screen error.
        assertEquals(error.getText().toString(), ShadowToast.getTextOfLatestToast());
        assertTrue(AdPolicy.isFreeUser());
    }

    @Test
    public void adsFailQuietlyForFreeUsersAndPayingUsersGetNone() {
        InsBeanDao dao = app.getDaoSession().getInsBeanDao();
        // Three downloads of type 1 are stored before MainActivity is built, so the downloads list
        // loads them at start.
        for (int i = 0; i < 3; i++) {
            DownloadItem item = new DownloadItem().setUrl("https://weibo.com/1/" + i);
            item.setUserName("user" + i);
            item.setType(1);
            dao.insert(item);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        MultiFragment downloads = (MultiFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MultiFragment).findFirst().get();
        RecyclerView list = downloads.getView().findViewById(R.id.recycler_view);
        HostSupport.waitFor(() -> downloads.getMultiAdapter().getItemCount() == 3, 10);
        // The row at position 2 is waited on until it is bound; its small ad view is then checked.
        HostSupport.waitFor(() -> list.findViewHolderForAdapterPosition(2) != null, 10);
        View adRow = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.fl_small_view);
        assertEquals(View.GONE, adRow.getVisibility());                      // native ad row: no fill → hidden

        // A one-slot array lets the callback lambda write a result; null means the callback has
        // not run yet.
        Boolean[] earned = {null};
        app.showAdReward(main, result -> earned[0] = result, true);
        HostSupport.waitFor(() -> earned[0] != null, 10);
        assertFalse(earned[0]);                                              // rewarded ad: no fill → false

        app.onMoveToForeground();                                            // app-open ad: none yet → skipped, loads
        shadowOf(Looper.getMainLooper()).idle();
        app.onMoveToForeground();                                            // that load failed → loads again
        shadowOf(Looper.getMainLooper()).idle();
        // Two foreground moves give two logged load failures, one for each load the moves
        // triggered.
        assertEquals(2, appOpenLoadFailures());
        assertFalse(main.isFinishing());

        // Setting the in-app key makes the user paid, which AdPolicy confirms on the next line.
        AppConfig.getInstance().getPrefStore().put(AdConfig.getInAppKey(), true);
        assertFalse(AdPolicy.isFreeUser());
        // For a paid user, buildAdFlags maps each of the three inputs to false, so no list
        // position gets an ad.
        assertEquals(Arrays.asList(false, false, false), AdLoaderFactory.buildAdFlags(Arrays.asList(1, 2, 3)));
        app.onMoveToForeground();
        shadowOf(Looper.getMainLooper()).idle();
        // The failure count stays at 2 after a third foreground move, so the paid user made no new
        // load.
        assertEquals(2, appOpenLoadFailures());                              // paying: no app-open ad requested
    }

    /**
     * Counts messages logged under the tag "AppOpenAdManager" that start with "onAdFailedToLoad",
     * as captured by ShadowLog during the test.
     */
    private static long appOpenLoadFailures() {
        return ShadowLog.getLogsForTag("AppOpenAdManager").stream().filter(l -> l.msg.startsWith("onAdFailedToLoad")).count();
    }

    @Test
    public void updateChecksWithoutPlayStoreToastTheFailureOnlyWhenAskedFor() {
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the check made at startup has run so far, and it left no toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());              // automatic check: silent

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_update).performClick();               // manual check → failure toast
        HostSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10);
    }
}
