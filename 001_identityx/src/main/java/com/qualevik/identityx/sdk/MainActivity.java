package com.qualevik.identityx.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXQRCodeParser;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.sdk.service.ActionMenuDialogFragment;
import com.qualevik.identityx.sdk.service.DeviceListFragment;
import com.qualevik.identityx.sdk.service.ProviderListFragment;
import com.qualevik.identityx.sdk.service.PushServiceActivity;
import com.qualevik.identityx.sdk.service.TransactionAdapter;
import com.qualevik.identityx.sdk.service.TransactionFragment;
import com.qualevik.identityx.sdk.service.TransactionHistoryAutoLoadListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The app's start: the main screen with its pages of pending transactions, history, devices and
 * providers.
 */
public class MainActivity extends PushServiceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPage(R.string.page_pending, new PendingFragment());
        addPage(R.string.page_history, new HistoryFragment());
        addPage(R.string.page_devices, new DeviceListFragment());
        addPage(R.string.page_providers, new ProviderListFragment());

        // What the SDK leaves to its host activity: push registration (kept on this instance for
        // after enrollment), analytics, and the offline keys refreshed on each enrolled start.
        registerForPushNotifications(getString(R.string.gcm_sender_id));
        setTracker(new GoogleAnalyticsTracker(this));
        enableOfflineKeys(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (IXService.getTracker() != null) {
            IXService.getTracker().start(this);
        }
    }

    @Override
    protected void onStop() {
        if (IXService.getTracker() != null) {
            IXService.getTracker().stop(this);
        }
        super.onStop();
    }

    @Override
    public void onCreateActionMenu(ActionMenuDialogFragment menu) {
        super.onCreateActionMenu(menu);

        menu.add(ACTION_MENU_SCAN, getResources().getString(R.string.action_menu_scan));
        menu.add(ACTION_MENU_ABOUT, getResources().getString(R.string.action_menu_about));
    }

    /**
     * A scan returns without the resume's initialize, so a scanned enrollment, sponsored
     * enrollment or add-device code is initialized here. An initialize still in flight (e.g. the
     * first start's, without a server) is cancelled first, or it would drop this one. A code with
     * terms and conditions relaunches this activity, which initializes it.
     */
    @Override
    protected void onQRCodeScanComplete(IXQRCodeParser parser) {
        if ((parser.isEnrollment() || parser.isSponsoredEnrollment() || parser.isAddDevice())
                && parser.getTermsAndConditionUrl() == null) {
            service.cancel();
            initialize();
        }
    }

    /**
     * A scanned code whose key-manager step fails (a sponsored code, or one that names a key
     * manager) is forgotten, so the next start is a fresh one that can scan again, rather than the
     * same failure on every start.
     */
    @Override
    public void initializeFailed(IXError error) {
        if (error != null && error.getCode() == IXService.IX_ERROR_CERTIFICATE_DOWNLOAD) {
            Settings.getInstance(this).setService(null, null, null);
        }
        super.initializeFailed(error);
    }

    /**
     * Pending transactions: selecting one verifies it; a long press offers to decline it, as
     * fraud or not.
     */
    public static class PendingFragment extends TransactionFragment {

        private ListView list;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout view = new FrameLayout(getActivity());
            TextView empty = new TextView(getActivity());
            empty.setText(R.string.transactions_empty);
            list = new ListView(getActivity());
            view.addView(list);
            view.addView(empty);
            list.setEmptyView(empty);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    verifyTransaction((IXTransaction) parent.getItemAtPosition(position));
                }
            });
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    confirmDecline((IXTransaction) parent.getItemAtPosition(position));
                    return true;
                }
            });
            return view;
        }

        private void confirmDecline(final IXTransaction transaction) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(transaction.getTransactionDescription());
            builder.setPositiveButton("Decline", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    declineTransaction(transaction, false, null);
                }
            });
            builder.setNeutralButton("Fraud", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    declineTransaction(transaction, true, null);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }

        /**
         * Called on a worker thread with the service's own vector, which the next refresh
         * empties: the items are copied here.
         */
        @Override
        public void onRefreshComplete(Vector<IXTransaction> transactions) {
            final List<IXTransaction> items = new ArrayList<IXTransaction>(transactions);
            final Activity activity = getActivity();
            // A page detached meanwhile (the screen finishing) shows nothing.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    list.setAdapter(new TransactionAdapter(activity, items, R.layout.list_item_transaction));
                }
            });
        }

        @Override
        public void onRefreshFailed(IXError error) {
            Dialog.show(getActivity(), error.getFriendlyMessage());
        }

        @Override
        public void onPushReceived(IXTransaction transaction) {
            verifyTransaction(transaction);
        }

        @Override
        public void onDeclineSucceeded(boolean fraud, IXTransaction transaction) {
        }

        @Override
        public void onDeclineFailed(boolean fraud, IXTransaction transaction, IXError error) {
            Dialog.show(getActivity(), error.getFriendlyMessage());
        }
    }

    /**
     * Processed transactions, loaded a page at a time as the list scrolls.
     */
    public static class HistoryFragment extends TransactionHistoryAutoLoadListFragment {

        @Override
        protected void onTransactionSelect(IXTransaction transaction) {
        }
    }
}
