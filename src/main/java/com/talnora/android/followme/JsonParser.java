/*
 * Turns the token stream of an android JsonReader into org.json objects and arrays by recursion.
 * getObject and getArray call each other for nested values. Whole-number values are stored as long
 * and the rest as double. Errors are printed, and whatever was built so far is returned. moveToKey
 * and getString scan the names of an object the caller has already opened.
 */
package com.talnora.android.followme;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {
	
	
	public static JSONObject getObject(JsonReader reader) {
		
		JSONObject object = new JSONObject();
		JsonToken valueType; 
		String key; 
		
		try {
			reader.beginObject(); 
			
			while(reader.hasNext()) {
				key = reader.nextName();
				valueType = reader.peek();
				
				if(JsonToken.STRING.equals(valueType)) {
					object.put(key, reader.nextString());
				} else if (JsonToken.NUMBER.equals(valueType)) {
					//TODO need to check if we should use int or double?
					Double myDouble = reader.nextDouble();
					// A Double compared with a long is compared by numeric value, so 3.0 is stored
					// as 3L while 2.5 stays a double.
					if (myDouble == myDouble.longValue()) {
						object.put(key, myDouble.longValue());
					} else {
						object.put(key, myDouble);
					}
				} else if (JsonToken.BOOLEAN.equals(valueType)) {
					object.put(key, reader.nextBoolean());
				} else if (JsonToken.NULL.equals(valueType)) {
					reader.nextNull(); 
					// With org.json, putting a null value removes the key, so JSON nulls leave the
					// key out of the result.
					object.put(key, null);
				} else if (JsonToken.BEGIN_OBJECT.equals(valueType)) {
					object.put(key, getObject(reader));
				} else if (JsonToken.BEGIN_ARRAY.equals(valueType)) {
					object.put(key, getArray(reader));
				}
			}
			
			reader.endObject();
		} catch (Exception e) {
			// Returns a partial object and leaves the reader wherever parsing stopped, so the
			// caller cannot tell an error from success.
			e.printStackTrace();
		}
		
		return object;
	}
	
	
	/**
	 * Follows the same rules for each token as getObject, except that values are appended in order
	 * instead of stored under keys.
	 */
	public static JSONArray getArray(JsonReader reader) {
		
		JSONArray array = new JSONArray();
		JsonToken valueType; 
		
		try {
			reader.beginArray();
			
			while(reader.hasNext()) {
				valueType = reader.peek();
				
				if(JsonToken.STRING.equals(valueType)) {
					array.put(reader.nextString());
				} else if (JsonToken.NUMBER.equals(valueType)) {
					//TODO need to check if we should use int or double?
					Double myDouble = reader.nextDouble();
					if (myDouble == myDouble.longValue()) {
						array.put(myDouble.longValue());
					} else {
						array.put(myDouble);
					}
				} else if (JsonToken.BOOLEAN.equals(valueType)) {
					array.put(reader.nextBoolean());
				} else if (JsonToken.NULL.equals(valueType)) {
					reader.nextNull();
					array.put(null);
				} else if (JsonToken.BEGIN_OBJECT.equals(valueType)) {
					array.put(getObject(reader));
				} else if (JsonToken.BEGIN_ARRAY.equals(valueType)) {
					array.put(getArray(reader));
				}
			}
			
			reader.endArray();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return array;
	}
	
	
	/**
	 * Requires the reader to be inside an object, after beginObject. On true it sits just before
	 * the matched value; on false the object's names are used up and the caller must still call
	 * endObject.
	 */
	public static boolean moveToKey(JsonReader reader,String key)
			throws IOException {
	
		while (reader.hasNext()) {
			if (key.equals(reader.nextName())) {
				return true;
			}
			else {
				reader.skipValue();
			}
		}
		
		// If we get here, didn't find our key
		return false;
	}
	
	
	
	/**
	 * Consumes every remaining entry of the current object, so the caller can call endObject next.
	 * If the name repeats, the last value wins, and null means the name was absent.
	 */
	public static String getString(JsonReader reader,String name) throws IOException {
		
		String value = null;
		
		while (reader.hasNext()) {
			if (name.equals(reader.nextName())) {
				value = reader.nextString();
			}
			else {
				reader.skipValue();
			}
		}
		return value;
	}
}
