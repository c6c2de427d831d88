/*
 * Drives a list of pending transactions. refresh() asks IXService to reload the transactions, with
 * this fragment as the listener. The refresh callbacks clear the busy indicator, set descriptions,
 * act on any stored push notification, pass the results to the abstract subclass hooks and
 * broadcast an INIT event. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, stores the bundle of the latest NOTIFICATION event in pushBundle, and the next
 * successful refresh that has at least one transaction consumes it. verifyTransaction hands a
 * transaction to the shared CaptureController, and declineTransaction declines it through an inner
 * listener that refreshes the list after either outcome.
 */
package com.qualevik.identityx.sdk.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXResponse;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.IXTransactionListener;
import com.qualevik.identityx.api.IXTransactionRefreshListener;
import com.qualevik.identityx.api.util.Strings;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.capture.CaptureController;
import com.qualevik.identityx.sdk.internal.common.Events;
import com.qualevik.identityx.sdk.internal.common.Refreshable;

import java.util.Vector;

public abstract class TransactionFragment extends Fragment implements IXTransactionRefreshListener, Refreshable {

    /**
     * Push type codes, compared with the integer parsed from the "push.type" entry of the stored
     * bundle; a matched transaction whose type is none of these is handled like a cancel.
     */
    private static int PUSH_TYPE_NEW = 0;
    private static int PUSH_TYPE_UPDATE = 1;
    private static int PUSH_TYPE_CANCEL = 2;

    /**
     * Bundle from the most recent NOTIFICATION broadcast with state OK; null means no push is
     * pending. eventReceiver sets it and onProcessPushNotification clears it.
     */
    private Bundle pushBundle = null;

    public abstract void onRefreshComplete(Vector<IXTransaction> transactions);

    public abstract void onRefreshFailed(IXError error);

    public abstract void onPushReceived(IXTransaction transaction);

    public abstract void onDeclineSucceeded(boolean fraud, IXTransaction transaction);

    public abstract void onDeclineFailed(boolean fraud, IXTransaction transaction, IXError error);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here and unregistering in onDestroy keeps push bundles that arrive while the
        // fragment is paused, not only while it is resumed.
        Events.register(getActivity(), eventReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Events.unregister(getActivity(), eventReceiver);
    }

    /**
     * Consumes the stored push once and returns true only when a transaction's service provider
     * identifier equals the bundle's "id". A cancel push clears all notifications but still
     * returns false.
     */
    protected boolean onProcessPushNotification(Vector<IXTransaction> transactions) {

        boolean pushHandled = false;

        if (pushBundle != null) {

            int pushType = Strings.intValue(pushBundle.getString("push.type"));
            String transactionId = pushBundle.getString("id");

            // Reset push bundle
            pushBundle = null;

            // The bundle was already cleared above, so a push whose id matches no transaction in
            // this refresh is dropped rather than kept for a later refresh.
            if(pushType == PUSH_TYPE_CANCEL){
                cancelNotifications();

            } else {

                for(IXTransaction transaction : transactions){
                    if(transaction.getServiceProviderTransactionIdentifier().equals(transactionId)){
                        // Example: push.type "1" with an id equal to the second transaction's
                        // identifier calls onPushReceived with that transaction and returns true;
                        // push.type "5" with the same id clears the notifications instead.
                        if(pushType == PUSH_TYPE_NEW || pushType == PUSH_TYPE_UPDATE) {
                            onPushReceived(transaction);
                        } else {
                            cancelNotifications();
                        }
                        pushHandled = true;
                        break;
                    }
                }
            }
        }

        return pushHandled;
    }

    /**
     * Null is ignored. The transaction is set on the CaptureController singleton before start, so
     * capture runs against it; transactions that cannot be verified only get a not-supported
     * dialog.
     */
    protected void verifyTransaction(final IXTransaction transaction){

        if(transaction == null){
            return;
        }

        if(transaction.canVerifyTransaction()) {

            CaptureController captureController = CaptureController.getInstance();
            captureController.setTransaction(transaction);
            captureController.start(getActivity());

        } else {

            Dialog.show(getActivity(), getResources().getString(R.string.transaction_not_supported));
        }
    }

    protected void declineTransaction(final IXTransaction transaction, final boolean fraud, final String declineReason){

        if(transaction == null){
            return;
        }

        // The indicator turned on here is turned off by DeclineListener on both success and
        // failure.
        BusyIndicator.setBusy(getActivity(), true);

        transaction.decline(fraud, new DeclineListener(fraud), declineReason);

        // Notifications are cleared as soon as the decline is issued, without waiting for its
        // result.
        cancelNotifications();
    }

    private void cancelNotifications(){
        // Needs an attached activity; cancelAll removes every notification this app has posted,
        // not just the one for this transaction.
        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null){
            nm.cancelAll();
        }
    }

    public void select() {
    }

    public int getNumberOfItems() {
        return 0;
    }

    /**
     * Does nothing while detached. Otherwise the result arrives at transactionRefreshComplete or
     * transactionRefreshFailed.
     */
    public void refresh(){

        if(getActivity() == null){
            return;
        }

        BusyIndicator.setBusy(getActivity(), true);

        IXService.getInstance(getActivity()).refreshTransactions(this);
    }

    @Override
    public void transactionRefreshComplete(Vector transactions) {

        BusyIndicator.setBusy(getActivity(), false);

        // Check if we have a transaction for device enrollment and set the description as required
        int numberOfTransactions = transactions.size();
        // An empty result skips the description and push handling but still reaches
        // onRefreshComplete and the INIT OK event.
        if(numberOfTransactions >= 1) {
            // First get the transaction
            IXTransaction transaction = (IXTransaction) transactions.firstElement();

            // Only do if we have a single transaction
            if (numberOfTransactions == 1) {
                // Applies only when exactly one transaction came back; if both flags are set, the
                // add-device title wins over the enrollment title.
                if (transaction.isAddDevice()) {
                    transaction.setTransactionDescription(getResources().getString(
                            R.string.transaction_title_add_device));
                } else if (transaction.isEnrollment()) {
                    transaction.setTransactionDescription(getResources().getString(
                            R.string.transaction_title_enroll_device));
                }
            }

            // Runs after the description is set, so onPushReceived sees the adjusted title; the
            // returned flag is not used here.
            onProcessPushNotification(transactions);
        }

        onRefreshComplete(transactions);

        Events.send(getActivity(), Events.Action.INIT, Events.State.OK);
    }

    @Override
    public void transactionRefreshFailed(IXError error) {

        BusyIndicator.setBusy(getActivity(), false);
        // The FAIL event carries the error code and is sent before the subclass hook runs.
        Events.send(getActivity(), Events.Action.INIT, Events.State.FAIL, error.getCode());
        onRefreshFailed(error);
    }

    /**
     * Only stores the bundle; nothing happens with it until a refresh completes, so a push needs a
     * later refresh() to take effect.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Events.Action action = Events.getAction(intent);
            Events.State state = Events.getState(intent);

            if (action == Events.Action.NOTIFICATION && state == Events.State.OK) {
                pushBundle = Events.getBundle(intent);
            }
        }
    };

    /**
     * Keeps the fraud flag of the decline it was created for, so both outcomes report which kind
     * of decline finished.
     */
    private class DeclineListener implements IXTransactionListener {

        private boolean fraud;

        public DeclineListener(boolean fraud){
            this.fraud = fraud;
        }

        @Override
        public void transactionFailed(IXTransaction transaction, IXError error) {
            BusyIndicator.setBusy(getActivity(), false);
            // The list is reloaded after a failure as well; refresh turns the busy indicator
            // straight back on.
            refresh();

            onDeclineFailed(fraud, transaction, error);
        }

        /**
         * Submission is an intermediate step with no action, so the indicator stays on until
         * success or failure.
         */
        @Override
        public void transactionSubmitted(IXTransaction transaction) {
        }

        @Override
        public void transactionSucceeded(IXTransaction transaction, IXResponse response) {
            BusyIndicator.setBusy(getActivity(), false);
            refresh();

            onDeclineSucceeded(fraud, transaction);
        }
    }
}
