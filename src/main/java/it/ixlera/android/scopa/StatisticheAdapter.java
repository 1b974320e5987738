/*
 * Binds each StatistichePartitaRow to a row view inflated from the layout resource given at
 * construction, or reuses the recycled view when the list passes one in. getView looks up seven
 * TextViews by id and fills only those the layout actually contains, so layouts that omit some
 * columns still work. Time and day text come from the row's own formatting methods.
 */
package it.ixlera.android.scopa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * ArrayAdapter to fill Statistiche activity rows
 */
public class StatisticheAdapter extends ArrayAdapter<StatistichePartitaRow> {
	public static String TAG = "StatisticheAdapter";
	int resource;
	
	public StatisticheAdapter(Context context, int resource, int textViewResourceId,
			List<StatistichePartitaRow> objects) {
		super(context, resource, textViewResourceId, objects);
	    // The layout id is kept so getView can inflate it directly instead of using ArrayAdapter's
	    // default single-TextView binding.
	    this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StatistichePartitaRow row = getItem(position);
		LinearLayout newView;
		if(convertView == null){
			// no recycling, inflate
			newView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            // Both this cast and the one on the recycled view require the layout's root to be a
            // LinearLayout.
            newView = (LinearLayout) li.inflate(resource, null, true);
		} else {
			// recycle convertView
			newView = (LinearLayout) convertView;
		}
		// the view id for the views to fill
		TextView tvRank = (TextView)newView.findViewById(R.id.tvRank);
	    TextView tvNome = (TextView)newView.findViewById(R.id.tvNome);
	    TextView tvAvversario = (TextView)newView.findViewById(R.id.tvAvversario);
	    TextView tvPunti = (TextView)newView.findViewById(R.id.tvPunti);
	    TextView tvPuntiAvv = (TextView)newView.findViewById(R.id.tvPuntiAvversario);
	    TextView tvTempo = (TextView)newView.findViewById(R.id.tvTempo);
	    TextView tvGiorno = (TextView)newView.findViewById(R.id.tvGiorno);
	    
	    // Fill UI
	    if(tvRank!=null){
	    	tvRank.setText(""+row.rank);
	    }
	    if(tvNome!=null){
	    	tvNome.setText(row.nome);
	    }
	    if(tvAvversario!=null){
	    	tvAvversario.setText(row.avversario);
	    }
	    if(tvPunti!=null){
	    	tvPunti.setText(""+row.punti);
	    }
	    if(tvPuntiAvv!=null){
	    	tvPuntiAvv.setText(""+row.punti_avv);
	    }
	    if(tvTempo!=null){
	    	tvTempo.setText(row.tempoToString());
	    }
	    if(tvGiorno!=null){
	    	tvGiorno.setText(row.giornoToString());
	    }
		return newView;
	}
}
