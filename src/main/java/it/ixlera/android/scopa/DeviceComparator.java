package it.ixlera.android.scopa;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/**
 * Implementa il confronto fra dispositivi Bluetooth
 */
public class DeviceComparator implements Comparator<BluetoothDevice> {

	 public static String TAG = "DeviceComparator";

	@Override
	public int compare(BluetoothDevice btdevice1, BluetoothDevice btdevice2) {
		// A null device name compares as an empty string.
		String s1x = "";
		String s2x = "";
		if (btdevice1.getName() != null) {
			s1x = btdevice1.getName().toUpperCase();
		}
		if (btdevice2.getName() != null) {
			s2x = btdevice2.getName().toUpperCase();
		}
		ScopaApplication.log(TAG, "compare() - " + s1x + " " + s2x);
		// Both names are uppercased, so the ordering ignores letter case.
		return s1x.compareTo(s2x);
	}

}
