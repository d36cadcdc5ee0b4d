/*
 * Wraps a Google Maps Marker and moves it smoothly between successive Location updates.
 * actualizarPosicion keeps the last two positions: the first update only places the marker, and
 * later ones rotate it to the bearing between them and start animateMarker. animateMarker
 * interpolates on a Handler loop while the camera can follow. getDistanceMoved and getBearingMoved
 * read the same pair, and getNewLocation projects a point from an angle and a degree-based
 * distance.
 */
package teldenia.taxista.util;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class CustomMarker
{
   private Marker marker;
   private boolean actualizado = false;
   private Location pos_actual;
   private Location pos_anterior;
   /**
    * Duration in milliseconds for both the marker interpolation and the camera animation. The
    * constructor always overwrites the 1000 default.
    */
   private int      tiempo_mov = 1000; 
   private Integer  y_offset = 200;
   
   public CustomMarker(Marker marker, int tiempo_movimiento)
   {
      this.marker = marker;
      tiempo_mov  = tiempo_movimiento;
      setY();
   }
   
   private void setY()
   {
     Point size = Util.getScreenSize();
     int media_vertical = size.y / 2;
   }
   
   public Marker getMarker()
   {
      return marker;
   }
   
   public boolean isActualizado()
   {
      return actualizado;
   }
   public void setActualizado(boolean actualizado)
   {
      this.actualizado = actualizado;
   }
   
   /**
    * The marker is placed directly only on the first call. When just one coordinate changes,
    * pos_actual still advances but the marker does not move, and the next animation starts from
    * wherever the marker currently is.
    */
   public void actualizarPosicion(GoogleMap map, Location posicion, boolean move_camera)
   {
      if(pos_actual == null)
      {
         Log.i("CustomMarker", "No se actualizara posicion");
         pos_actual = posicion;
         
         marker.setPosition(new LatLng(posicion.getLatitude(), posicion.getLongitude()));
      }
      else
      {
         Log.i("CustomMarker", "Se actualizara posicion");
         pos_anterior = new Location(pos_actual);
         pos_actual = posicion;

         // Solo se anima cuando cambian tanto la latitud como la longitud
         if(pos_anterior.getLongitude() != pos_actual.getLongitude() && pos_anterior.getLatitude() != pos_actual.getLatitude())
         {
            Log.i("CustomMarker", "new baring: " + pos_anterior.bearingTo(posicion));
            // The bearing is stored on the new location so that animateMarker can pass it to the
            // camera, which turns the map toward the direction of travel.
            pos_actual.setBearing(pos_anterior.bearingTo(posicion));
            marker.setRotation(pos_anterior.bearingTo(posicion));
            animateMarker(map, pos_actual, move_camera, null);
         }
      }
   }
   
   /**
    * Straight-line metres between the previous and current positions, or 0 until a second update.
    * It reflects the last update even when no animation ran.
    */
   public float getDistanceMoved()
   {
      float d = 0;
      if(pos_anterior != null)
         d = pos_anterior.distanceTo(pos_actual);
      return d;
   }
   
   public float getBearingMoved()
   {
      float d = 0;
      if(pos_anterior != null)
         d = pos_anterior.bearingTo(pos_actual);
      return d;
   }

   /**
    * Agregar polilínea de ser necesario 
    */
   private void animateMarker(GoogleMap map, final Location toPosition,
      final boolean move_camera, final Polyline poli) {
       Log.i("CustomMarker", "animateMarker()::" + toPosition);
       
      // new Handler() binds to the calling thread's Looper, so this must run on a thread that has
      // one, normally the UI thread, and every frame runs there.
      final Handler handler = new Handler();
      final long start = SystemClock.uptimeMillis();
      Projection proj = map.getProjection();
      // The start point comes from projecting the marker's position to integer screen pixels and
      // back, so it snaps to the pixel grid of the current view.
      Point startPoint = proj.toScreenLocation(marker.getPosition());
      final LatLng startLatLng = proj.fromScreenLocation(startPoint);

      final Interpolator interpolator = new LinearInterpolator();

      handler.post(new Runnable() {
          @Override
          public void run() {
              try
              {
                  long elapsed = SystemClock.uptimeMillis() - start;
                  // Linear progress capped at 1. With tiempo_mov 1000 and 250 ms elapsed, t is
                  // 0.25 and the marker sits a quarter of the way from the start to the target.
                  float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed
                          / tiempo_mov));
                  double lng = t * toPosition.getLongitude() + (1 - t)
                          * startLatLng.longitude;
                  double lat = t * toPosition.getLatitude() + (1 - t)
                          * startLatLng.latitude;
                  marker.setPosition(new LatLng(lat, lng));
                  
                  // t is held at 1, so the last frame puts the marker on the target.
                  if (t < 1.0) {
                      // Post again 16ms later.
                      handler.postDelayed(this, 16);
                  } else {
                     Log.i("CustomMarker", "Termino de mover");
                     
                     // Appends the final point to the polyline when one is given. The call in
                     // actualizarPosicion passes null, so that path skips this step.
                     if(poli != null)
                     {
                        List<LatLng> l_poli_points = poli.getPoints();
                        l_poli_points.add(new LatLng(lat, lng));
                        poli.setPoints(l_poli_points);
                     }
                  }
              }
              catch(Exception ex)
              {
                 // The frame is not re-posted after an exception, so the loop stops and the marker
                 // stays where the last frame put it.
                 Log.e("AnimateMarker", "No se pudo mover el marker: " + ex);
                 ex.printStackTrace();
              }
              
          }
      });
      
      // Starts right after the first frame is posted and uses the same duration. It keeps zoom and
      // tilt and takes toPosition's bearing, so the camera and the marker move together.
      if(move_camera)
      {
         map.animateCamera(CameraUpdateFactory.newCameraPosition
               (
                     new CameraPosition
                     (
                           new LatLng(toPosition.getLatitude(), toPosition.getLongitude()), map.getCameraPosition().zoom, 
                           map.getCameraPosition().tilt, toPosition.getBearing()
                           
                     )
               ), tiempo_mov, null);
      }
  }
  
  /**
   * Adds cos(angle)·d to the latitude and sin(angle)·d to the longitude, where d is the central
   * angle in degrees from getDistance. For example, from (0,0) to (0,1) with angle 90, d is 1 and
   * the result is about (0,1).
   */
  public LatLng getNewLocation(double angle, LatLng to, LatLng from)
  {
     Location to_loc = new Location("to");
     to_loc.setLatitude(to.latitude);
     to_loc.setLongitude(to.longitude);
     
     Location from_loc = new Location("from");
     from_loc.setLatitude(from.latitude);
     from_loc.setLongitude(from.longitude);
     
     double distance      = getDistance(from.latitude, from.longitude, to.latitude, to.longitude);
     double angle_radians = Math.toRadians(angle);
     
     Log.d("CustomMarker", "Comenzara calculo del latlng final: distancia=" + distance + "; angulo=" + angle + "; angle_radians=" + angle_radians);
     return new LatLng(from.latitude + (Math.cos(angle_radians) * distance), from.longitude + (Math.sin(angle_radians) * distance));
  }
  
  /**
   * Uses the spherical law of cosines and returns the central angle in degrees, not a length. The
   * acos argument is held at 1, as rounding can push it above for two identical points.
   */
  private double getDistance(double o_lat1, double o_lon1, double o_lat2, double o_lon2)
  {
     double lat1 = Math.toRadians(o_lat1) ;
     double lon1 = Math.toRadians(o_lon1);
     double lat2 = Math.toRadians(o_lat2);
     double lon2 = Math.toRadians(o_lon2);
     
     double rad = Math.acos(Math.min(1.0, Math.sin(lat1)*Math.sin(lat2)+Math.cos(lat1)*Math.cos(lat2)*Math.cos(lon1-lon2)));

     return Math.toDegrees(rad);
  }
  
  private double deg2rad(double deg)
  {
      return (deg * Math.PI / 180.0);
  }

  private double rad2deg(double rad)
  {
      return (rad * 180 / Math.PI);
  }
}
