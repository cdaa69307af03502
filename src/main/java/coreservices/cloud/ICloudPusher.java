package coreservices.cloud;

import coreservices.cloud.config.CloudPusherMessageConfigUrlItem;
import coreservices.cloud.config.MessageQueueConfig;

import java.util.List;

import mitetec.os.Bundle;
import mitetec.os.IInterface;

public interface ICloudPusher extends IInterface<ICloudPusher> {

    public static final String DESCRIPTOR = "coreservices.cloud.ICloudPusher";

    /**
     * Receives the URL config items together with a message filter passed as a single string.
     */
    public void setHttpMessageConfig(List<CloudPusherMessageConfigUrlItem> configItems, String messageFilterJSONString);
    
    public MessageQueueConfig getMsgQueueConfig();
    
    
    /**
     * Notify all registered cloud pusher capable message observers without metadata
     *
     * @param messageId  the messageId (what type is it?)
     * @param message the message (which might be our POJO / model)
     */
    public void notifyListeners(String PUBID, String messageId, Object message);
    
    /**
     * Notify all registered cloud pusher capable message observers
     *
     * @param messageId  the messageId (what type is it?)
     * @param message the message (which might be our POJO / model)
     * @param metaData Bundle getting global message request parameter (#NOT HTTP REST# specific headers)
     */
    public void notifyListeners(String PUBID, String messageId, Object message, Bundle metaData);
}
