package it.ixlera.android.scopa.web;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixlera.android.scopa.R;
import it.ixlera.android.scopa.ScopaApplication;

import java.util.List;

/**
 * Builds one display-only RemoteWebPlayer row; it sets no click listeners.
 */
public class AvversariAdapter extends ArrayAdapter<RemoteWebPlayer> {

	int resource;
	public static String TAG = "AvversariAdapter";
	protected ScopaApplication app;		//TODO: serve?

	public AvversariAdapter(Context context, int resource, int textViewResourceId, List<RemoteWebPlayer> objects) {
		super(context, resource, textViewResourceId, objects);
		this.resource = resource;
		
		app = ScopaApplication.getInstance();
		
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;

		RemoteWebPlayer rwapp = getItem(position);

		if (convertView == null) {
			view = mInflater.inflate( resource, parent, false);

			holder = new ViewHolder();
			holder.tvName = (TextView) view.findViewById(R.id.tvName);
			holder.tvBTName = (TextView) view.findViewById(R.id.tvBTName);
			holder.tvRanking = (TextView) view.findViewById(R.id.tvRanking);
			holder.tvPti = (TextView) view.findViewById(R.id.tvPti);
			holder.tvStat = (TextView) view.findViewById(R.id.tvStat);
			holder.imgCountry = (ImageView) view.findViewById(R.id.imgCountry);
			holder.imgPresence = (ImageView) view.findViewById(R.id.imgPresence);
			holder.imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);

			view.setTag(holder);

		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		// SFONDOSFONDOSFONDOSFONDO
		app.setSfondoBTView(view);

		holder.tvName.setText(rwapp.nome);
		holder.tvBTName.setText(rwapp.mRemoteBTName);
		holder.tvRanking.setText(rwapp.mRemoteRanking);
		holder.tvPti.setText(rwapp.mRemotePti);
		holder.tvStat.setText(rwapp.mRemoteStat);

		// The presence icon is always hidden in this list.
		holder.imgPresence.setVisibility(View.GONE);

		Drawable drawable = null;
		try {
			// An unknown country code gives id 0, and getDrawable then throws, so noflag is used
			// instead.
			int drawableId = app.res.getIdentifier(rwapp.mRemoteCountryCode, "drawable", app.getPackageName());
			drawable = app.res.getDrawable(drawableId);
		} catch (Resources.NotFoundException e) {
			// Default image
			drawable = app.res.getDrawable(R.drawable.noflag);
		}
		holder.imgCountry.setImageDrawable(drawable);

		// Avatar resource name from the last 5 characters of the avatar id
		String entrataUri = "@drawable/avatar_" + rwapp.mAvatarID.substring(rwapp.mAvatarID.length()-5);
		// The name carries its own "@drawable/" type, so the type argument is null.
		int drawableId = view.getResources().getIdentifier(entrataUri, null, view.getContext().getPackageName());
		ScopaApplication.log(TAG, "imgAvatar uri = " + entrataUri + " resource = " + drawableId);
		
		// A result of 0 means no such drawable, and the avatar image is cleared (a recycled row
		// would otherwise keep the previous player's avatar).
		if (drawableId > 0) {
			drawable = view.getResources().getDrawable(drawableId);
			holder.imgAvatar.setImageDrawable(drawable);
		} else {
			holder.imgAvatar.setImageDrawable(null);
		}

		return view;
	}

	/*
	 * The ViewHolder pattern is explicit in Android developer documentation but it is only because Android
	 * developers have to build the Adapter themselves --> for using a ArrayList as data source
	 */
	static class ViewHolder {

		ImageView imgCountry, imgAvatar, imgPresence;
		TextView tvName, tvBTName, tvRanking, tvPti, tvStat;
	}

	private LayoutInflater mInflater;
}
