package com.qualevik.identityx.sdk.service;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.ServerConfiguration;
import com.qualevik.identityx.sdk.Settings;

public class ServerListActivity extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		// The list fragment is added anew below on every creation, so the saved one is not
		// restored: its anonymous class cannot be built again by the fragment manager.
		super.onCreate(null);

		setContentView(R.layout.activity_servers);

		setTitle(R.string.servers_title);

		// A selection closes the activity only when the settings accept the configuration.
		// Otherwise a toast reports the failure and the list stays open.
		ServerListFragment serverFragment = new ServerListFragment() {
			protected void onServerSelect(ServerConfiguration config) {
				if (!Settings.getInstance(getActivity()).setServerConfiguration(config)) {
					Dialog.toast(getActivity(), getResources().getString(R.string.server_switch_failed));
				} else {
					finish();
				}
			}
		};
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The fragment is added on every creation and replaces the container's content.
		fragmentTransaction.replace(R.id.servers, serverFragment);
		fragmentTransaction.commit();

	}

	public void onBackPressed() {
		super.onBackPressed();

		setResult(RESULT_CANCELED, null);
	}

}
