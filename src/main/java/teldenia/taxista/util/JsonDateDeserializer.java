/*
 * Gson deserializer that turns a JSON string into a Date with the pattern "MMM dd, yyyy" and logs
 * each raw value. Text that does not parse is logged and yields null rather than an exception.
 */
package teldenia.taxista.util;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JsonDateDeserializer implements JsonDeserializer<Date>  {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Date d = null;
        try{
            // Expects text such as "Jan 05, 2024"; the month name is English whatever the
            // device's language.
            String s = json.getAsJsonPrimitive().getAsString();
            Log.i("JsonDateDeserializer", "date: " + s);
            // The pattern has no time or zone, so the parsed Date is midnight of that day in the
            // device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
            d = formatter.parse(s);
        }catch(ParseException ex){
            Log.e("JsonDateDeserializer", "Error: " + ex);
        }
        return d;
    }
}
