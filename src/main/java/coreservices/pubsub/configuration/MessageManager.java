/*
 * Loads XML message definitions from a file under the data directory or from a class-loader
 * resource, and fills two lookup tables: one from message name to its data and one from numeric
 * binding id back to that name. The parse descends messages, then channel, then message, then
 * model elements, skipping any other element, and registers a message only if neither its name nor
 * its binding id is present yet, so the first definition wins. Model, serializer and parser
 * classes are loaded lazily on first access. After lockMessageConfig, further parse calls only log
 * a warning.
 */
package coreservices.pubsub.configuration;

import com.vwif.osal.IModelParser;
import com.vwif.osal.IModelSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mitetec.os.Environment;
import mitetec.util.Log;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The MessageManager parses the message definitions and maps the message ids and binding ids
 * of messages to the model classes and the parsers/serializers used for them.
 */
public class MessageManager {
    private static final String LOG_TAG = MessageManager.class.getSimpleName();
    private static final String UTF_8 = "UTF-8";

    /**
     * Expected layout: a messages root holding channel elements with a name attribute, each
     * holding message elements with id and bindingId attributes and an optional model child with a
     * class attribute.
     */
    private static final String CHANNEL_TAG = "channel";
    private static final String CHANNEL_NAME_ATTR = "name";
    private static final String MESSAGES_TAG = "messages";
    private static final String MESSAGE_TAG = "message";
    private static final String MESSAGE_ID_ATTR = "id";
    private static final String MESSAGE_BINDING_ID_ATTR = "bindingId";
    private static final String MODEL_TAG = "model";
    private static final String MODEL_CLASS_ATTR = "class";
    
    /**
     * Keyed by the message's id attribute; parseChannel adds to it together with
     * mNumberToMessageNameMap, so both maps hold the same messages.
     */
    private final Map<String, MessageData> mNameToMessageDataMap;
    /**
     * Keyed by the parsed bindingId and giving the message name.
     */
    private final Map<Integer, String> mNumberToMessageNameMap;
    /**
     * Set by lockMessageConfig and never cleared.
     */
    private boolean mLocked = false;
    
    private static class MessageData {
        
        /**
         * Parsed from bindingId; it is 0 when that attribute is missing or not an integer.
         */
        private final int mMsgIdNumber;
        private final int mMailBoxIdNumber;
        private final String mName;
        
        /**
         * Set by parseMessageModel and cleared by initializeClasses, so a non-null value means the
         * classes have not been resolved yet.
         */
        private String mModelClassName;
        private Class mModelClass;
        private Class<? extends IModelSerializer> mSerializerClass;
        private Class<? extends IModelParser> mParserClass;
        
        public MessageData(int msgIdNumber, String name, int mailBoxIdNumber) {
            mMsgIdNumber = msgIdNumber;
            mName = name;
            mMailBoxIdNumber = mailBoxIdNumber;
        }

        public int getMsgIdNumber() {
            return mMsgIdNumber;
        }
        
    	public String getName() {
    		return mName;
    	}

        /**
         * Each getter triggers the one-time lazy resolution before returning its field, so a
         * message without a model element returns null from all three.
         */
        public Class getModelClass() {
            if (mModelClassName != null) {
                initializeClasses();
            }
            return mModelClass;
        }
        
        public Class<? extends IModelSerializer> getSerializerClass() {
            if (mModelClassName != null) {
                initializeClasses();
            }
            return mSerializerClass;
        }
        
        public Class<? extends IModelParser> getParserClass() {
            if (mModelClassName != null) {
                initializeClasses();
            }
            return mParserClass;
        }
       
        /**
         * Re-checking the name inside the lock means a caller that waited behind another finds it
         * already cleared and does not load the classes again.
         */
        private synchronized void initializeClasses() {
            if (mModelClassName != null) {
                mModelClass = getClass(mModelClassName);
                
                // Example: "a.models.Foo" gives "a.serializers.FooSerializer"; a name without
                // ".models." only gets the suffix, as in "a.FooSerializer".
                mSerializerClass = getClass(mModelClassName.replace(".models.", ".serializers.") + "Serializer");
                
                // Same derivation for the parser: "a.models.Foo" gives "a.parsers.FooParser".
                mParserClass = getClass(mModelClassName.replace(".models.", ".parsers.") + "Parser");
                
                // Clearing the name marks resolution as done, so a class that failed to load stays
                // null and is not tried again.
                mModelClassName = null;
            }
        }

        /**
         * Returns null and logs on any exception from Class.forName; Errors such as
         * ExceptionInInitializerError are not caught and reach the caller.
         */
        private static Class getClass(String classPath) {
            Class classToReturn = null;
            try {
                classToReturn = Class.forName(classPath);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not load class: " + classPath + " Error: " + e.getMessage());
            }
            return classToReturn;
        }
    }
    
    public MessageManager() {
        mNameToMessageDataMap = new HashMap<String, MessageData>();
        mNumberToMessageNameMap = new HashMap<Integer, String>();
    }
    
    /**
     * Returns null when the id is unknown, has no model element or its model class could not be
     * loaded.
     */
    public Class getModelClassByMessageId(String messageId) {
        Class classToReturn = null;
        MessageData msgData = mNameToMessageDataMap.get(messageId);
        if (msgData != null) {
            if (msgData.getModelClass() != null) {
                classToReturn = msgData.getModelClass();
            }
        }
        return classToReturn;
    }
    
    /**
     * Creates a new parser through its no-argument constructor on every call; returns null if the
     * id is unknown, no parser class was found or instantiation fails.
     */
    public IModelParser getBinderByMessageId(String messageId) {
        IModelParser binderToReturn = null;
        MessageData msgData = mNameToMessageDataMap.get(messageId);
        if (msgData != null) {
            if (msgData.getParserClass() != null) {
                try {
                    binderToReturn = msgData.getParserClass().newInstance();
                } catch (InstantiationException ex) {
                    Log.e(LOG_TAG, "Could not instantiate: "
                            + msgData.getParserClass().getName()
                            + ", " + ex.getMessage());
                } catch (IllegalAccessException ex) {
                    Log.e(LOG_TAG, "Could not instantiate: "
                            + msgData.getParserClass().getName()
                            + ", " + ex.getMessage());

                }
            }
        }
        return binderToReturn;
    }
    
    /**
     * Same as getBinderByMessageId but for the derived serializer class: a new instance per call,
     * or null.
     */
    public IModelSerializer getSerializerByMessageId(String messageId) {
        IModelSerializer binderToReturn = null;
        MessageData msgData = mNameToMessageDataMap.get(messageId);
        if (msgData != null) {
            if (msgData.getSerializerClass() != null) {
                try {
                    binderToReturn = msgData.getSerializerClass().newInstance();
                } catch (InstantiationException ex) {
                    Log.e(LOG_TAG, "Could not instantiate: "
                            + msgData.getSerializerClass().getName()
                            + ", " + ex.getMessage());
                } catch (IllegalAccessException ex) {
                    Log.e(LOG_TAG, "Could not instantiate: "
                            + msgData.getSerializerClass().getName()
                            + ", " + ex.getMessage());

                }
            }
        }
        return binderToReturn;
    }
    
    /**
     * Returns 0 for an unknown id, which is also the number stored for a message whose bindingId
     * could not be parsed.
     */
    public int getIdNumberByMessageId(String messageId) {
        int idNumberToReturn = 0;
        MessageData msgData = mNameToMessageDataMap.get(messageId);
        if (msgData != null) {
            idNumberToReturn = msgData.getMsgIdNumber();
        }
        return idNumberToReturn;
    }
    
    /**
     * Returns null when no message was registered under that number.
     */
    public String getMessageIdByIdNumber(Integer msgIdNumber) {
        return mNumberToMessageNameMap.get(msgIdNumber);
    }
    
    /**
     * The key set is a view of the map, so it shows messages added by later parses.
     */
    public Set<String> getAllMessageIds() {
        return mNameToMessageDataMap.keySet();
    }
    
    /**
     * One-way: there is no method that unlocks the configuration again.
     */
    public void lockMessageConfig() {
        mLocked = true;
    }

    /**
     * The method opens the {@link java.io.InputStream} from file and processes the content as XML message definitions.
     * @param fileName The file path relative to {@link Environment#getDataDirectory()}.
     * @throws XmlPullParserException if the XML document is not well formed
     * @throws IOException if the file could not be opened.
     */
    public void parseFromFile(String fileName) throws XmlPullParserException, IOException {
        if (mLocked) {
            Log.w(LOG_TAG, "Message Config locked, cannot load: " + fileName);
        } else {
            // Size taken before parsing so the log line reports only newly registered messages;
            // skipped duplicates are not counted.
            int start = mNameToMessageDataMap.size();
            // A missing file raises FileNotFoundException, an IOException; parseFromStream closes
            // the stream on every path.
            InputStream inputStream = new FileInputStream(new File(Environment.getDataDirectory(), fileName));
            parseFromStream(inputStream);
            Log.d(LOG_TAG, "Parsing message definition from: " + fileName + ", messages: "
                    + (mNameToMessageDataMap.size() - start));
        }
    }

    /**
     * The method opens the {@link java.io.InputStream} from a class loader resource and processes the content as XML
     * message definitions.
     * @param messageResourceName The resource name which will be loaded via the class loader.
     * @throws XmlPullParserException if the XML document is not well formed
     * @throws IOException if the resource could not be read.
     */
    public void parseFromResource(String messageResourceName) throws XmlPullParserException,
            IOException {
        if (mLocked) {
            Log.w(LOG_TAG, "Message Config locked, cannot load: " + messageResourceName);
        } else {
            int start = mNameToMessageDataMap.size();
            // The stream is closed by parseFromStream whether parsing succeeds or fails.
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(messageResourceName);
            parseFromStream(inputStream);
            Log.d(LOG_TAG, "Parsing message definition from: " + messageResourceName + ", messages: "
                    + (mNameToMessageDataMap.size() - start));
        }
    }

    /**
     * Requires messages to be the first element after the document start, and only the document
     * end after its closing tag; anything else raises XmlPullParserException.
     */
    private void parseFromStream(InputStream inputStream) throws XmlPullParserException,
            IOException {
        try {
            KXmlParser parser = new KXmlParser();
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
            parser.setInput(inputStream, UTF_8);
            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, MESSAGES_TAG);

            // nextTag skips whitespace text and throws on other text, so the loop sees only start
            // tags of children or the end tag of messages.
            int eventType = parser.nextTag();
            while (!parser.getName().equals(MESSAGES_TAG)
                    && eventType != XmlPullParser.END_TAG) {
                if (parser.getName().equals(CHANNEL_TAG)) {
                    parseChannel(parser);
                } else {
                    final String tagName = parser.getName();
                    // skipSubTree leaves the parser on the matching end tag, which the require
                    // then checks.
                    parser.skipSubTree();
                    parser.require(XmlPullParser.END_TAG, null, tagName);
                }
                eventType = parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, null, MESSAGES_TAG);

            parser.next();
            parser.require(XmlPullParser.END_DOCUMENT, null, null);
        } catch (IOException e) {
            throw e;
        } catch (XmlPullParserException e) {
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    private void parseChannel(KXmlParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, CHANNEL_TAG);
        String channelName = null;
        
        for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
                final String attributeName = parser.getAttributeName(i);
                final String attributeValue = parser.getAttributeValue(i);
                if (attributeName.equals(CHANNEL_NAME_ATTR)) {
                    channelName = attributeValue;
                }
        }

        int eventType = parser.nextTag();
        while (!parser.getName().equals(CHANNEL_TAG)
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getName().equals(MESSAGE_TAG)) {
                MessageData msg = parseMessage(parser);
                if (msg != null) {
            		// Messages whose name or binding id is already registered are ignored
            		if (!mNameToMessageDataMap.containsKey(msg.getName())) {
            			// Example: with "A" already registered under binding id 5, a later "B"
            			// with id 5 is dropped without a log entry; likewise only the first
            			// message whose bindingId fell back to 0 is kept.
            			if (!mNumberToMessageNameMap.containsKey(msg.getMsgIdNumber())) {
            				mNameToMessageDataMap.put(msg.getName(), msg);
            				mNumberToMessageNameMap.put(msg.getMsgIdNumber(), msg.getName());
            			}
            		}
            	}
            } else {
                final String tagName = parser.getName();
                parser.skipSubTree();
                parser.require(XmlPullParser.END_TAG, null, tagName);
            }
            eventType = parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, CHANNEL_TAG);
    }
    
    /**
     * Reads the id attribute as the message name and bindingId as its number, then consumes the
     * whole element, including any model child.
     */
    private MessageData parseMessage(KXmlParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, MESSAGE_TAG);

        String messageName = null;
        String msgIdNumberString = null;

        for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
            final String attributeName = parser.getAttributeName(i);
            final String attributeValue = parser.getAttributeValue(i);

            if (attributeName.equals(MESSAGE_ID_ATTR)) {
                messageName = attributeValue;
            } else if (attributeName.equals(MESSAGE_BINDING_ID_ATTR)) {
                msgIdNumberString = attributeValue;
            }
        }
        // Stays 0 when parsing fails; a missing attribute passes null to parseInt, which throws
        // NumberFormatException and is logged the same way.
        int messageBindingId = 0;
        try {
            messageBindingId = Integer.parseInt(msgIdNumberString);
        } catch (NumberFormatException nfe) {
            Log.e(LOG_TAG, "Could not parse to Integer: " + msgIdNumberString);
        }

        MessageData message = new MessageData(messageBindingId, messageName, 0);

        int eventType = parser.nextTag();
        while (!parser.getName().equals(MESSAGE_TAG)
                && eventType != XmlPullParser.END_TAG) {
            if (parser.getName().equals(MODEL_TAG)) {
                parseMessageModel(parser, message);
            } else {
                final String tagName = parser.getName();
                parser.skipSubTree();
                parser.require(XmlPullParser.END_TAG, null, tagName);
            }
            eventType = parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, MESSAGE_TAG);
        // Returning null for a message without an id makes parseChannel skip it, after its element
        // has been fully consumed.
        return message.getName() != null ? message : null;
    }
    
    /**
     * Only the class attribute is read; if a message has several model elements, the last one's
     * class name replaces the earlier ones.
     */
    private void parseMessageModel(KXmlParser parser, MessageData message) throws XmlPullParserException,
            IOException {
        parser.require(XmlPullParser.START_TAG, null, MODEL_TAG);

        for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
            final String attributeName = parser.getAttributeName(i);
            final String attributeValue = parser.getAttributeValue(i);
            
            if (attributeName.equals(MODEL_CLASS_ATTR)) {
                message.mModelClassName = attributeValue;
            }
        }
        
        // Any child elements of model are skipped.
        int eventType = parser.nextTag();
        while (!parser.getName().equals(MODEL_TAG)
                && eventType != XmlPullParser.END_TAG) {
            final String tagName = parser.getName();
            parser.skipSubTree();
            parser.require(XmlPullParser.END_TAG, null, tagName);

            eventType = parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, MODEL_TAG);
    }
   
}
