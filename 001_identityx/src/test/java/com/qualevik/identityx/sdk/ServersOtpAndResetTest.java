package com.qualevik.identityx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.sdk.service.ServerListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the launcher, against the gateway stand-in: the server list, offline
 * one-time passwords, Reset and About.
 */
@RunWith(RobolectricTestRunner.class)
public class ServersOtpAndResetTest {

    private TestApp app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.start();
        app.enroll("alice");
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /**
     * Resolves the string through whichever main activity app.main holds at the time, so it still
     * works after the main screen is relaunched.
     */
    private String string(int id, Object... args) {
        return app.activity().getString(id, args);
    }

    /** Servers from the action menu: the list, once it shows count configurations. */
    private ListView servers(int count) throws Exception {
        // After the menu item, the main screen is paused and stopped as it goes to the back, and
        // the list screen is built from the intent that was started.
        app.actionMenu(R.string.action_menu_servers);
        app.main.pause().stop();
        ServerListActivity screen = TestApp.open(ServerListActivity.class);
        ListFragment page = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.servers);
        final ListView list = page.getListView();
        // Keeps polling until the adapter exists and counts exactly count rows, so a list still
        // loading or holding an old count is never returned.
        return TestGateway.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count ? list : null);
    }

    /** The row of the configuration with that device gateway, tapped; its dialog. */
    private AlertDialog tapServer(ListView list, String gateway) throws Exception {
        // Rows are matched by device gateway URL rather than by shown name, so they still match
        // after a rename.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (gateway.equals(((ServerConfiguration) list.getAdapter().getItem(i)).getDeviceGateway())) {
                shadowOf(list).performItemClick(i);
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        // If no row carries that gateway, the test fails.
        throw new AssertionError("no server " + gateway);
    }

    @Test
    public void serversListedRenamedSelectedAndTheCurrentOneDeleted() throws Exception {
        // Enrolling on a second gateway makes the list hold two configurations; first stays the
        // original gateway's URL.
        TestGateway second = TestGateway.start();
        try {
            app.enroll(second.enrollmentCode(), "alice");
            String first = app.gateway.url();

            // the list screen turned is built again, with its list
            ListFragment turned = (ListFragment) Robolectric.buildActivity(ServerListActivity.class).setup().recreate().get()
                    .getSupportFragmentManager().findFragmentById(R.id.servers);
            // recreate rebuilds the list screen as after a configuration change; the rebuilt
            // fragment must still count both servers.
            TestGateway.await(() -> turned.getListView().getAdapter().getCount() == 2 ? true : null);

            // rename the first server, with a comma in the name
            ListView list = servers(2);
            AlertDialog info = tapServer(list, first);
            // The info dialog's message is formatted from the host and the user id.
            assertEquals(string(R.string.server_info, "127.0.0.1", "alice"), shadowOf(info).getMessage().toString());
            // The neutral button opens the edit dialog; showing(info) waits for a dialog other
            // than info.
            info.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            AlertDialog edit = TestApp.showing(info);
            TestApp.find(edit.getWindow().getDecorView(), EditText.class).setText("Bank, main server");
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestApp.showing(list, "Bank, main server", true);

            // select it: the main screen comes back on that server
            tapServer(list, first).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Selecting a server finishes the list screen before the main screen comes back.
            TestGateway.await(() -> ((Activity) list.getContext()).isFinishing() ? true : null);
            app.main.restart().resume();
            // The wait needs both the core on the selected gateway and no busy indicator, so the
            // settings are read after the switch has settled.
            TestGateway.await(() -> first.equals(IXService.getInstance(app.activity()).getDeviceGateway()) && !BusyIndicator.isBusy() ? first : null);
            assertEquals(first, new Settings(app.activity()).getString("server"));

            // delete it, the current one: the app closes, and starts afresh
            AlertDialog current = tapServer(servers(2), first);
            // no Select for the current one
            assertEquals(View.GONE, current.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
            current.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            AlertDialog currentEdit = TestApp.showing(current);
            // In the edit dialog of the current server, the neutral button deletes it; dialog()
            // confirms with OK.
            currentEdit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertEquals(string(R.string.server_delete_confirm), TestApp.dialog());
            TestGateway.await(() -> app.activity().isFinishing() ? true : null);
            Settings settings = new Settings(app.activity());
            // Only the second server is left, and the deleted current one takes the enrollment and
            // the selected server with it.
            assertEquals(1, settings.getServerConfigurationList().size());
            assertEquals(second.url(), settings.getServerConfigurationList().get(0).getDeviceGateway());
            assertFalse(settings.getBoolean("user.enrolled"));
            assertEquals("", settings.getString("server"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the second gateway running.
            second.stop();
        }
    }

    @Test
    public void offlineOneTimePasswordFromTheKeysThatTheEnrolledStartRefreshed() throws Exception {
        // The start after enrollment refreshes the offline keys, which shows this toast.
        TestGateway.await(() -> ShadowToast.showedToast(string(R.string.offline_refresh_message)) ? true : null);

        app.actionMenu(R.string.action_menu_otp);
        app.main.pause().stop();
        Activity pin = TestApp.open(OfflinePinActivity.class);
        TestApp.enter(TestApp.type(pin, R.id.pin, ""));
        // An empty PIN gives a dialog, and dialog() closes it with OK, so the same screen can be
        // typed into again.
        assertEquals(string(R.string.pin_empty), TestApp.dialog());
        TestApp.enter(TestApp.type(pin, R.id.pin, "12a4"));
        // A PIN containing a non-digit gives a different dialog from an empty one.
        assertEquals(string(R.string.pin_invalid), TestApp.dialog());
        TestApp.enter(TestApp.type(pin, R.id.pin, TestApp.PIN));
        // Only the right PIN finishes the PIN screen.
        assertTrue(pin.isFinishing());

        Intent intent = TestApp.next(OfflineActivity.class);
        // The PIN is passed on to the OTP screen in its intent.
        assertEquals(TestApp.PIN, intent.getStringExtra("key.pin"));
        ActivityController<OfflineActivity> controller = Robolectric.buildActivity(OfflineActivity.class, intent).setup();
        OfflineActivity screen = controller.get();
        TextView otp = (TextView) screen.findViewById(R.id.otp);
        TextView expires = (TextView) screen.findViewById(R.id.expires);
        // Waits until the expiry text has been filled before checking its format.
        String shown = TestGateway.await(() -> expires.length() > 0 ? expires.getText().toString() : null);
        assertTrue(shown, shown.matches("\\s*Expires in: \\d+ seconds"));
        // The code must be six to eight digits.
        assertTrue(otp.getText().toString(), otp.getText().toString().matches("\\d{6,8}"));
        // refreshed each second
        TestGateway.await(() -> !shown.equals(expires.getText().toString()) ? true : null);

        screen.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the shown code in the clipboard's first item.
        assertEquals(otp.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        controller.pause().stop().destroy();

        // Back on the main screen, once its start's refresh is done, the menu's Refresh fetches them again
        app.main.restart().resume();
        // Waiting for idle first lets the resume's own refresh finish, so its toast cannot satisfy
        // the wait below.
        TestGateway.awaitIdle();
        // The count is taken before Refresh, so the wait needs a toast that Refresh itself shows.
        int toasts = ShadowToast.shownToastCount();
        app.actionMenu(R.string.action_menu_otp_refresh);
        TestGateway.await(() -> ShadowToast.shownToastCount() > toasts ? true : null);
        assertEquals(string(R.string.offline_refresh_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersionUserAndUniqueIdAndResetClearsAfterConfirmation() throws Exception {
        // The unique id is read before Reset so it can be compared with the one after.
        String id = IXService.getUniqueID();
        app.actionMenu(R.string.action_menu_about);
        // About shows the version, the user id and the unique id.
        assertEquals(string(R.string.about_info, "3.2.1", "alice", id), TestApp.dialog());

        app.actionMenu(R.string.action_menu_reset);
        // dialog() confirms Reset with OK, after which the main screen finishes.
        assertEquals(string(R.string.reset_confirm), TestApp.dialog());
        TestGateway.await(() -> app.activity().isFinishing() ? true : null);
        Settings settings = new Settings(app.activity());
        // Settings lose the enrollment flag, the user id and every server configuration, and the
        // core is no longer enrolled.
        assertFalse(settings.getBoolean("user.enrolled"));
        assertEquals("", settings.getString("user.id"));
        assertTrue(settings.getServerConfigurationList().isEmpty());
        assertFalse(IXService.getInstance(app.activity()).isEnrolled());
        // the device starts over under a new id
        assertNotEquals(id, IXService.getUniqueID());
    }
}
