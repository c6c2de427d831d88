/*
 * Shows the enrolled user's service providers in a list. onRefresh asks the service for providers,
 * and the service answers through this fragment's listener methods. A received list replaces the
 * adapter with a fresh ProviderAdapter and updates the count header. A failure clears the adapter
 * and shows the error's friendly message in a dialog. Both replies clear the busy indicator and
 * make their list changes through runOnUiThread, so those changes run on the UI thread whatever
 * thread delivers the callback.
 */
package com.qualevik.identityx.sdk.service;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXProvider;
import com.qualevik.identityx.api.IXProviderListener;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ProviderListFragment extends RefreshableListFragment implements IXProviderListener {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(getResources().getString(R.string.providers_empty));

		// Without enrollment the adapter is set to null, leaving the list with no rows.
		if (!Settings.isEnrolled(getActivity())) {
			setListAdapter(null);
		}
		
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
	}

	@Override
	protected void onRefresh() {
        IXService service = IXService.getInstance(this);
		// A user who is not enrolled gets no request, so no listener callback follows that
		// refresh.
		if (Settings.isEnrolled(getActivity())) {
			service.refreshProviders(this);
		}
	}

	@Override
	public void providerListReceived(final Vector providers) {
		BusyIndicator.setBusy(getActivity(), false);
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				List<IXProvider> items = new ArrayList<IXProvider>();
				// The untyped Vector is copied into a typed list; any element that is not an
				// IXProvider makes the cast throw.
				for (Object o : providers) {
					IXProvider provider = (IXProvider) o;
					items.add(provider);
				}
				setListAdapter(null);
				setListAdapter(new ProviderAdapter(getActivity(), items));
				setItemCountHeader(items.size());

			}
		});
	}

	@Override
	public void providerRequestFailed(IXError error) {
		BusyIndicator.setBusy(getActivity(), false);

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setListAdapter(null);
			}
		});

		// Cancelling the dialog clears the adapter once more, again on the UI thread.
		Dialog.show(getActivity(), null,  error.getFriendlyMessage(), new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setListAdapter(null);
					}
				});
			}
		});
	}

}
