package coreservices.viwi.client;

import coreservices.util.ViwiJsonConverter;

import java.util.HashMap;
import java.util.Map;

import mitetec.util.Log;

import viwi.common.v1_0.ViwiResource;

public class JsonConverterFactory {
  private static final String LOG_TAG = "JsonConverterFactory";
  /**
   * Shared by all callers and not synchronized. One converter per resource, created on first
   * request and reused afterwards.
   */
  private static Map<ViwiResource, ViwiJsonConverter> converters = new HashMap<>();
  
  /**
   * Get or create the ViwiJsonConverter for given resource
   * @param resource ViwiResource whose objects need to be converted
   * @return Converter to this resource type
   */
  public static ViwiJsonConverter getOrCreateConverter(ViwiResource resource) {
    ViwiJsonConverter jsonConverter = null;
    
    if (resource != null) {
      if (converters.containsKey(resource)) {
        jsonConverter = converters.get(resource);
      } else {
        // Create new converter for this resource type
        try {
          Class<? extends ViwiJsonConverter> viwiConverterType = resource.getViwiConverter();
          if (viwiConverterType != null) {
            // Needs an accessible no-arg constructor. On failure nothing is cached, so the next
            // call for this resource tries again.
            jsonConverter = viwiConverterType.newInstance();
            converters.put(resource, jsonConverter);
          }
        } catch (InstantiationException | IllegalAccessException e) {
          Log.w(LOG_TAG, "Error object received from web socket", e);
        }
      }
      
      // Also reached when the resource names no converter class. A null resource returns null
      // without logging.
      if (jsonConverter == null) {
        Log.w(LOG_TAG, "Json coverter was not found for resource: " + resource);
      }
    }
    
    return jsonConverter;
  }
}
