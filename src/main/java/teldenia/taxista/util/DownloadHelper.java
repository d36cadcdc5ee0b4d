/*
 * Builds an image download URL by appending the numeric file id to a fixed query.
 */
package teldenia.taxista.util;

public class DownloadHelper 
{
   public static String obtenerUrlImagen(int id_arcadj)
   {
      return "http://workflow.taxiservice.example/app/workflow2/view_load4.jsp?file=" + id_arcadj + "&tipo=T";
   }
}
