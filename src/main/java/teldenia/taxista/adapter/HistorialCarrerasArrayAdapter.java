/*
 * Binds an array of ride summaries to history rows showing date and time, starting district and
 * origin address. getView recycles convertView when given and otherwise inflates through the
 * Activity held as the context. getItemId returns the ride code instead of the position.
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
import teldenia.taxista.util.CarreraResumen;

public class HistorialCarrerasArrayAdapter extends
		ArrayAdapter<CarreraResumen> {
	
	int layoutResourceId;
	Context mContext;
	CarreraResumen data[] = null;
	
	public HistorialCarrerasArrayAdapter(Context context, int layoutId,
			CarreraResumen[] data) {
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
		
		CarreraResumen carrera = data[position];
		TextView txt_fecha_hora = ((TextView)row.findViewById(R.id.fecha_lbl));
		// The stored value is read as epoch milliseconds, as Date(long) expects.
		Date fecha_resumen = new Date( carrera.getFe_carrer().longValue() );
		// Both formatters are built on every call and use the device's default locale and time
		// zone, so one instant can show different hours on different devices.
		SimpleDateFormat sdf_fecha = new SimpleDateFormat("dd-MM-yyyy");
		SimpleDateFormat sdf_hora = new SimpleDateFormat("HH:mm");
		// Date and time share one label, for example "05-03-2021 / 14:30".
		txt_fecha_hora.setText( sdf_fecha.format( fecha_resumen ) + " / " + sdf_hora.format( fecha_resumen ) );
		
		TextView txt_distrito = ((TextView)row.findViewById(R.id.distrito_lbl));
		txt_distrito.setText(carrera.getNo_disini());
		
		TextView txt_direccion = ((TextView)row.findViewById(R.id.direccion_lbl));
		txt_direccion.setText(carrera.getDi_carori());
		
		// The rating flag is only logged; nothing in the row shows it.
		Log.i("HistorialCarrerasArrayAdapter", "Il_califi: " + carrera.getIl_califi());
		
		return row;
	}
	
	@Override
	public long getItemId(int position) {
		// Ride code, unboxed and widened; a null code throws.
		return (long) data[position].getCo_carrer().intValue();
	}
}
