/*
 * Binds an array of zone statistics to list rows, each showing the zone name, the taxista count,
 * the pedido count and a state colour bar. getView reuses convertView when one is given and
 * otherwise inflates the layout through the Activity held as the context, so the context must be
 * an Activity or the cast fails. getItemId returns the zone code, so list callbacks get that code
 * rather than the row position.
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

import teldenia.taxista.R;
import teldenia.taxista.util.ZonaEstadisticaPosicionTaxista;

public class EstadisticaPosicionArrayAdapter extends
		ArrayAdapter<ZonaEstadisticaPosicionTaxista> {

	int layoutResourceId;
	Context mContext;
	/**
	 * The same array passed to super, so positions range over its length as counted by
	 * ArrayAdapter.
	 */
	ZonaEstadisticaPosicionTaxista data[] = null;

	public EstadisticaPosicionArrayAdapter(Context context, int layoutId,
			ZonaEstadisticaPosicionTaxista[] data) {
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
		
		ZonaEstadisticaPosicionTaxista zona = data[position];
		TextView txt_no_zona = ((TextView)row.findViewById(R.id.nombre_zona_lbl));
		txt_no_zona.setText(zona.getNo_tarzon());
		
		TextView txt_ca_taxi = ((TextView)row.findViewById(R.id.cant_taxistas_lbl));
		// The counts are turned into text with ""+, because TextView.setText(int) would read a
		// bare number as a string resource id.
		txt_ca_taxi.setText(""+zona.getCa_taxist());
		
		TextView txt_ca_carr = ((TextView)row.findViewById(R.id.cant_pedidos_lbl));
		txt_ca_carr.setText(""+zona.getCa_carrer());
		
		// Only states 1 and 2 set a colour; any other value or null leaves the bar without one,
		// also on a recycled row.
		row.findViewById(R.id.estado_zona_view).setBackgroundColor( 0x00000000 );
		if(zona.getTipo_estado() != null) {
			switch(zona.getTipo_estado()) {
				case 1:{
					// The colours are ARGB ints with alpha 0xff, so they are fully opaque.
					row.findViewById(R.id.estado_zona_view).setBackgroundColor( 0xff249f23 );
					break;
				}
				case 2:{
					row.findViewById(R.id.estado_zona_view).setBackgroundColor( 0xfffcd900 );
					break;
				}
			}
		}
		return row;
	}
	
	@Override
	public long getItemId(int position) {
		// The code is unboxed, so a null code throws NullPointerException here.
		return (long) data[position].getCo_tarzon().intValue();
	}

}
