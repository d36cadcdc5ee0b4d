package teldenia.taxista.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Directions answer: one list per route, holding the decoded points of every step of every
 * leg, each point a map with the keys "lat" and "lng". No routes give an empty list.
 */
public class DirectionsJSONParser {

    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        // A missing routes, legs, steps, polyline or points key throws JSONException, and nothing
        // partial is returned.
        JSONArray jRoutes = jObject.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < jLegs.length(); j++) {
                JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
                for (int k = 0; k < jSteps.length(); k++) {
                    String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    path.addAll(decodePoly(polyline));
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /**
     * Decodes an encoded polyline: each coordinate is a delta in 1e-5 degrees, zig-zag signed and
     * written in 5-bit chunks offset by 63.
     */
    private List<HashMap<String, String>> decodePoly(String encoded) {
        List<HashMap<String, String>> poly = new ArrayList<HashMap<String, String>>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] valor = new int[2];
            for (int c = 0; c < 2; c++) {
                int b;
                int shift = 0;
                int result = 0;
                do {
                    // Each character minus 63 is one 5-bit chunk, and bit 0x20 set means another
                    // chunk follows. A string that ends mid-value throws
                    // StringIndexOutOfBoundsException.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zig-zag sign: an odd result is negative. For example, result 2 gives 1, 3 gives
                // -2, and 1 gives -1.
                valor[c] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }
            // Values are deltas from the previous point, so lat and lng carry over through the
            // whole string.
            lat += valor[0];
            lng += valor[1];
            HashMap<String, String> punto = new HashMap<String, String>();
            // Converts 1e-5 degrees to degrees; for example, 3850000 becomes 38.5.
            punto.put("lat", Double.toString(lat / 1E5));
            punto.put("lng", Double.toString(lng / 1E5));
            poly.add(punto);
        }
        return poly;
    }
}
