/*
 * Maps pub/sub topics to handler instances. At construction it reads a JSON file that maps each
 * topic to a class name. getViwiClientHandler then creates each class once by reflection and
 * caches it by class name, so topics naming the same class share one instance. setLooper and
 * setViwiConnector also hand the looper and connector to ViwiServiceRegistryService. New handlers
 * take whatever connector and looper are set when they are created, so both setters should run
 * before the first request; handlers already cached are not updated later.
 */
package coreservices.viwi.client;

import coreservices.configuration.SystemConfigData;
import coreservices.viwi.IViwiConnector;
import coreservices.viwi.client.handler.ViwiClientHandler;
import coreservices.viwi.serviceregistry.ViwiServiceRegistryService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.os.Handler;
import mitetec.os.Looper;
import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

public class ViwiClientHandlerFactory {

    private static final String LOG_TAG = ViwiClientHandlerFactory.class.getName();
    /**
     * Topic to fully qualified class name, for example {"topicA": "pkg.HandlerA"} gives
     * "pkg.HandlerA" for "topicA". It is null when the file could not be read, and then every
     * lookup returns null.
     */
    private final Map<String, String> mHandlerClassByTopic;
    private Looper mLooper;
    private IViwiConnector mViwiConnector;
    private static ViwiClientHandlerFactory sInstance = null;
    /**
     * Static and keyed by class name, not topic, so cached handlers outlive the factory instance
     * and are shared by every topic that maps to the same class.
     */
    private static final Map<String, ViwiClientHandler> mHandlerInstanceByClassName = new ConcurrentHashMap<>();


    private ViwiClientHandlerFactory() {
        // The configuration is read only once, so later edits to the file are not picked up.
        mHandlerClassByTopic = readViwiMessageConfiguration();
    }

    public static ViwiClientHandlerFactory getInstance() {
        if (sInstance == null) {
            sInstance = new ViwiClientHandlerFactory();
        }
        return sInstance;

    }

    public void setLooper(Looper looper) {
      mLooper = looper;
      Log.d(LOG_TAG, "setLooper");
      // The registry service gets its own Handler on the same looper, and init runs only after
      // that Handler is set; each call to setLooper repeats both steps.
      ViwiServiceRegistryService.getInstance().setHandler(new Handler(mLooper));
      ViwiServiceRegistryService.getInstance().init();
    }

    public void setViwiConnector(IViwiConnector viwiConnector) {
      mViwiConnector = viwiConnector;
      Log.d(LOG_TAG, "setViwiConnector");
      // Only the registry gets the new connector here; handlers already in the cache keep the
      // connector they were given when they were created.
      ViwiServiceRegistryService.getInstance().setViwiConnector(mViwiConnector);
    }
  
   /**
     * Get the ViwiClientHandler for a wanted topic
     * @param pubSubTopic topic for that the ViwiClientHandler is requested
     * @return instance of ViwiClientHandler if existing, null otherwise
     */
    public ViwiClientHandler getViwiClientHandler(String pubSubTopic) {
        // Stays null if creating the handler fails, so the method returns null, nothing is cached,
        // and the next call for that topic tries again.
        ViwiClientHandler viwiClientHandlerObject = null;

        // No ViwiMessageTopicToHandlerMapping defined 
        if (mHandlerClassByTopic == null) {
          Log.e(LOG_TAG, "No handler class to Topic mapping. ViwiMessageConfiguration not loaded. " + pubSubTopic);
          return null;
        }
        // if pubSubTopic is NULL
        if (pubSubTopic == null) {
          Log.e(LOG_TAG, "No handler class to Topic mapping. PubSubTopic is null");
          return null;
        }
        
        // Get the class full name
        String viwiClientHandlerClassName = mHandlerClassByTopic.get(pubSubTopic);
        if (viwiClientHandlerClassName == null) {
          Log.e(LOG_TAG, "Could not find ViwiClientHandler for the topic: " + pubSubTopic);
          return null;
        }

        // check if there's already an instance of the handler class
        if (mHandlerInstanceByClassName.containsKey(viwiClientHandlerClassName)) {
            // get ViwiClientHandler instance
            viwiClientHandlerObject = mHandlerInstanceByClassName.get(viwiClientHandlerClassName);
        } else {
            // Needs the named class to have an accessible no-argument constructor; the cast
            // requires the class to be a ViwiClientHandler.
            try {
                // create new instance
                viwiClientHandlerObject = (ViwiClientHandler)Class.forName(viwiClientHandlerClassName).newInstance();

                // configure new instance
                viwiClientHandlerObject.setViwiConnector(mViwiConnector);
                // The Handler is bound to the looper held at this moment, so setLooper must come
                // first.
                viwiClientHandlerObject.setHandler(new Handler(mLooper));

                // add new ViwiClientHandler to maps
                mHandlerInstanceByClassName.put(viwiClientHandlerClassName, viwiClientHandlerObject);

            } catch (ClassNotFoundException ex) {
                Log.e(LOG_TAG, " ERROR: Class not found: coreservices.viwi.factories" + viwiClientHandlerClassName);
            } catch (InstantiationException | IllegalAccessException ex) {
                Log.e(LOG_TAG, " ERROR: viwiClientHandlerObject could not instantiate: " + ex.getMessage());
            }
        }

        // return new/existing ViwiClientHandler
        return viwiClientHandlerObject;
    }


    /**
     * Needed for the unchecked cast of the parsed JSON to a map of strings.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> readViwiMessageConfiguration() {
        // get the configuration file
        File viwiMessageConfigFile = SystemConfigData.getInstance().getViwiMessageConfigFile();
        try {
            // Get Content of ViwiMessageConfig.json
            String json = new String(Files.readAllBytes(Paths.get(viwiMessageConfigFile.getPath())));
            // Jetty's JSON.parse turns a JSON object into a Map, and every value is expected to be
            // a class-name string.
            return (Map<String, String>) JSON.parse(json);

        } catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, "Could not read ViwiMessageConfig " + ex);
            return null;

        } catch (IOException ex) {
            // Logs the configured path so the failing file can be found.
            Log.e(LOG_TAG, "Cannot open the file: " + SystemConfigData.getInstance().getViwiMessageConfigFile()
                + " Error message: " + ex);
            Log.e(LOG_TAG, "Could not read ViwiMessageConfig.json: Content is null");
            return null;
        }
    }
  
}
