/*
 * Shows the bonded devices at once and, after the scan button is tapped, adds unbonded devices
 * reported by discovery broadcasts to a second list. Both lists share one click listener that
 * takes the address from the row text, so every real row must be name, newline, address. The
 * result is RESULT_CANCELED until a pick replaces it. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.fenvomex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvomex.R;

import java.util.Set;

/**
 * Lists the paired devices and, after a scan, the others in range. A tap returns the device's MAC
 * address under EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevices;

	private final AdapterView.OnItemClickListener mDeviceClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String info = ((TextView) v).getText().toString();
			// A row with no newline gives lastIndexOf -1, so the whole text is taken and then
			// fails the address check below.
			String address = info.substring(info.lastIndexOf('\n') + 1);
			// The "none" rows hold no address.
			if (!BluetoothAdapter.checkBluetoothAddress(address))
				return;
			// Discovery runs on the adapter, not on this screen, so it is cancelled before
			// returning.
			mBtAdapter.cancelDiscovery();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices already sit in the paired list, so only unbonded ones are added
				// here.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					mNewDevices.add(device.getName() + "\n" + device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				// The placeholder row is added only when the scan found nothing.
				if (mNewDevices.getCount() == 0)
					mNewDevices.add(getString(R.string.none_found));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Back, or any other exit without a pick, returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDiscovery();
				// Hiding the button keeps this screen from starting a second scan.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		pairedList.setAdapter(pairedDevices);
		pairedList.setOnItemClickListener(mDeviceClick);
		ListView newList = (ListView) findViewById(R.id.new_devices);
		newList.setAdapter(mNewDevices);
		newList.setOnItemClickListener(mDeviceClick);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> paired = mBtAdapter.getBondedDevices();
		// With no bonded devices a placeholder row is shown, and the paired title keeps the
		// visibility the layout gave it.
		if (paired.isEmpty()) {
			pairedDevices.add(getString(R.string.none_paired));
		} else {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : paired)
				pairedDevices.add(device.getName() + "\n" + device.getAddress());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A running discovery is cancelled first so that startDiscovery begins a fresh scan.
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}
}
