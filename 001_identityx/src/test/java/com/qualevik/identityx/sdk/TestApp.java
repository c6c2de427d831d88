package com.qualevik.identityx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualevik.identityx.TestGateway;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.sdk.capture.standard.CommitCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.DuressPinCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.PinCaptureActivity;
import com.qualevik.identityx.sdk.capture.standard.UserIdCaptureActivity;
import com.qualevik.identityx.sdk.internal.common.Events;
import com.qualevik.identityx.sdk.service.PushServiceActivity;
import com.qualevik.identityx.sdk.service.QRCodeScannerActivity;
import com.qualevik.identityx.sdk.service.ServiceActivity;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * For tests and the runner: the app started from its launcher against the gateway stand-in, and
 * what a user does on its screens (scan, tap, type and press Enter, answer dialogs). Each step
 * waits for the answers of the worker threads while the main looper runs. Screens started by
 * others are built from the intents the app started; the main screen goes to the back while
 * they run and comes to the front again as the app brings it back.
 */
public final class TestApp {

    public static final String PIN = "1234";
    public static final String DURESS_PIN = "9876";

    /**
     * Told of each screen opened, each text typed and each dialog answered; the runner prints
     * them, tests leave it null.
     */
    public interface Watcher {
        void screen(Activity activity);

        void typed(EditText field, String text);

        void dialog(AlertDialog dialog);
    }

    public static Watcher watcher;

    /** The gateway this app started, or null for one started elsewhere. */
    public final TestGateway gateway;
    /** The gateway's enrollment code. */
    public final String code;
    public ActivityController<MainActivity> main;

    private TestApp(TestGateway gateway, String code) {
        this.gateway = gateway;
        this.code = code;
    }

    /**
     * A fresh process of the installed app: the core's and the settings' singletons dropped, the
     * phone-state permission that the manifest asks for granted (CM reads the device id), the
     * gateway started and the launcher built. The package's signature is one that is no debug
     * certificate (its bytes are no certificate at all), so Security.isDebugBuild reads a release build through
     * its CertificateException branch, as for a release-signed app; the root/debug gate stays in
     * force.
     */
    public static TestApp start() throws Exception {
        TestGateway gateway = TestGateway.start();
        return start(gateway, gateway.enrollmentCode());
    }

    /** The same, for the gateway started elsewhere that printed this enrollment code. */
    public static TestApp start(String code) throws Exception {
        return start(null, code);
    }

    private static TestApp start(TestGateway gateway, String code) throws Exception {
        clearSingletons();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .signatures = new Signature[] {new Signature("00")};
        TestApp app = new TestApp(gateway, code);
        app.main = Robolectric.buildActivity(MainActivity.class).setup();
        return app;
    }

    /** The core's worker threads ended (so they reach no later test's singletons), then the app gone. */
    public void stop() throws Exception {
        TestGateway.awaitIdle();
        IXService.getInstance(main.get()).cancel();
        if (gateway != null) {
            gateway.stop();
        }
        clearSingletons();
    }

    /** The static state that a new process starts without. */
    static void clearSingletons() throws Exception {
        clear(IXService.class, "instance", null);
        clear(IXService.class, "initializing", false);
        clear(IXService.class, "transactionsRefreshing", false);
        clear(IXService.class, "offlineKeysRefreshing", false);
        clear(Settings.class, "instance", null);
        clear(ServiceActivity.class, "lastUserCode", null);
        clear(PushServiceActivity.class, "pendingNotification", null);
        clear(SpassFingerprint.class, "registered", false);
        // Main screens of earlier tests stay registered on the event bus otherwise.
        clear(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public MainActivity activity() {
        return main.get();
    }

    // The main screen

    /** The action menu (the "Menu" item), then its item with that title. */
    public void actionMenu(int titleRes) throws Exception {
        shadowOf(activity()).clickMenuItem(ServiceActivity.MENU_ACTIONS);
        AlertDialog menu = showing(null);
        if (watcher != null) {
            watcher.dialog(menu);
        }
        CharSequence[] items = shadowOf(menu).getItems();
        String title = activity().getString(titleRes);
        for (int i = 0; i < items.length; i++) {
            if (title.equals(items[i].toString())) {
                shadowOf(menu).clickOnItem(i);
                menu.dismiss();
                return;
            }
        }
        throw new AssertionError("no action menu item " + title);
    }

    /**
     * Scan from the action menu: the scanner (the ZBar stand-in) gets the code typed in, and its
     * result comes back to the main screen as it returns to the front.
     */
    public void scan(String code) throws Exception {
        actionMenu(R.string.action_menu_scan);
        Intent request = next(QRCodeScannerActivity.class);
        main.pause().stop();

        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, request).setup().get();
        if (watcher != null) {
            watcher.screen(scanner);
        }
        type(scanner, android.R.id.input, code);
        scanner.findViewById(android.R.id.button1).performClick();
        assertTrue(scanner.isFinishing());

        main.restart();
        shadowOf(activity()).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        main.resume();
    }

    /** The pending page's list, once it shows (or no longer shows) a row with that text. */
    public ListView pending(String text, boolean shown) throws Exception {
        return showing(find(activity().pager_adapter.getItem(0).getView(), ListView.class), text, shown);
    }

    /**
     * The main screen's page selected (1 history, 2 devices, 3 providers), once the core is idle;
     * its list. A resume's initialize calls back on its own thread and refreshes the page shown,
     * and the core runs one refresh of the transactions at a time, turning away the other.
     */
    public ListView page(int index) throws Exception {
        TestGateway.awaitIdle();
        activity().selectPage(index);
        return ((ListFragment) activity().pager_adapter.getItem(index)).getListView();
    }

    /**
     * The list, once loaded (nothing busy, and its rows counted as its adapter counts them), with
     * (or without) a row that shows text.
     */
    public static ListView showing(final ListView list, final String text, final boolean shown) throws Exception {
        return TestGateway.await(() -> list.getAdapter() != null && list.getCount() == list.getAdapter().getCount() && !BusyIndicator.isBusy()
                && (shadowOf(list).findIndexOfItemContainingText(text) >= 0) == shown ? list : null);
    }

    /** The row of list that shows text. */
    public static int row(ListView list, String text) {
        int position = shadowOf(list).findIndexOfItemContainingText(text);
        assertTrue("no row " + text, position >= 0);
        return position;
    }

    /** The view of the row that shows text, once the list is loaded, as its adapter makes it. */
    public static View view(ListView list, String text) throws Exception {
        int row = row(showing(list, text, true), text);
        return list.getAdapter().getView(row, null, list);
    }

    /** The row of list that shows text, tapped. */
    public static void tap(ListView list, String text) {
        shadowOf(list).performItemClick(row(list, text));
    }

    /** The pending transaction tapped: its capture starts, and the main screen goes to the back. */
    public void tap(String description) throws Exception {
        tap(pending(description, true), description);
        main.pause().stop();
    }

    /** The pending transaction held down, then its Decline or Fraud button. */
    public void decline(String description, boolean fraud) throws Exception {
        ListView list = pending(description, true);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, description), 0);
        AlertDialog dialog = showing(null);
        if (watcher != null) {
            watcher.dialog(dialog);
        }
        dialog.getButton(fraud ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The main screen brought to the front by the launch it asked for (the end of a transaction):
     * the launch's intent, then its resume.
     */
    public void relaunch() throws Exception {
        main.newIntent(next(MainActivity.class));
        main.restart().resume();
    }

    // Other screens

    /** Waits for the next activity started, which must be of that class. */
    public static Intent next(Class<? extends Activity> type) throws Exception {
        Intent intent = TestGateway.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next activity started, of that class, built and resumed. */
    public static <T extends Activity> T open(Class<T> type) throws Exception {
        T activity = Robolectric.buildActivity(type, next(type)).setup().get();
        if (watcher != null) {
            watcher.screen(activity);
        }
        return activity;
    }

    /** Text typed into the field. */
    public static EditText type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.setText(text);
        if (watcher != null) {
            watcher.typed(field, text);
        }
        return field;
    }

    /** The Enter key pressed and released on the field. */
    public static void enter(EditText field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The latest dialog, once it is showing and another one than previous (null: any). */
    public static AlertDialog showing(final AlertDialog previous) throws Exception {
        return TestGateway.await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != previous && latest != null && latest.isShowing() ? latest : null;
        });
    }

    /** The message of the dialog on screen, once there is one; it is closed with its OK button. */
    public static String dialog() throws Exception {
        AlertDialog dialog = showing(null);
        if (watcher != null) {
            watcher.dialog(dialog);
        }
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    /** The first view of that class in view's tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The app's transaction results (state and result), as its event bus carries them. */
    public LinkedBlockingQueue<String> transactionResults() {
        final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
        Events.register(activity(), new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                if (Events.getAction(intent) == Events.Action.TRANSACTION) {
                    results.add(Events.getState(intent) + " " + Events.getResult(intent));
                }
            }
        });
        return results;
    }

    // Jobs

    /**
     * The enrollment as a user runs it: scan the gateway's code, pick the enrollment transaction, enter
     * the user id, the PIN twice and the duress PIN twice; the commit brings the main screen back.
     */
    public void enroll(String userId) throws Exception {
        enroll(code, userId);
    }

    /** The same with that code; one that carries the user id asks for none (userId null). */
    public void enroll(String code, String userId) throws Exception {
        scan(code);
        tap(activity().getString(R.string.transaction_title_enroll_device));

        if (userId != null) {
            enter(type(open(UserIdCaptureActivity.class), R.id.userid, userId));
        }
        Activity screen = open(PinCaptureActivity.class);
        type(screen, R.id.pin, PIN);
        enter(type(screen, R.id.confirm, PIN));
        screen = open(DuressPinCaptureActivity.class);
        type(screen, R.id.pin, DURESS_PIN);
        enter(type(screen, R.id.confirm, DURESS_PIN));
        open(CommitCaptureActivity.class);
        relaunch();
    }

    /** A pending transaction whose policy asks for the PIN, tapped and given pin; its commit. */
    public CommitCaptureActivity verify(String description, String pin) throws Exception {
        tap(description);
        enter(type(open(PinCaptureActivity.class), R.id.pin, pin));
        return open(CommitCaptureActivity.class);
    }
}
