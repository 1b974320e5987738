/*
 * Adapts a list of Bluetooth devices to list rows that show each device's name in tvBTDispositivo.
 * getView reuses the recycled row when one is passed, otherwise inflates the layout resource given
 * to the constructor, and applies the application's Bluetooth background to every row it returns.
 */
package it.ixlera.android.scopa;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ManageBTAdapter extends ArrayAdapter<BluetoothDevice> {
	public static String TAG = "ManageBTAdapter";
	
	int resource;
	
	protected ScopaApplication app;
	
	public ManageBTAdapter(Context _context, int _resource, int textViewResourceId, List<BluetoothDevice> _items) {
		super(_context, _resource, textViewResourceId, _items);
		// Stored so getView can inflate the same row layout the adapter was built with.
		resource = _resource;
		app = ScopaApplication.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		BluetoothDevice rowItem = getItem(position);

		RelativeLayout ll;
		
		if (convertView == null) {
			ll = new RelativeLayout(getContext());
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Replaces the RelativeLayout created just above; the row layout's root must be a
			// RelativeLayout or this cast throws.
			ll = (RelativeLayout) mInflater.inflate(resource, null, true);
		} else {
			ll = (RelativeLayout) convertView;
		}
		
		// Runs on every call, recycled rows included, so each row gets the background again.
		app.setSfondoBTView(ll);
		
		TextView tvBTDispositivo = (TextView) ll.findViewById(R.id.tvBTDispositivo);
		
		// getName can return null for a device whose name is unknown, leaving the row text empty.
		tvBTDispositivo.setText(rowItem.getName());
		
		return ll;
	}	
	
}
