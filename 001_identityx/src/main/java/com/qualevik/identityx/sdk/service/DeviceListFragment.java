/*
 * Lists the user's registered devices and lets the user block or reactivate one. Tapping a row
 * opens a yes/no dialog. Yes calls updateDevice with the opposite of the device's blocked state,
 * deviceUpdated then reloads, and deviceListReceived rebuilds the adapter with the current device
 * first. A busy indicator turns on when an update starts and off in each service callback.
 * Failures clear the list and show the error message.
 */
package com.qualevik.identityx.sdk.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.qualevik.identityx.api.IXDevice;
import com.qualevik.identityx.api.IXDeviceListener;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.sdk.BusyIndicator;
import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.DisplayDeviceCodeActivity;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DeviceListFragment extends RefreshableListFragment implements IXDeviceListener {

	/**
	 * Position of the last tapped row, restored as the list selection after each reload.
	 */
	private int selectedPosition=0;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(getResources().getString(R.string.devices_empty));
		
        // Without enrollment there are no devices to list, so the adapter is removed.
        if (!Settings.isEnrolled(getActivity())) {
        	setListAdapter(null);
        }
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		IXDevice device = (IXDevice)getListAdapter().getItem(position);

		if(device != null)
			showDeviceDialog(device);
		
		// Recorded even when the item is null, so the next reload restores this position.
		selectedPosition=position;
	}
	
	/**
	 * Reloads the device list if the user is enrolled.
	 */
	@Override
	protected void onRefresh() {
		IXService ix = IXService.getInstance(this);
		if(ix.isEnrolled())
			ix.refreshDevices(this);
	}

	protected void onDeviceUpdate(IXDevice device) {
		BusyIndicator.setBusy(getActivity(), true);
		
		IXService ix = IXService.getInstance(this);
		// Passes true for an active device and false for a blocked one, which matches the block or
		// activate prompt shown in the dialog.
		ix.updateDevice(device, !device.isBlocked(), this);
	}
	
	/**
	 * Show the update device dialog.
	 * 
	 * @param device the selected device
	 */
	protected void showDeviceDialog(final IXDevice device) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // A blocked device is offered activation and an active one is offered blocking.
        int mid = (device.isBlocked() ? R.string.device_activate_confirm : R.string.device_block_confirm);
        
        builder.setTitle(device.getDescription());
        builder.setIcon(R.drawable.ic_device_mobile);
        builder.setMessage(getResources().getString(mid));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		onDeviceUpdate(device);
        	}
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        	}
        });
        
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}
	
	/**
	 * Called when the device code has been received and is ready
	 * to be displayed.
	 * 
	 * @param code the device code
	 * @param qr the QR encoding of the device code
	 */
	public void deviceCodeReceived(String code, byte[] qr) {
		
		BusyIndicator.setBusy(getActivity(), false);
		
		Intent intent = new Intent(getActivity(), DisplayDeviceCodeActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("qr", qr);
		startActivity(intent);
	}

	@Override
	public void deviceListReceived(Vector devices) {
		BusyIndicator.setBusy(getActivity(), false);
		
		// The rebuild is posted to the list view so that the adapter is replaced on the UI thread.
		getListView().post(new Runnable() {
			public void run() {
				
				List<IXDevice> list = new ArrayList<IXDevice>();
				
				// Example: [A, B, C] where B is this device gives [B, A, C], and the list is
				// sorted the same way on every reload.
				for(IXDevice device : (Vector<IXDevice>)devices) {
					if(IXService.getUniqueID().equals(device.getIdentifier())) {
						list.add(0, device);
					} else {
						list.add(device);
					}
				}
				
				setListAdapter(null);
				setListAdapter(new DeviceAdapter(getActivity(), list));
				getListView().setSelection(selectedPosition);
				setItemCountHeader(list.size());
			}
		});
	}

	@Override
	public void deviceRequestFailed(IXError error) {
		BusyIndicator.setBusy(getActivity(), false);
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				setListAdapter(null);
			}
		});
		
		// Cancelling the error dialog clears the list once more on the UI thread.
		Dialog.show(getActivity(), null, error.getFriendlyMessage(), new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						setListAdapter(null);
					}
				});
			}
		});
	}
	
	@Override
	public void deviceUpdated(IXDevice device) {
		BusyIndicator.setBusy(getActivity(), false);
		
		// A successful update is followed by a full reload, so the row shows the new blocked
		// state.
		onRefresh();
	}
}
