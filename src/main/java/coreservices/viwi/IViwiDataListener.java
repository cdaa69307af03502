package coreservices.viwi;

import java.util.Map;

/**
 * Interface to be implemented by a class which wants to be informed about data changes from the Viwi server.
 */
public interface IViwiDataListener {

    /**
     * This method is called when a subscribed data changes on the Viwi server.
     * The data type is defined by the implementation, the Viper binding allows to define it.
     * The data object can have different data types because of the server can sent in the http body
     * later also binary data not only JSON data. Later the processing could be implemented according to the content type.
     * Now the Viper Binding gets a String or a Byte array and will handle it automatically
     * according to the dataType defined in the Viper definitions.
     *
     * @param subscriptionId The ID of the subscription.
     * @param responseHeaders A multimap with the response.
     * @param data A data object. The default datatype is String or Byte array and can be transformed by the Viper Binding
     * @param isFirstResponse true if this is the first response from the server.
     */
    public void onDataChange(String subscriptionId, Map<String, String[]> responseHeaders, Object data, boolean isFirstResponse);

}
