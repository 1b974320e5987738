/*
 * Binds each RemoteWebPlayer to a list row. getView inflates the row layout only when no recycled
 * view is offered and caches its child views in a ViewHolder stored as the view's tag. It then
 * refills the text, flag, presence icon and deck image for the current player. The click listeners
 * find that holder through the tag two parents up, so they act on whichever player the row shows
 * when tapped and post to the handler passed to the constructor.
 */
package it.ixlera.android.scopa.web;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixlera.android.scopa.R;
import it.ixlera.android.scopa.ScopaApplication;

import java.util.List;

/**
 * Builds one row per RemoteWebPlayer. Tapping remove posts AMICO_DELETE to handlerWebActivity,
 * tapping play posts AMICO_RICHIEDI_CONNESSIONE, and tapping the row posts AMICO_INVIA_MESSAGGIO.
 */
public class AmiciAdapter extends ArrayAdapter<RemoteWebPlayer> {

	/**
	 * Layout id inflated for each new row; the same id is also handed to the superclass.
	 */
	private int resource;
	public static String TAG = "AmiciAdapter";
	protected ScopaApplication app;		//TODO: serve?

	public AmiciAdapter(Context context, Handler handlerWebActivity, int resource, int textViewResourceId, List<RemoteWebPlayer> objects) {
		super(context, resource, textViewResourceId, objects);
		this.resource = resource;
		
		app = ScopaApplication.getInstance();
		this.handlerWebActivity = handlerWebActivity;
		
		// Taken once here and reused by getView for every row that has to be inflated.
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;

		RemoteWebPlayer rwapp = getItem(position);
		
		// A null convertView means a fresh row; a non-null one is a row this method built earlier,
		// so its tag is always a ViewHolder.
		if (convertView == null) {
			view = mInflater.inflate( resource, parent, false);

			holder = new ViewHolder();
			holder.tvNameAmico = (TextView) view.findViewById(R.id.tvNameAmico);
			holder.tvBTNameAmico = (TextView) view.findViewById(R.id.tvBTNameAmico);
			holder.tvRankingAmico = (TextView) view.findViewById(R.id.tvRankingAmico);
			holder.tvPtiAmico = (TextView) view.findViewById(R.id.tvPtiAmico);
			holder.tvStatAmico = (TextView) view.findViewById(R.id.tvStatAmico);
			holder.imgCountryAmico = (ImageView) view.findViewById(R.id.imgCountryAmico);
			holder.imgMazzoAmico = (ImageView) view.findViewById(R.id.imgMazzoAmico);
			holder.imgRemoveAmico = (ImageView) view.findViewById(R.id.imgRemoveAmico);
			holder.imgGiocaAmico = (ImageView) view.findViewById(R.id.imgGiocaAmico);
			holder.layoutAmico = (LinearLayout) view.findViewById(R.id.layoutAmico);

			view.setTag(holder);

		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		// SFONDOSFONDOSFONDOSFONDO
		app.setSfondoBTView(view);

		// Stored on the holder so the listeners read the row's current player at click time rather
		// than a captured one.
		holder.remotePlayer = rwapp;
		holder.android_id = rwapp.mRemoteAndroidId;
		
		holder.tvNameAmico.setText(rwapp.nome);
		holder.tvBTNameAmico.setText(rwapp.mRemoteBTName);
		holder.tvRankingAmico.setText(rwapp.mRemoteRanking);
		holder.tvPtiAmico.setText(rwapp.mRemotePti);
		holder.tvStatAmico.setText(rwapp.mRemoteStat);

		Drawable drawable;
		try {
			// getIdentifier returns 0 when no drawable has the country code's name, and
			// getDrawable(0) then throws NotFoundException, which falls back to noflag.
			int drawableId = app.res.getIdentifier(rwapp.mRemoteCountryCode, "drawable", app.getPackageName());
			drawable = app.res.getDrawable(drawableId);
		} catch (Resources.NotFoundException e) {
			// Default image
			drawable = app.res.getDrawable(R.drawable.noflag);
		}
		holder.imgCountryAmico.setImageDrawable(drawable);

		// Offline is set first so a recycled row never keeps the previous player's icon; only
		// states starting with "online" or "playing" override it.
		holder.tvNameAmico.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.presence_offline, 0);

		if(rwapp.mRemoteStato.startsWith("online")){
			holder.tvNameAmico.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.presence_online, 0);
		}
		else if (rwapp.mRemoteStato.startsWith("playing")) {
			holder.tvNameAmico.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.presence_busy, 0);
		}
		
		// A deck image hidden as GONE by the layout is never touched; INVISIBLE is not GONE, so a
		// row that failed once can still show a deck later.
		if ( holder.imgMazzoAmico.getVisibility() != View.GONE) {
		
			try {
				// The drawable name is the deck name plus "_bastoni_01", e.g. deck "x" looks up
				// "x_bastoni_01"; an unknown name hides the image.
				int drawableId = app.res.getIdentifier( rwapp.mRemoteMazzo + "_bastoni_01", "drawable", app.getPackageName());
				drawable = app.res.getDrawable(drawableId);
				holder.imgMazzoAmico.setImageDrawable(drawable);
				holder.imgMazzoAmico.setVisibility(View.VISIBLE);
			}
			catch (Resources.NotFoundException e) {
				holder.imgMazzoAmico.setVisibility(View.INVISIBLE);
			}
		}
		
		holder.imgRemoveAmico.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Relies on the button sitting two levels below the row root that carries the tag;
				// changing the layout nesting breaks this cast.
				ViewHolder vH = (ViewHolder) ((View)v.getParent().getParent()).getTag();
				
				ScopaApplication.log(TAG,"imgRemoveAmico.onClick() - " + vH.android_id);
				
				// AMICO_DELETE carries only the player's Android id.
				handlerWebActivity.obtainMessage(ManageWebActivity.AMICO_DELETE, vH.android_id).sendToTarget();
			}
		});

		holder.imgGiocaAmico.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ViewHolder vH = (ViewHolder) ((View)v.getParent().getParent()).getTag();
				
				ScopaApplication.log(TAG,"imgGiocaAmico.onClick() - " + vH.android_id);
				
				// Richiesta di partita all'amico
				handlerWebActivity.obtainMessage(ManageWebActivity.AMICO_RICHIEDI_CONNESSIONE, vH.remotePlayer).sendToTarget();
			}
		});

		holder.layoutAmico.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ViewHolder vH = (ViewHolder) ((View)v.getParent().getParent()).getTag();
				
				ScopaApplication.log(TAG,"layoutAmico.onClick() - " + vH.android_id);
				
				// Messaggio al web activity
				handlerWebActivity.obtainMessage(ManageWebActivity.AMICO_INVIA_MESSAGGIO, vH.remotePlayer).sendToTarget();
			}
		});

		return view;
	}

	/*
	 * The ViewHolder pattern is explicit in Android developer documentation but it is only because Android
	 * developers have to build the Adapter themselves --> for using a ArrayList as data source
	 */
	static class ViewHolder {

		/**
		 * Copied from the player for logging and as the AMICO_DELETE payload.
		 */
		String android_id;

		TextView tvNameAmico, tvBTNameAmico, tvStatAmico, tvRankingAmico, tvPtiAmico;
		ImageView imgCountryAmico, imgMazzoAmico, imgRemoveAmico, imgGiocaAmico;
		public LinearLayout layoutAmico;
		public RemoteWebPlayer remotePlayer;
	}

	private LayoutInflater mInflater;

	// messaggi
	private final Handler handlerWebActivity;
}
