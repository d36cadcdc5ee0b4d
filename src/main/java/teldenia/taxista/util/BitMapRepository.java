/*
 * Keeps decoded bitmaps in two in-memory maps, one keyed by Android resource id and one by a
 * numeric file id, so each image is decoded at most once per repository instance while its decode
 * succeeds. Both lookups check the map first and decode only on a miss. Nothing removes entries,
 * so later calls return the same Bitmap object.
 */
package teldenia.taxista.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import teldenia.taxista.ApplicationPT;

public class BitMapRepository
{
   private static final String TAG = "BitMapRepository";
   
   private Map<Integer,Bitmap> m_bitmaps_resid  = new HashMap<Integer,Bitmap>(); 
   private Map<Integer,Bitmap> m_bitmaps_arcadj = new HashMap<Integer,Bitmap>(); 

   public BitMapRepository(){}
   
   /**
    * A null decode result is still stored, but the hit test is a non-null get, so the next call
    * decodes again.
    */
   public Bitmap obtenerBitMapByResId(Resources res, int resid)
   {
      Log.i(TAG, "obtenerBitMapByResId");
      
      Bitmap src = null;
      
      if(m_bitmaps_resid.get(resid) != null)
      {
         Log.i(TAG, "El bitmap ya existia");
         src = m_bitmaps_resid.get(resid);
      }
      else
      {
         Log.i(TAG, "El bitmap no existe, SE CREARA UNO NUEVO");
         src = BitmapFactory.decodeResource(res, resid);
         m_bitmaps_resid.put(resid, src);
      }
      
      return src;
   }
   
   public Bitmap obtenerBitMapByIdArcadj(int id_arcadj)
   {
      Log.i(TAG, "obtenerBitMapByResId");
      
      Bitmap bm = null;
      
      if(m_bitmaps_arcadj.get(id_arcadj) != null)
      {
         Log.i(TAG, "El bitmap esta en memoria");
         bm = m_bitmaps_arcadj.get(id_arcadj);
      }
      else
      {
         Log.i(TAG, "El bitmap no esta en memoria, SE BUSCARA EN SDCARD");
         // Reads "<id>.png" under ApplicationPT.IMAGE_DIRECTORY_PATH, e.g. id 42 gives .../42.png.
         // A missing file returns null and caches nothing, so a later call looks on disk again.
         File f = new File(ApplicationPT.IMAGE_DIRECTORY_PATH + File.separator + id_arcadj + ".png");
         if(f.exists())
         {
            bm = BitmapFactory.decodeFile(f.getAbsolutePath());
            m_bitmaps_arcadj.put(id_arcadj, bm);
         }
         else
         {
            Log.i(TAG, "El bitmap no existe: " + id_arcadj);
         }
      }
      
      return bm;
   }
}
