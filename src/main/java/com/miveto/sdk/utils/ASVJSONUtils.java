/*
 * Flattens a JSON object text into a single string-to-string map. getJsonValues parses the text
 * and passes each object-valued member to getMapFromChildNodes. That method descends one more
 * level and uses getMap for objects below that level. Parent key names are dropped, so
 * {"ad":{"size":{"w":"320"}}} yields {w=320}. Keys with the same name collide, and whichever is
 * written last wins.
 */
package com.miveto.sdk.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Support class to parse JSON string into Map
public class ASVJSONUtils {

	public static Map<String, String> getJsonValues(String jsonString)
			throws JSONException {

		// Input that ASVUtils.isNullOrEmpty rejects yields null rather than an empty map.
		if (!ASVUtils.isNullOrEmpty(jsonString)) {

			JSONObject child;

			Map<String, String> map = new HashMap<String, String>();

			// convert String into JSON Object
			JSONObject j = (JSONObject) new JSONTokener(jsonString)
					.nextValue();

			// A top-level array or scalar makes the cast above throw ClassCastException before
			// this check is reached.
			if (j != null) {

				Iterator<String> itr = j.keys();

				// Parsing process
				while (itr.hasNext()) {
					String element = itr.next();

					// checks if there is child element
					if (j.get(element) instanceof JSONObject) {

						child = (JSONObject) j.get(element);
						// Keys pulled up from the child can replace top-level keys of the same
						// name.
						map.putAll(getMapFromChildNodes(child));

					} else {
						// Arrays and scalars are stored in their toString form, so [1,2] becomes
						// the text "[1,2]".
						map.put(element, j.get(element).toString());

					}

				}

				// returns Map
				return map;

			}

			return map;
		}

		return null;
	}

	public static Map<String, String> getMap(JSONObject obj)
			throws JSONException {
		Map<String, String> m = new HashMap<String, String>();
		Iterator<String> itr;

		itr = obj.keys();

		// Parsing process
		while (itr.hasNext()) {

			String key = itr.next();

			// Values are not descended into, so a nested object is stored as its JSON text.
			m.put(key, obj.get(key).toString());

		}

		// returns Map
		return m;
	}

	public static Map<String, String> getMapFromChildNodes(JSONObject childObject) throws JSONException{
		Map<String, String> childMap = new HashMap<String, String>();
		Iterator<String> itrForChild;
		itrForChild = childObject.keys();

		// Parsing process
		while (itrForChild.hasNext()) {
			String childElement = itrForChild.next();
			JSONObject nestedChild;

			if (childObject.get(childElement) instanceof JSONObject) {

				nestedChild = (JSONObject) childObject.get(childElement);
				Iterator<String> nestedItrForChild;
				nestedItrForChild = nestedChild.keys();

				while (nestedItrForChild.hasNext()) {
					String nestedElement = nestedItrForChild.next();

					// flatten the next nested level into the map
					if (nestedChild.get(nestedElement) instanceof JSONObject) {
						JSONObject nestedMap = (JSONObject) nestedChild
								.get(nestedElement);

						// At this depth, any deeper object is kept whole as JSON text by getMap.
						Map<String,String> nestedExtraMap = getMap(nestedMap);
						
						childMap.putAll(nestedExtraMap);

					} else {
						childMap.put(nestedElement,
								nestedChild.get(nestedElement).toString());

					}
				}

			} else {
				childMap.put(childElement, childObject.get(childElement).toString());

			}

		}
		
		return childMap;
	}

}
