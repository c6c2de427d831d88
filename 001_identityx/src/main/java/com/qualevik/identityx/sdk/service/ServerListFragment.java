/*
 * Lists the stored server configurations and lets the user inspect, switch to, rename or delete
 * each one through chained alert dialogs. Tapping a row opens the details dialog. Its buttons lead
 * to selecting the server or to the edit dialog, and the edit dialog leads to a delete
 * confirmation. Every change is written to Settings, and the list is then rebuilt by onRefresh,
 * which swaps in a fresh adapter on the UI thread. The stored "server" value, compared with each
 * configuration's device gateway, marks the current server: it hides the select option for that
 * server and decides whether deleting it ends the activity.
 */
package com.qualevik.identityx.sdk.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.ServerConfiguration;
import com.qualevik.identityx.sdk.Settings;
import com.qualevik.identityx.sdk.internal.common.Events;

import java.net.URL;

/**
 * A fragment to display the available list of servers
 * 
 */

public class ServerListFragment extends RefreshableListFragment {

	/** {@inheritDoc} */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The list fragment shows this text when the adapter holds no configurations.
		setEmptyText(getResources().getString(R.string.servers_empty));
		
		// The adapter is built from the configuration list as read from Settings right now, so
		// later changes appear only after onRefresh builds a new one.
		setListAdapter(new ServerAdapter(getActivity(), Settings.getInstance(getActivity()).getServerConfigurationList()));

	}

	/** {@inheritDoc} */
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		
		// The position indexes the adapter, so the item is the configuration shown in that row; a
		// null item opens no dialog.
		ServerConfiguration item = (ServerConfiguration) getListAdapter().getItem(position);
		
		if (item != null) {
			showDialog(item);
		}

	}

	/**
	 * Handle refreshing the list
	 */
	@Override
	protected void onRefresh() {

		// The busy state is cleared on every refresh, including the ones triggered by setName and
		// delete.
		BusyIndicator.setBusy(getActivity(), false);

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Detaching the old adapter before attaching a new one makes the list drop its
				// current rows and bind to the freshly loaded configurations.
				setListAdapter(null);
				
				setListAdapter(new ServerAdapter(getActivity(), Settings.getInstance(getActivity()).getServerConfigurationList()));

			}
		});

	}

	/** {@inheritDoc} */
	@Override
	public void select() {

	}

	/**
	 * Perform processing when a server has been selected
	 * 
	 * @param config
	 */
	protected void onServerSelect(ServerConfiguration config) {
		// A false return means the switch did not happen, so the user gets a toast and the current
		// screen stays as it is.
		if (Settings.getInstance(getActivity()).setServerConfiguration(config) == false) {
			Dialog.toast(getActivity(), getResources().getString(R.string.server_switch_failed));
		} else {
			// Restart the activity on top of the stack
			Intent intent = new Intent(getActivity(), getActivity().getClass());
			// The target is the current activity's own class, and with CLEAR_TOP, if that activity
			// is already in the back stack, the activities above it are closed and it receives the
			// intent.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * Holds the most recent edit dialog so the text field's focus listener can reach its window;
	 * it stays null until onServerEdit first builds a dialog.
	 */
	AlertDialog editDialog = null;
	
	/**
	 * Perform server edit processing
	 * 
	 * @param config
	 */
	protected void onServerEdit(final ServerConfiguration config) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.server_edit);

		// Set an EditText view to get user input 
		final EditText editText = new EditText(getActivity());
		editText.setTextColor(getResources().getColor(R.color.dialog_text_edit));
		editText.setText(config.getName());
		// Selecting the current name means typing replaces it outright.
		editText.selectAll();
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && editDialog != null) {
					// Once the field gains focus, the soft keyboard is forced visible through the
					// window of the dialog stored in editDialog.
					editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}});
		builder.setView(editText);
		
		// Rename
		builder.setPositiveButton(R.string.server_rename, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// setName ignores empty text, so renaming to a blank leaves the name unchanged.
				setName(config, editText.getText().toString());
			}
		});

		// Cancel
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		// Delete
		builder.setNeutralButton(R.string.server_delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Delete goes through a second confirmation dialog instead of removing the server
				// directly.
				confirmDelete(config);
			}

		});

		editDialog = builder.create();
		editDialog.show();
		
	}

	/**
	 * Confirm that a server is deleted
	 * 
	 * @param config
	 */
	private void confirmDelete(final ServerConfiguration config) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(config.getName());
		builder.setMessage(R.string.server_delete_confirm);

		// Delete
		builder.setPositiveButton(R.string.server_delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						delete(config);
					}
				});

		// Cancel
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog dialog = builder.create();
		// Touching outside the dialog dismisses it like cancel, so nothing is deleted.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		
	}
	
	/**
	 * Set the name of a server
	 * 
	 * @param config
	 * @param name
	 */
	public void setName(ServerConfiguration config, String name) {
		
		// Only a non-null, non-empty name is applied; an empty string leaves the config and the
		// settings untouched and triggers no refresh.
		if (name != null && name.length() > 0) {
			config.setName(name);
			Settings.getInstance(getActivity()).updateServerConfiguration(config);
			onRefresh();
		}
	}
	
	/**
	 * Delete a server
	 * 
	 * @param config
	 */
	public void delete(ServerConfiguration config) {
		
		Settings settings = new Settings(getActivity());
		settings.removeServerConfiguration(config);
		// The device gateway is the key both for the stored certificate and for the current-server
		// check below.
		IXService.getInstance(getActivity()).removeCertificate(config.getDeviceGateway());
		
		// If selected server has been deleted then forget it and finish, for a fresh start
		if (settings.getString("server").equals(config.getDeviceGateway())) {
			// The active server no longer exists, so the service settings are cleared and an INIT
			// failure with the non-existing identity error is sent before the activity finishes.
			settings.setService(null, null, null);
			Events.send(getActivity(), Events.Action.INIT, Events.State.FAIL, ServiceActivity.ERROR_NON_EXISTING_IDENTITY);
			getActivity().finish();
		} else {
			// The current server is unaffected, so only the list is reloaded.
			onRefresh();
		}
		
	}

	/**
	 * Extract the host from a URL
	 * 
	 * @param url
	 */
	private String extractHost(String url) {
		try {
			URL serverUrl = new URL(url);
			return serverUrl.getHost();
		} catch (Exception e) {
			// Any parse failure, including a malformed or null URL, yields the N/A string, so the
			// details dialog still opens.
			return getResources().getString(R.string.NA);
		}
	}

	/**
	 * Show a dialog providing server details
	 */
	protected void showDialog(final ServerConfiguration config) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(config.getName());
		builder.setIcon(R.drawable.ic_device_pc);
		// The message is filled with the gateway host and the configured user.
		builder.setMessage(getResources().getString(R.string.server_info, extractHost(config.getDeviceGateway()), config.getUser()));

		// Select server option
		// If this server is already the current one then no select option is offered
		if (!Settings.getInstance(getActivity()).getString("server").equals(config.getDeviceGateway())) {

			builder.setPositiveButton(R.string.server_select, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					onServerSelect(config);
				}

			});
		}

		// Edit server details option
		builder.setNeutralButton(R.string.server_edit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The details dialog closes when the button is pressed, and the edit dialog opens
				// in its place.
				onServerEdit(config);
			}
		});

		// Cancel
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		builder.create().show();

	}

}
