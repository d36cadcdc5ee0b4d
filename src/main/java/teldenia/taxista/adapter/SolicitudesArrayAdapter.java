/*
 * Shows pending ride requests and downloads and plays a call's audio. getView fills the detail
 * fields of application-type requests, tags both buttons with the request, and links the request
 * to the row's timer label and the Activity so the request's countdown can be written into the
 * view. eliminarPintadosSolicitud clears those links on every request. DownloadAudioTask saves the
 * audio as MUSIC_DIRECTORY_PATH/<id_llamada>.amr and then wires a play button to reproducirAudio,
 * which reads the same path. The MediaPlayer is static, so a new playback from any instance
 * releases the one before it.
 */
package teldenia.taxista.adapter;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.R;
import teldenia.taxista.util.Solicitud;

public class SolicitudesArrayAdapter extends ArrayAdapter<Solicitud>  {
	
	private static String TAG = "SolicitudesArrayAdapter";
	
	int layoutResourceId;
	Context mContext;
	Solicitud data[] = null;
	/**
	 * The driver's position, used only to measure the distance to non-reservation requests, so it
	 * must be non-null whenever such a row is shown.
	 */
	private Location locacion = null;
	/**
	 * Static, so it is shared by every instance of this adapter.
	 */
	private static MediaPlayer player = null;
	
	public SolicitudesArrayAdapter(Context context, int layoutId,
			Solicitud[] data, Location locacion) {
		super(context, layoutId, data);
		this.layoutResourceId = layoutId;
		this.mContext = context;
		this.data = data;
		this.locacion = locacion;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only type 1 requests fill in the detail fields, so other types get a new row rather than
		// a recycled one that shows another request.
		Solicitud solicitud = data[position];
		View row = convertView;
		
		if (row == null || solicitud.getTipo_solicitud() != Solicitud.TIPO_APPLICACION) {
			LayoutInflater inflater = ((Activity) mContext)
					.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
		}
		
		// Rows of other types only get the timer and the button tags below; their other fields
		// keep the inflated layout's defaults.
		if(solicitud.getTipo_solicitud() == Solicitud.TIPO_APPLICACION){
			/* seteamos el tipo de solicitud */
			((ImageView)row.findViewById(R.id.tipo_solicitud_img)).setImageResource(R.drawable.os_type);
		 	
			((TextView)row.findViewById(R.id.hasta_lbl)).setText(solicitud.getDistrito_hasta());
			((TextView)row.findViewById(R.id.cliente_lbl)).setText(solicitud.getCliente());
			((TextView)row.findViewById(R.id.precio_lbl)).setText(solicitud.getPrecio());
			((TextView)row.findViewById(R.id.modo_pago_lbl)).setText(solicitud.getModo_pago());
			
			/* Para mostrar el tipo de solicitud: estandar o reserva */
			if(solicitud.getFe_reserv() != null && solicitud.getFe_reserv() > 0L){
				((TextView)row.findViewById(R.id.titulo_lbl)).setText("Reserva");
				// The reservation branch shows origin and date and hides distance, and the other
				// branch does the opposite, so a recycled application row always ends up in the
				// right state.
				row.findViewById(R.id.desde_layout).setVisibility(View.VISIBLE);
				((TextView)row.findViewById(R.id.fecha_lbl)).setVisibility(View.VISIBLE);
				((TextView)row.findViewById(R.id.distancia_lbl)).setVisibility(View.GONE);
				
				((Button)row.findViewById(R.id.aceptar_solicitud_btn)).setBackgroundColor(mContext.getResources().
						getColor(R.color.app_blue));
				
				((TextView)row.findViewById(R.id.desde_lbl)).setText(solicitud.getDistrito_desde());
				
				// The reservation counts as today when its day and month text match now's. Today's
				// time shows as "Hoy 3:05 PM" on the 12-hour clock. Any other day gets the date
				// before the time.
				SimpleDateFormat sdf_comp = new SimpleDateFormat("dd/MMM");
				if((sdf_comp.format(new Date())).
						equals(sdf_comp.format(new Date(solicitud.getFe_reserv()))) ){
					SimpleDateFormat sdf = new SimpleDateFormat( "h:mm a" );
					((TextView)row.findViewById(R.id.fecha_lbl)).
						setText("Hoy " + sdf.format(new Date(solicitud.getFe_reserv())));
				}else{
					SimpleDateFormat sdf = new SimpleDateFormat( "dd/MMM h:mm a" );
					((TextView)row.findViewById(R.id.fecha_lbl)).
						setText(sdf.format(new Date(solicitud.getFe_reserv())));
				}
			}else{
				row.findViewById(R.id.desde_layout).setVisibility(View.GONE);
				((TextView)row.findViewById(R.id.fecha_lbl)).setVisibility(View.GONE);
				((TextView)row.findViewById(R.id.distancia_lbl)).setVisibility(View.VISIBLE);	
				
				((Button)row.findViewById(R.id.aceptar_solicitud_btn)).setBackgroundColor(mContext.getResources().
						getColor(R.color.app_green));
				
				((TextView)row.findViewById(R.id.titulo_lbl)).setText("Solicitud");
				
				// Only latitude and longitude are set; "hasta" is just the provider name.
				Location lo_temp = new Location( "hasta" );
				lo_temp.setLatitude( solicitud.getPos_cliente().getLatitud() );
				// distanceTo gives metres as a float, and the int cast truncates, so 152.9 is
				// shown as "a 152 metros."
				lo_temp.setLongitude( solicitud.getPos_cliente().getLongitud() );
				
				((TextView)row.findViewById(R.id.distancia_lbl)).
					setText( "a " + ( (int) locacion.distanceTo( lo_temp ) ) + " metros." );
			}
		}
		
		// The request this row showed before lets its label go.
		Solicitud anterior = (Solicitud) row.findViewById(R.id.aceptar_solicitud_btn).getTag();
		// The tag was set at the end of the last getView for this row, so it must be read before
		// being overwritten. The identity check clears the label only if the old request still
		// points at this row's label; a request already moved to another row keeps its own.
		if (anterior != null && anterior.getTimer_label() == row.findViewById(R.id.timer_solicitud_lbl))
			anterior.setTimer_label( null );
		((TextView)row.findViewById(R.id.timer_solicitud_lbl)).setText(""+solicitud.getTime_left());
		
		/* boton de ignorar solicitud */
		((Button)row.findViewById(R.id.ignorar_solicitud_btn)).setTag(solicitud);
		
		/* boton de aceptar solicitud */
		((Button)row.findViewById(R.id.aceptar_solicitud_btn)).setTag(solicitud);
		
		// The request now holds this row's label.
		solicitud.setActivity( ((Activity) mContext) );
		// From here on the request writes its countdown into this label until it is cleared here
		// or by eliminarPintadosSolicitud.
		solicitud.setTimer_label( ((TextView)row.findViewById(R.id.timer_solicitud_lbl)) );
		
		return row;
	}
	
	/**
	 * After this runs, the requests hold no label or Activity, so countdown updates have no view
	 * to write to until getView links them again.
	 */
	public void eliminarPintadosSolicitud() {
		Log.i(TAG, "Se eliminara los activities de las solicitudes");
		
		// Goes over the whole array, not just rows on screen, because any request may hold a label
		// from an earlier getView.
		for ( int i=0; i<data.length; i++ ) {
			data[i].setTimer_label( null );
			data[i].setActivity(null);
		}
	}
	
	/**
	 * Plays the file saved by the download task for this call id. Errors are only logged; the
	 * previous player, or one that fails, is released.
	 */
	public void reproducirAudio(Context context, int id_llamada){
		try{
			Log.i(TAG, "Se reproducira el audio");
			if (player != null)
				player.release();
			player = new MediaPlayer();
		    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    // This is the same path DownloadAudioTask writes for the same id.
		    Uri uri = Uri.parse( ApplicationPT.MUSIC_DIRECTORY_PATH + File.separator + id_llamada + ".amr" );
		    player.setDataSource( context, uri );
		    // prepare() is synchronous and blocks the calling thread until the file is ready.
		    player.prepare();
		    player.start();
		}catch(Exception e){
			Log.e(TAG, "Error reproduciendo audio: " + e);
			e.printStackTrace();
			player.release();
			player = null;
		}
	}
	
	/**
	 * Takes the URL as the first execute() argument, reports percent progress and returns whether
	 * any bytes were saved.
	 */
	private class DownloadAudioTask extends AsyncTask<String, Integer, Boolean> {
		
		private Context context;
		private Solicitud sol;
		private View play_button;
		private View descargando_txt;
		
		public DownloadAudioTask(Context context, Solicitud sol, View play_button, View descargando_txt){
			this.context = context;
			this.sol = sol;
			this.play_button = play_button;
			this.descargando_txt = descargando_txt;
		}
		
		/**
		 * Runs on the UI thread. On success the play button appears, the downloading text hides,
		 * and a click plays this request's file. On failure there is only a toast, and both views
		 * stay as they were.
		 */
		protected void onPostExecute(Boolean result){		
			if(result){
				play_button.setVisibility(View.VISIBLE);
				descargando_txt.setVisibility(View.GONE);
				play_button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						reproducirAudio(context, sol.getId_llamada());
					}
				});
			} else {
				Toast.makeText(context, "Lo setimos. No se puede reproducir el audio", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
	    protected Boolean doInBackground(String... sUrl) {
			boolean res = false;
	        InputStream input = null;
	        OutputStream output = null;
	        HttpURLConnection connection = null;
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        // A partial wake lock keeps the CPU running during the download. It is acquired before
	        // the try, so the finally releases it on every path.
	        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	        wl.acquire();
	        try {
	            Log.i(TAG, "URL a consultar: " + sUrl[0]);
	        	URL url = new URL(sUrl[0]);
	        	connection = (HttpURLConnection) url.openConnection();
	            connection.connect();
	  		
	            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
	            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
	                throw new Exception("No se establecion conexion cone l servidor, response code: " + connection.getResponseCode());
	  		
	            // might be -1: server did not report the length
	            int fileLength = connection.getContentLength();
	            Log.i(TAG, "File lenght: " + fileLength);
	  		
	            // download the file
	            input = connection.getInputStream();
	            output = new FileOutputStream( ApplicationPT.MUSIC_DIRECTORY_PATH + File.separator + sol.getId_llamada() + ".amr");
	  		
	            // Reads in 4096-byte chunks.
	            byte data[] = new byte[4096];
	            long total = 0;
	            int count;
	            while ((count = input.read(data)) != -1) {
	                // The throw goes to the catch, so a cancelled download returns false.
	                if (isCancelled()) {
	                    throw new Exception("Se cancelo la descarga");
	                }
	                total += count;
	                // publishing the progress....
	                if (fileLength > 0) // only if total length is known
	                    publishProgress((int) (total * 100 / fileLength));
	                output.write(data, 0, count);
	                // Success means at least one byte was written. An empty body returns false,
	                // and so does a download that fails partway.
	                res = true;
	            }
	        } catch (Exception e) {
	            Log.e(TAG, "Error descargando url: " + e);
	            e.printStackTrace();
	            res = false;
	        } finally {
	            // The output is closed before the input, and close errors are ignored. The
	            // connection is then dropped, and the wake lock is released last.
	            try {
	                if (output != null)
	                    output.close();
	                if (input != null)
	                    input.close();
	            } catch (IOException ignored) {
	            }
	  		
	            if (connection != null)
	                connection.disconnect();
	            wl.release();
	        }
	        return res;
	    }
	}
}
