/*
 * Binds an array of upcoming reservations to rows showing the date, time left, origin and
 * destination. getView recycles convertView when given, inflates through the Activity held as the
 * context otherwise, and stores the reservation as the row's tag. getItemId returns the ride code.
 */
package teldenia.taxista.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import teldenia.taxista.R;
import teldenia.taxista.util.ReservaCarrera;

public class ReservasArrayAdapter extends ArrayAdapter<ReservaCarrera> {

	int layoutResourceId;
	Context mContext;
	ReservaCarrera data[] = null;

	public ReservasArrayAdapter(Context context, int layoutId,
			ReservaCarrera[] data) {
		super(context, layoutId, data);
		this.layoutResourceId = layoutId;
		this.mContext = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = ((Activity) mContext)
					.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}
		
		Log.i("HistorialCarrerasArrayAdapter", "Obteniendo view");
		
		ReservaCarrera reserva = data[position];
		TextView txt_fecha_hora = ((TextView)row.findViewById(R.id.fecha_lbl));
		// The pattern has no year, for example "05/03 14:30".
		SimpleDateFormat sdf_fecha = new SimpleDateFormat("dd/MM HH:mm");
		txt_fecha_hora.setText(sdf_fecha.format( new Date( reserva.getFe_reserv() ) ));
		
		// Time left is the reservation instant minus now, both in epoch milliseconds.
		long milis_left = reserva.getFe_reserv() - (new Date()).getTime();
		// Integer division truncates: 150 minutes left is 9,000,000 ms, giving 2 and "en 2 horas".
		// 90 minutes gives 1, which is not above 1, so it shows "en 90 minutos". A time already
		// past gives a negative count of minutes.
		if((milis_left/(60*60*1000) ) > 1)
			((TextView)row.findViewById(R.id.falta_lbl)).setText(" - en "+ (milis_left/(60*60*1000) )  +" horas.");
		else
			((TextView)row.findViewById(R.id.falta_lbl)).setText(" - en "+ (milis_left/(60*1000) )  +" minutos.");
		
		((TextView)row.findViewById(R.id.desde_lbl)).setText(reserva.getDi_carori());
		((TextView)row.findViewById(R.id.hasta_lbl)).setText(reserva.getDi_cardes());
		
		// Handlers can get the reservation from the clicked view without going through the
		// position.
		row.setTag(reserva);
		return row;
	}

	@Override
	public long getItemId(int position) {
		// Ride code, unboxed; a null code throws.
		return (long) data[position].getCo_carrer().intValue();
	}
}
