/*
 * Turns a route maneuver code, an HTML instruction and a distance into a Bitmap and a Spanish
 * instruction line. Both maneuver methods compare the lowercased code against the same eighteen
 * names, and getInstructionText then adds the prefix from getDistanceText. Null, empty or unknown
 * codes fall back to the straight drawable and to the HTML with its tags stripped.
 */
package teldenia.taxista.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.R;

public class RouteHelper {

    private static final String TAG = "RouteHelper";

    public static Bitmap getManeuverBitmap(String maneuver, Context context){
        // Each listed code picks the drawable of the same name, with hyphens turned into
        // underscores. This default covers null and empty codes, and the final else covers unknown
        // ones.
        int res_id = R.drawable.straight;
        if(maneuver != null && !maneuver.isEmpty()){
            if(maneuver.toLowerCase().equals("turn-sharp-left")){
                res_id = R.drawable.turn_sharp_left;
            }else if(maneuver.toLowerCase().equals("uturn-right")){
                res_id = R.drawable.uturn_right;
            }else if(maneuver.toLowerCase().equals("turn-slight-right")){
                res_id = R.drawable.turn_slight_right;
            }else if(maneuver.toLowerCase().equals("merge")){
                res_id = R.drawable.merge;
            }else if(maneuver.toLowerCase().equals("roundabout-left")){
                res_id = R.drawable.roundabout_left;
            }else if(maneuver.toLowerCase().equals("roundabout-right")){
                res_id = R.drawable.roundabout_right;
            }else if(maneuver.toLowerCase().equals("uturn-left")){
                res_id = R.drawable.uturn_left;
            }else if(maneuver.toLowerCase().equals("turn-slight-left")){
                res_id = R.drawable.turn_slight_left;
            }else if(maneuver.toLowerCase().equals("turn-left")){
                res_id = R.drawable.turn_left;
            }else if(maneuver.toLowerCase().equals("ramp-right")){
                res_id = R.drawable.ramp_right;
            }else if(maneuver.toLowerCase().equals("turn-right")){
                res_id = R.drawable.turn_right;
            }else if(maneuver.toLowerCase().equals("fork-right")){
                res_id = R.drawable.fork_right;
            }else if(maneuver.toLowerCase().equals("straight")){
                res_id = R.drawable.straight;
            }else if(maneuver.toLowerCase().equals("fork-left")){
                res_id = R.drawable.fork_left;
            }else if(maneuver.toLowerCase().equals("turn-sharp-right")){
                res_id = R.drawable.turn_sharp_right;
            }else if(maneuver.toLowerCase().equals("ramp-left")){
                res_id = R.drawable.ramp_left;
            }else if(maneuver.toLowerCase().equals("keep-left")){
                res_id = R.drawable.keep_left;
            }else if(maneuver.toLowerCase().equals("keep-right")){
                res_id = R.drawable.keep_right;
            }else{
                res_id = R.drawable.straight;
            }
        }
        // The application context must be an ApplicationPT, or the cast throws ClassCastException;
        // the Bitmap comes from its bitmap repository by resource id.
        return ((ApplicationPT) context.getApplicationContext()).getBitmap_repository().obtenerBitMapByResId(context.getResources(), res_id);
    }

    public static String getInstructionText(String maneuver, String html, float distance){

        Log.d(TAG, "getInstructionText - " + maneuver + " - " + html);

        String res = "";

        if(maneuver != null && !maneuver.isEmpty()){
            if(maneuver.toLowerCase().equals("turn-sharp-left")){
                // Strips tags with the non-greedy pattern <.*?>, so each tag from < to the nearest
                // > is removed, then deletes every "Av": "Gira en <b>Av X</b>" becomes "Gira en
                // X". html must not be null on this path.
                res = html.replaceAll("\\<.*?>","").replace("Av", "");
            }else if(maneuver.toLowerCase().equals("uturn-right")){
                res = "Dobla en U hacia la derecha";
            }else if(maneuver.toLowerCase().equals("turn-slight-right")){
                res = html.replaceAll("\\<.*?>","").replace("Av", "");
            }else if(maneuver.toLowerCase().equals("merge")){
                res = html.replaceAll("\\<.*?>","").replace("Av", "");
            }else if(maneuver.toLowerCase().equals("roundabout-left")){
                // Takes the text between the first <b> and the first </b>: "Take the <b>2nd</b>
                // exit" gives "En la rotonda, toma la 2nd salida". If html has no <b>, the start
                // index becomes 2 and the end -1, and substring throws
                // StringIndexOutOfBoundsException, so html must contain a bold span.
                int index_start = html.indexOf("<b>") + 3;
                int index_end = html.indexOf("</b>");
                res = "En la rotonda, toma la " + html.substring(index_start, index_end).trim() + " salida";
            }else if(maneuver.toLowerCase().equals("roundabout-right")){
                int index_start = html.indexOf("<b>") + 3;
                int index_end = html.indexOf("</b>");
                res = "En la rotonda, toma la " + html.substring(index_start, index_end).trim() + " salida";
            }else if(maneuver.toLowerCase().equals("uturn-left")){
                res = "Dobla en U hacia la izquierda";
            }else if(maneuver.toLowerCase().equals("turn-slight-left")){
                res = html.replaceAll("\\<.*?>","").replace("Av", "");
            }else if(maneuver.toLowerCase().equals("turn-left")){
                res = "Gira a la izquierda";
            }else if(maneuver.toLowerCase().equals("ramp-right")){
                res = html.replaceAll("\\<.*?>","").replace("Av", "");
            }else if(maneuver.toLowerCase().equals("turn-right")){
                res = "Gira a la derecha";
            }else if(maneuver.toLowerCase().equals("fork-right")){
                res = html.replaceAll("\\<.*?>","").replace("Av", "");
            }else if(maneuver.toLowerCase().equals("straight")){
                res = "Siga recto";
            }else if(maneuver.toLowerCase().equals("fork-left")){
                res = html.replaceAll("\\<.*?>","").replace("Av", "");
            }else if(maneuver.toLowerCase().equals("turn-sharp-right")){
                res = html.replaceAll("\\<.*?>","").replace("Av", "");
            }else if(maneuver.toLowerCase().equals("ramp-left")){
                res = html.replaceAll("\\<.*?>","").replace("Av", "");
            }else if(maneuver.toLowerCase().equals("keep-left")){
                res = "Mantenga la izquierda";
            }else if(maneuver.toLowerCase().equals("keep-right")){
                res = "Mantenga la derecha";
            }else{
                res = html.replaceAll("\\<.*?>","").replace("Av", "");
            }
        }else{
            // Null or empty maneuver codes take the same tag-stripping path, so html must be
            // non-null here as well.
            res = html.replaceAll("\\<.*?>","").replace("Av", "");
        }

        // The distance prefix is added only to non-empty text: "turn-left" at 250 gives "En 300
        // metros, Gira a la izquierda".
        if(!res.isEmpty()){
            res = getDistanceText(distance) + res;
        }

        Log.d(TAG, "retornando - " + res);

        return res;
    }

    /**
     * Returns a prefix ending in a comma and a space so that it can lead the instruction.
     * Distances up to 100 give an empty prefix, up to 300 give "En 300 metros, " and up to 1000
     * give "En 1000 metros, ".
     */
    public static String getDistanceText(float distance){

        Log.d(TAG, "getDistanceText - " + distance);

        String des = "En ";

        if(distance <= 100){
            des = "";
        }else if(distance <= 300){
            des += "300 metros, ";
        }else if(distance <= 1000){
            des += "1000 metros, ";
        }else{
            // Math.round on the float quotient rounds to the nearest whole thousand: 2600 gives
            // 2.6, which rounds to 3, so the result is "En 3000 metros, "; 1400 gives "En 1000
            // metros, ".
            des += Math.round(distance / 1000) * 1000 + " metros, ";
        }

        return des;
    }
}
