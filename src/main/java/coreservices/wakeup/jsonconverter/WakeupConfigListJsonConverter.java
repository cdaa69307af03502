/*
 * Converts a WakeupConfigList to and from JSON with Jetty's JSON class. The public methods wrap
 * the private serialize and parse helpers, print any exception and return null instead of
 * throwing. Parsing walks Jetty's output, where objects arrive as maps, arrays as Object[] and
 * whole numbers as Long.
 */
package coreservices.wakeup.jsonconverter;

import coreservices.util.JsonConverter;
import coreservices.wakeup.WakeupConfigList;
import coreservices.wakeup.WakeupTableEntryModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.util.ajax.JSON;

public class WakeupConfigListJsonConverter implements JsonConverter {
	
	@Override
	public String toJsonString(Object obj) {
		try {
			return JSON.toString(serializeObject(obj));
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public Object fromJsonString(String json) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> jsonMap = (Map) JSON.parse(json);
			return parseJson(jsonMap);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public Map<String, Object> toJsonMap(Object obj) {
		try {
			return serializeObject(obj);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public Object fromJsonMap(Map<String, Object> json) {
		try {
			return parseJson(json);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	private Map<String, Object> serializeObject(Object input) {
		if (input == null) return null;
		
		WakeupConfigList model = (WakeupConfigList) input;
		Map<String, Object> output = new LinkedHashMap<>();

		// A null list leaves the key out, giving an empty map rather than a null value.
		if (null != model.getWakeupConfigList()) {
			List<Map<String, Object>> list = new ArrayList<>();
			List<WakeupTableEntryModel> modelList =  model.getWakeupConfigList();
			for (WakeupTableEntryModel element : modelList) {
				// A null element becomes a null entry, since the entry serializer returns null for
				// it.
				list.add(serializeWakeupTableEntryModel(element));
			}

			output.put("WakeupConfigList", list);
		}

		return output;
	}
	
	private Map<String, Object> serializeWakeupTableEntryModel(Object input) {
		if (input == null) return null;
		
		WakeupTableEntryModel model = (WakeupTableEntryModel) input;
		Map<String, Object> output = new LinkedHashMap<>();

		if (null != model.getTopic()) {
			output.put("topic", model.getTopic());
		}

		// conditionTimeout is written unconditionally, unlike the other keys, which are omitted
		// when null.
		output.put("conditionTimeout", model.getConditionTimeout());

		if (null != model.getClusters()) {
			output.put("clusters", model.getClusters());
		}

		if (null != model.getReleaseReasons()) {
			output.put("releaseReasons", model.getReleaseReasons());
		}


		return output;
	}
	
	@SuppressWarnings("unchecked")
	private WakeupConfigList parseJson(Map<String, Object> input) {
		if (input == null) return null;
		
		// hasData starts true, so any non-null map yields a WakeupConfigList, with its list left
		// unset when the key is absent.
		boolean hasData = true;

		WakeupConfigList output = new WakeupConfigList();

		if (null != input.get("WakeupConfigList")) {
			hasData = true;
			List<WakeupTableEntryModel> list = new ArrayList<>();
			// Each array element must be an object map or null; a null element parses to a null
			// entry.
			Object[] array = (Object[]) (Object[]) input.get("WakeupConfigList");
			for (int i = 0; i < array.length; i++) {
				list.add(parseWakeupTableEntryModel((Map<String, Object>) array[i]));
			}

			output.setWakeupConfigList(list);
		}

		if (hasData) {
			return output;
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	private WakeupTableEntryModel parseWakeupTableEntryModel (Map<String, Object> input) {
		if (input == null) return null;
		
		// Here hasData starts false, so an entry with none of the four keys, such as {}, parses to
		// null.
		boolean hasData = false;

		WakeupTableEntryModel output = new WakeupTableEntryModel();

		if (null != input.get("topic")) {
			hasData = true;
			output.setTopic((String) input.get("topic"));
		}

		if (null != input.get("conditionTimeout")) {
			hasData = true;
			// intValue keeps the low 32 bits, so 4294967297 becomes 1; a decimal such as 1.5 is
			// not a Long and fails the cast.
			output.setConditionTimeout(((Long) input.get("conditionTimeout")).intValue());
		}

		if (null != input.get("clusters")) {
			hasData = true;
			// The HashSet drops duplicates, so [3, 3, 5] yields two clusters, and JSON order is
			// not kept.
			Set<Integer> set = new HashSet<>();
			Object[] array = (Object[]) (Object[]) input.get("clusters");
			for (int i = 0; i < array.length; i++) {
				set.add(((Long) array[i]).intValue());
			}

			output.setClusters(set);
		}

		if (null != input.get("releaseReasons")) {
			hasData = true;
			Set<String> set = new HashSet<>();
			Object[] array = (Object[]) (Object[]) input.get("releaseReasons");
			for (int i = 0; i < array.length; i++) {
				set.add(((String) array[i]));
			}

			output.setReleaseReasons(set);
		}

		if (hasData) {
			return output;
		} else {
			return null;
		}
	}
}
