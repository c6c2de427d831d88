/*
 * Loads one block of history transactions and shows it in a list. onRefresh requests
 * maxTransactions history entries starting at offset, or passes an empty result when the device is
 * not enrolled. The result goes through transactionRefreshComplete to updateList, which replaces
 * the adapter on the UI thread. A failure clears the list, shows the error's friendly message in a
 * dialog and broadcasts an INIT FAIL event with the error code.
 */
package com.qualevik.identityx.sdk.service;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.IXTransactionRefreshListener;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.Settings;
import com.qualevik.identityx.sdk.internal.common.Events;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class TransactionHistoryListFragment extends RefreshableListFragment implements
        IXTransactionRefreshListener {

    private int offset = 0;
    private int maxTransactions = 10;

    /**
     * Read only in onRefresh, so a new offset takes effect on the next refresh.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Sent as the count of the single request; the default asks for ten entries.
     */
    public void setMaxTransactions(int maxTransactions) {
        this.maxTransactions = maxTransactions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getActivity().getResources().getString(R.string.transactions_empty));

        // Without enrollment the adapter is removed, so the empty text set above is shown.
        if(!Settings.isEnrolled(getActivity())){
            setListAdapter(null);
        }
    }

    @Override
    public void onListItemLongClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        IXTransaction transaction = (IXTransaction) getListAdapter().getItem(position);

        if (transaction != null) {
            onTransactionSelect(transaction);
        }
    }

    protected abstract void onTransactionSelect(IXTransaction transaction);

    /**
     * Each call replaces the whole list with this result, unlike the paged variant, which appends.
     * Any exception while displaying is swallowed, and the busy indicator is cleared either way.
     */
    protected void updateList(final Vector<?> transactions) {

        if (getActivity() == null) {
            BusyIndicator.setBusy(getActivity(), false);
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                // Create a new list of transactions - Ensures that the
                // original vector is not
                // modified
                List<IXTransaction> transactionList = new ArrayList<IXTransaction>();
                for (IXTransaction tran : (Vector<IXTransaction>) transactions) {
                    transactionList.add(tran);
                }

                // Display the transactions
                try {
                    setListAdapter(null);
                    setListAdapter(new TransactionAdapter(getActivity(), transactionList, R.layout.list_item_transaction_history));
                    setEmptyText(getActivity().getResources().getString(R.string.transactions_history_empty));
                    // The header shows this result's size, for example 0 for the empty result used
                    // when not enrolled.
                    setItemCountHeader(transactionList.size());
                } catch (Exception e) {

                }

                BusyIndicator.setBusy(getActivity(), false);
            }
        });
    }

    @Override
    protected void onRefresh() {

        if (Settings.isEnrolled(getActivity())) {
            // Example: offset 0 and maxTransactions 10 fetch the first ten history entries in one
            // call.
            IXService.getInstance(getActivity()).refreshTransactions(this, offset, maxTransactions, IXService.IX_OPTION_TRANSACTIONS_HISTORY);
        } else {
            // Not enrolled: an empty result goes through the normal display path, giving an empty
            // list, the history-empty text and a count of 0.
            updateList(new Vector<IXTransaction>());
        }
    }

    @Override
    public void transactionRefreshComplete(Vector transactions) {
        updateList(transactions);
    }

    @Override
    public void transactionRefreshFailed(IXError error) {

        BusyIndicator.setBusy(getActivity(), false);

        if (getActivity() == null) {
            return;
        }

        // The message is read before posting, so the UI work and the dialog both use the same
        // text.
        final String message = error.getFriendlyMessage();
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
               // The list is cleared straight away, and cleared again if the dialog is cancelled.
               setListAdapter(null);
            }
        });
        Dialog.show(getActivity(), null, message, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        setListAdapter(null);
                    }
                });
            }
        });
        // The FAIL event carries the error code and is sent without waiting for the dialog to
        // close.
        Events.send(getActivity(), Events.Action.INIT, Events.State.FAIL, error.getCode());
    }
}
