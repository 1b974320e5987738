/*
 * Orders Bluetooth devices by name, uppercasing both names so letter case is ignored, and logs
 * each comparison.
 */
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
		String nome1 = "";
		String nome2 = "";
		if (btdevice1.getName() != null) {
			nome1 = btdevice1.getName().toUpperCase();
		}
		if (btdevice2.getName() != null) {
			nome2 = btdevice2.getName().toUpperCase();
		}
		ScopaApplication.log(TAG, "compare() - " + nome1 + " " + nome2);
		// A null name counts as the empty string, so unnamed devices sort before named ones. "ab"
		// and "AB" compare as equal.
		return nome1.compareTo(nome2);
	}

}
