/*
 * Drives the persistent notice from end to end under Robolectric. A paid user ticks the notice box
 * in SettingActivity, and the NoticeService that this starts is built from the captured intent.
 * The notification manager's shadow is then counted while the application's broadcast hides and
 * shows the notice. Last, the notice's content intent is fired, and the next activity started must
 * be MainActivity. The main looper is idled after each step so that posted work and broadcast
 * receivers finish before any count is read.
 */
package com.mt.downloader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.wbtake.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import config.AppConfig;

/** J15: the notice switched on in Settings; InsApplication's broadcast hides / shows it; tapping it opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    @Test
    public void broadcastHidesAndShowsNoticeAndTapOpensMain() throws Exception {
        InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();
        // The key is stored before the activity is built, so SettingActivity reads the paid state
        // during setup and the click below toggles the notice directly.
        AppConfig.getInstance().getPrefStore().put("android.test.purchased", true);   // paid: no reward step
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.cb_notice).performClick();
        // Robolectric records started services but does not run them, so the intent is taken from
        // the application shadow and the service is built from it on the next lines.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NoticeService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
        Robolectric.buildService(NoticeService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // One notification right after the start shows that the service posts the notice from its
        // start path.
        assertEquals(1, nm.size());

        // false hides the notice and true shows it again, and the looper is idled after each call
        // so the receiver runs before the count is read.
        app.sendNoticeBroadCast(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nm.size());
        app.sendNoticeBroadCast(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, nm.size());

        Notification notice = nm.getAllNotifications().get(0);
        // Sending the PendingIntent records the activity start on the application shadow, and the
        // next lines read it from there.
        notice.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
