/*
 * Builds objects from org.json data by reflection, setting each declared field whose name is a
 * non-null key in the JSON. Values are converted by field type. A List field recurses through the
 * array overload, using the element class from its generic declaration, and any other Serializable
 * field recurses through the object overload. Conversion errors are swallowed, so a field that
 * fails keeps its default.
 */
package com.veldenix.app.util;

import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {

    /**
     * Convert a JSON array to a list of the given type
     */
    public static <T> ArrayList<T> fromJson(Class<T> c, JSONArray json) {

        ArrayList<T> list = new ArrayList();
        Field[] fields = c.getDeclaredFields();
        for (int i = 0; i < json.length(); i++) {
            try {
                if( json.get( i ) != null ) {

                    JSONObject obj = (JSONObject) json.get(i);
                    try {

                        // If the instance cannot be created, this element is skipped and the list
                        // simply gets shorter.
                        final Object item = c.newInstance();
                        for (final Field fld : fields) {
                            // Missing keys and JSON null values leave the field at its default.
                            if( obj.has( fld.getName() ) && !obj.isNull(fld.getName()) ) {
                                set(item, fld, obj);
                            }
                        }
                        list.add((T) item);

                    } catch (Exception e) {
                    }
                }
            } catch (JSONException e) {}
        }
        return list;
    }
    public static <T> void set( Object obj, Field f, JSONObject data ){

        try {
            if( f.getType() == String.class ) f.set(obj, data.getString( f.getName() ) );
            else if( f.getType() == int.class )f.set(obj, data.getInt(f.getName()));
            else if( f.getType() == boolean.class )f.set(obj, data.getBoolean(f.getName()) );
            else if( f.getType() == Double.class || f.getType() == double.class )f.set(obj, data.getDouble(f.getName()));
            else if( f.getType() == Date.class ){

                // Millisecond value inside the parentheses, e.g. "/Date(1234567890)/"
                String dayStr = data.getString(f.getName());
                dayStr = dayStr.substring(dayStr.indexOf("(") + 1, dayStr.indexOf(")")).replace("\"", "");

                Calendar c = Calendar.getInstance();
                // Subtracts the default time zone's current offset from the epoch milliseconds;
                // with an offset of 3600000 ms the resulting instant moves one hour earlier.
                c.setTimeInMillis( Long.parseLong( dayStr ) - TimeZone.getDefault().getOffset(new Date().getTime()) );
                Date d = c.getTime();
                f.set(obj, d );
            }else if( f.getType() == List.class ){
                ParameterizedType listType = (ParameterizedType) f.getGenericType();
                // For a field declared as List<Item> this yields Item.class; a raw List is not a
                // ParameterizedType, so the cast throws and the outer catch leaves the field
                // unset.
                Class<?> listClass = (Class<?>) listType.getActualTypeArguments()[0];
                List lst = fromJson ( listClass, data.getJSONArray(f.getName()) );
                f.set(obj, lst );
            }else if( Serializable.class.isAssignableFrom( f.getType() ) ){
                Object inner = fromJson ( f.getType(), data.getJSONObject(f.getName()) );f.set(obj, inner );
            }
        }catch (Exception ex){}
    }

    /**
     * Returns null when the instance cannot be created, and a blank instance when data is null.
     */
    public static <T> T fromJson(Class<T> c, JSONObject data) {
        final Field[] fields = c.getDeclaredFields();
        Object obj = null;
        try {
            obj = c.newInstance();
            for(final Field field : fields) {
                if( data != null ) if (data.has(field.getName()) && !data.isNull(field.getName())) {
                    set( obj, field, data );
                }
            }
        } catch (Exception e) {
            Log.d("Error fromJSON", e.getMessage() );
        }
        return (T) obj;
    }



}
