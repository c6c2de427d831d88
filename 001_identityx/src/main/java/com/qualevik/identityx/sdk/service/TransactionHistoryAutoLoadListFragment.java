/*
 * Shows transaction history in pages as the user scrolls. onRefresh resets paging and requests the
 * first PAGE_SIZE history transactions. When the list is scrolled to the bottom, loadNextPage
 * advances offset, adds a footer spinner and requests the next page. Every result goes through
 * transactionRefreshComplete to updateList, which on the UI thread creates the adapter for the
 * first page or appends later pages to it. The offset, lastScrollCount and the footer's presence
 * together keep the same page from being requested twice, and a failed page hands its offset back.
 */
package com.qualevik.identityx.sdk.service;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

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

public abstract class TransactionHistoryAutoLoadListFragment extends RefreshableListFragment implements
        IXTransactionRefreshListener {

	/**
	 * Serves both as the step added to offset and as the number of transactions requested per
	 * call.
	 */
	private static int PAGE_SIZE = 10;

    private int offset = 0;
    /**
     * Bound checked before each next-page load. With the defaults, loads are allowed from offsets
     * 0, 10, 20, 30, 40 and 50, since 40 + 10 is not above 50, so up to six pages can appear.
     */
    private int maxTransactions = 50;
    /**
     * Item count at which the last next-page load was triggered. onScroll fires repeatedly at the
     * bottom, and this stops repeat loads for the same count; onRefresh resets it to 0.
     */
    private int lastScrollCount = 0;

	private ProgressBar footerProgressBar;

    /**
     * Read only in loadNextPage, so a new value applies to the next scroll-triggered load.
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

        // Progress spinner shown as list footer while the next page loads
        footerProgressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLargeInverse);

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
				// check if bottom reached
				int count = firstVisibleItem + visibleItemCount;
				// Example: first visible item 7 with 3 visible out of 10 total gives 10 == 10, so
				// page loading starts. An empty list gives 0 == 0, but lastScrollCount is also 0,
				// so no load is triggered.
				if (count == totalItemCount) {
					if(lastScrollCount != count){
						loadNextPage();
						lastScrollCount = count;
					}
				}
			}
		});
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
	 * Copies the vector into a list on the UI thread and then shows it. Any exception while
	 * displaying is swallowed, and the busy indicator is cleared either way.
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
                    // On first load the list adapter has not been created yet
					if (getListAdapter() == null) {
						// onRefresh nulls the adapter, so the first page after a refresh builds a
						// fresh adapter, and later pages append to it.
						setListAdapter(new TransactionAdapter(getActivity(), transactionList, R.layout.list_item_transaction_history));
                    } else {
                        ((TransactionAdapter)getListAdapter()).addTransactions(transactionList);
					}
					setListShown(true);
					setEmptyText(getActivity().getResources().getString(R.string.transactions_history_empty));
					// Counts every page loaded so far, for example 10 after the first page and 20
					// after the second.
					setItemCountHeader(getListAdapter().getCount());
					// Removing the footer lets loadNextPage run again, because it refuses while a
					// footer is present.
					getListView().removeFooterView(footerProgressBar);
				} catch (Exception e) {

				}

				BusyIndicator.setBusy(getActivity(), false);
			}
		});
	}

    @Override
    protected void onRefresh() {

        if (Settings.isEnrolled(getActivity())) {

            // The old pages are discarded so the first-page response creates a new adapter rather
            // than appending to stale items.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        setListAdapter(null);
                        setListShown(false);
                    } catch (Exception e) {
                    }
                }
            });

            // Resetting both values starts paging again from offset 0 and lets the next scroll to
            // the bottom trigger a load.
            lastScrollCount = 0;

            offset = 0;
            IXService.getInstance(getActivity()).refreshTransactions(this, offset, PAGE_SIZE, IXService.IX_OPTION_TRANSACTIONS_HISTORY);
        } else {
            updateList(new Vector<IXTransaction>());
        }
    }

	private void loadNextPage(){

		// A footer means a page request is still outstanding, so another bottom scroll does not
		// issue a second one.
		if(getListView().getFooterViewsCount() > 0){
			return;
		}

		// Example: with maxTransactions 50, a call at offset 50 stops here because 60 > 50.
		if(offset + PAGE_SIZE > maxTransactions){
			return;
		}

		offset += PAGE_SIZE;
		getListView().addFooterView(footerProgressBar);

		IXService.getInstance(getActivity()).refreshTransactions(this, offset, PAGE_SIZE, IXService.IX_OPTION_TRANSACTIONS_HISTORY);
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

        // A later page's failure keeps the pages shown, and gives its offset back.
        final boolean firstPage = offset == 0;
        if (!firstPage) {
            offset -= PAGE_SIZE;
        }

        final String message = error.getFriendlyMessage();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
				// The spinner is removed after any failure; only a failed first page also clears
				// the list.
				getListView().removeFooterView(footerProgressBar);
                if (firstPage) {
                    setListAdapter(null);
                }
            }
        });
        // Cancelling the dialog clears the list again for a failed first page; pages already
        // loaded stay for later pages.
        Dialog.show(getActivity(), null, message, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (firstPage) {
                            setListAdapter(null);
                        }
                    }
                });
            }
        });
        Events.send(getActivity(), Events.Action.INIT, Events.State.FAIL, error.getCode());
    }
}
