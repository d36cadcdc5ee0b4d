/*
 * Binds an array of messages to rows showing sender, date, time, text and a read or unread look.
 * getView recycles convertView when given and otherwise inflates through the Activity held as the
 * context. getItemId returns the message id, so selection callbacks report that id.
 */
package teldenia.taxista.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import teldenia.taxista.R;
import teldenia.taxista.util.Mensaje;

public class MensajesArrayAdapter extends
		ArrayAdapter<Mensaje> {
	
	int layoutResourceId;
	Context mContext;
	Mensaje data[] = null;
	
	public MensajesArrayAdapter(Context context, int layoutId,
			Mensaje[] data) {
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
		
		Mensaje men = data[position];
		TextView txt_remitente = ((TextView)row.findViewById(R.id.remitente_lbl));
		txt_remitente.setText(men.getNo_userem());
		
		// Date and time come from the same timestamp but go into separate labels, each with its
		// own pattern.
		SimpleDateFormat sdf_fecha = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat sdf_hora = new SimpleDateFormat("HH:mm");
		
		TextView txt_fecha = ((TextView)row.findViewById(R.id.fecha_lbl));
		// getFe_mensaj is read as epoch milliseconds and formatted in the device's time zone.
		txt_fecha.setText(sdf_fecha.format(new Date( men.getFe_mensaj() )));		
		
		TextView txt_hora = ((TextView)row.findViewById(R.id.hora_lbl));
		txt_hora.setText(sdf_hora.format(new Date( men.getFe_mensaj() )));
		
		TextView txt_mensaje = ((TextView)row.findViewById(R.id.mensaje_lbl));
		txt_mensaje.setText(men.getNo_mensaj());
		
		// Both branches set the background, the indicator colour and the icon, so a recycled row
		// never keeps the look of the message it showed before.
		if(men.isIl_revisa()) {
			row.findViewById(R.id.principal_layout).setBackgroundColor(0xffe0e0e0);
			// getColor(int) resolves the colour resource through the context's resources.
			row.findViewById(R.id.indicador_vista_view).setBackgroundColor( 
					mContext.getResources().getColor(R.color.app_black) );
			((ImageView)row.findViewById(R.id.estado_mensaje_img)).setImageResource(R.drawable.ic_mail_read);
		} else {
			row.findViewById(R.id.principal_layout).setBackgroundColor(0xffffffff);
			row.findViewById(R.id.indicador_vista_view).setBackgroundColor( 
					mContext.getResources().getColor(R.color.app_yellow) );
			((ImageView)row.findViewById(R.id.estado_mensaje_img)).setImageResource(R.drawable.ic_mail_unread);
		}
		return row;
	}
	
	@Override
	public long getItemId(int position) {
		// The message id is widened to long.
		return (long) data[position].getId_mensaj();
	}
}
