/*
 * Builds a Configuration from an XML voice configuration file by walking it with a pull parser.
 * read opens the file, checks for the voiceServices root and hands each voiceCalls or voicePrompts
 * block to its section parser. Each section parser hands every call or prompt element to an
 * element parser, which reads its attributes and passes any audioMode child to parseAudio. Each
 * step requires its start tag on entry and its matching end tag on exit, so the next nextTag of
 * the caller resumes at the sibling element. Unknown elements are skipped whole at every level,
 * and unknown attributes are ignored.
 */
package coreservices.voice;

import com.vwif.osal.ParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import mitetec.util.Log;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigurationReader {
    static final String UTF_8 = "UTF-8";
    static final String CALL_TYPE_INFOCALL = "infoCall";
    static final String CALL_TYPE_ROA_CALL = "roadsideAssistanceCall";
    static final String CALL_TYPE_ECALL = "eCall";

    /**
     * Numbers that stringToPriority gives to priority names; a name it does not recognise yields
     * PRIORITY_UNKNOWN.
     */
    static final short PRIORITY_UNKNOWN = 0;
    static final short PRIORITY_VP_HIGH_PRIO = 1;
    static final short PRIORITY_VOICE_PROMPT = 2;
    static final short PRIORITY_CALL_HIGH_PRIO = 3;
    static final short PRIORITY_CALL = 4;
    static final short PRIORITY_TOTAL_MUTE = 7;

    /**
     * Multipliers toTime uses, in milliseconds: a second is 1000, a minute 60000, an hour 3600000.
     */
    private final static int TIME_1_SEC = 1000;
    private final static int TIME_1_MIN = 60000;
    private final static int TIME_1_HOUR = 3600000;

    private static final String LOG_TAG = "ConfigReader";
    private static final String ROOT_TAG = "voiceServices";
    private static final String VOICE_CALLS_TAG = "voiceCalls";
    private static final String VOICE_PROMPTS_TAG = "voicePrompts";
    private static final String CALL_TAG = "call";
    private static final String CALL_TYPE_ATTR = "type";
    private static final String CALL_PRIORITY_ATTR = "priority";
    private static final String CALL_TIMEOUT_REQUEST_ATTR = "timeoutRequest";

    private static final String PROMPT_TAG = "prompt";
    private static final String PROMPT_ID_ATTR = "id";
    private static final String PROMPT_FILE_NAME_ATTR = "fileName";
    private static final String PROMPT_TIMEOUT_REQUEST_ATTR = "timeoutRequest";
    private static final String PROMPT_PRIORITY_ATTR = "priority";

    private static final String AUDIO_MODE_TAG = "audioMode";
    private static final String AUDIO_MODE_TIMEOUT_KEEP_ATTR = "timeoutKeep";
    private static final String AUDIO_MODE_ERROR_ATTR = "error";
    private static final String AUDIO_MODE_NORMAL_ATTR = "normal";
    private static final String AUDIO_MODE_CANCELLATION_ATTR = "cancellation";

    public ConfigurationReader() {

    }

    /**
     * Parses the whole file and returns a filled Configuration. Any failure, whether I/O, bad XML
     * structure, a missing required attribute or a bad time number, is logged and rethrown as
     * ParserException carrying only the original message.
     */
    public Configuration read(File configurationFile) throws ParserException {
        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(configurationFile);

            KXmlParser parser = new KXmlParser();
            parser.setFeature(KXmlParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(inputStream, UTF_8);
            // The document must open with the voiceServices start tag; require throws if next()
            // reaches anything else.
            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);

            Configuration configuration = new Configuration();

            // nextTag returns only start or end tags, skipping whitespace and throwing on other
            // text, so the first end tag reached is the root's own and stops the loop. A nested
            // start tag named voiceServices also stops it, and the require after the loop then
            // throws.
            for (int eventType = parser.nextTag();; eventType = parser.nextTag()) {
                if (parser.getName().equals(ROOT_TAG) || eventType == XmlPullParser.END_TAG) {
                    break;
                }
                else if (parser.getName().equals(VOICE_CALLS_TAG)) {
                    parseVoiceCalls(parser, configuration);
                }
                else if (parser.getName().equals(VOICE_PROMPTS_TAG)) {
                    parseVoicePrompts(parser, configuration);
                }
                else {
                    // The name is saved before skipSubTree, which leaves the parser on that
                    // element's end tag; require checks this, so the next nextTag moves on to the
                    // sibling.
                    String tag = parser.getName();
                    parser.skipSubTree();
                    parser.require(XmlPullParser.END_TAG, null, tag);
                }
            }

            // Only the end of the document may follow the root's end tag.
            parser.require(XmlPullParser.END_TAG, null, ROOT_TAG);
            parser.next();
            parser.require(XmlPullParser.END_DOCUMENT, null, null);

            return configuration;
        }
        catch (Exception e) {
            // Catching Exception also takes in NumberFormatException from toTime, so every failure
            // reaches the caller as ParserException.
            Log.e(LOG_TAG, "XML parsing error", e);

            throw new ParserException(e.getMessage());
        }
        finally {
            // Runs on success and failure alike; an error from close is dropped so it cannot
            // replace the result or the exception already thrown.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Adds each call child of voiceCalls to the configuration and skips other children, returning
     * with the parser on the voiceCalls end tag.
     */
    private void parseVoiceCalls(KXmlParser parser, Configuration configuration)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, VOICE_CALLS_TAG);

        for (int eventType = parser.nextTag();; eventType = parser.nextTag()) {
            if (parser.getName().equals(VOICE_CALLS_TAG) || eventType == XmlPullParser.END_TAG) {
                break;
            }
            else if (parser.getName().equals(CALL_TAG)) {
                Configuration.Call call = parseVoiceCall(parser);

                if (call != null) {
                    // A later call with the same type overwrites an earlier one.
                    configuration.addCall(call);
                }
            }
            else {
                String tag = parser.getName();
                parser.skipSubTree();
                parser.require(XmlPullParser.END_TAG, null, tag);
            }
        }

        parser.require(XmlPullParser.END_TAG, null, VOICE_CALLS_TAG);
    }

    /**
     * Builds one Call from its attributes, then lets any audioMode child fill the inherited audio
     * settings. A missing priority or timeoutRequest leaves 0, which for priority equals
     * PRIORITY_UNKNOWN; a missing type throws and aborts the whole read.
     */
    private Configuration.Call parseVoiceCall(KXmlParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, CALL_TAG);

        Configuration.Call call = new Configuration.Call();

        // Attribute names are compared exactly, so a misspelt one is ignored without notice.
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);

            if (attributeName.equals(CALL_TYPE_ATTR)) {
                call.setType(attributeValue);
            }
            else if (attributeName.equals(CALL_PRIORITY_ATTR)) {
                call.setPriority(stringToPriority(attributeValue));
            }
            else if (attributeName.equals(CALL_TIMEOUT_REQUEST_ATTR)) {
                call.setTimeoutRequest(toTime(attributeValue));
            }
        }

        if (call.getType() == null) {
            throw new XmlPullParserException("Invalid call type");
        }

        // Several audioMode children are all applied, and each overwrites only the settings it
        // names.
        for (int eventType = parser.nextTag();; eventType = parser.nextTag()) {
            if (parser.getName().equals(CALL_TAG) || eventType == XmlPullParser.END_TAG) {
                break;
            }
            else if (parser.getName().equals(AUDIO_MODE_TAG)) {
                parseAudio(parser, call);
            }
            else {
                String tag = parser.getName();
                parser.skipSubTree();
                parser.require(XmlPullParser.END_TAG, null, tag);
            }
        }

        parser.require(XmlPullParser.END_TAG, null, CALL_TAG);

        return call;
    }

    /**
     * Mirrors parseVoiceCalls for the voicePrompts block, filing each prompt under its mapped id.
     */
    private void parseVoicePrompts(KXmlParser parser, Configuration configuration)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, VOICE_PROMPTS_TAG);

        for (int eventType = parser.nextTag();; eventType = parser.nextTag()) {
            if (parser.getName().equals(VOICE_PROMPTS_TAG) || eventType == XmlPullParser.END_TAG) {
                break;
            }
            else if (parser.getName().equals(PROMPT_TAG)) {
                Configuration.Prompt prompt = parseVoicePrompt(parser);

                if (prompt != null) {
                    configuration.addPrompt(prompt);
                }
            }
            else {
                String tag = parser.getName();
                parser.skipSubTree();
                parser.require(XmlPullParser.END_TAG, null, tag);
            }
        }

        parser.require(XmlPullParser.END_TAG, null, VOICE_PROMPTS_TAG);
    }

    /**
     * Builds one Prompt: the id is shortened through mapIdString, setFileName appends the
     * extension, and priority and timeoutRequest are read as for calls. A missing id or fileName
     * aborts the read.
     */
    private Configuration.Prompt parseVoicePrompt(KXmlParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, PROMPT_TAG);

        Configuration.Prompt prompt = new Configuration.Prompt();

        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);

            if (attributeName.equals(PROMPT_ID_ATTR)) {
                // For example id="ROA_aborted_8" is stored as "8", so getPrompt lookups must use
                // the short form.
                prompt.setId(mapIdString(attributeValue));
            }
            else if (attributeName.equals(PROMPT_FILE_NAME_ATTR)) {
                prompt.setFileName(attributeValue);
            }
            else if (attributeName.equals(PROMPT_PRIORITY_ATTR)) {
                prompt.setPriority(stringToPriority(attributeValue));
            }
            else if (attributeName.equals(PROMPT_TIMEOUT_REQUEST_ATTR)) {
                prompt.setTimeoutRequest(toTime(attributeValue));
            }
        }

        if (prompt.getId() == null) {
            throw new XmlPullParserException("Invalid prompt id");
        }

        // setFileName always appends the extension, so this is null only when no fileName
        // attribute was seen.
        if (prompt.getFileName() == null) {
            throw new XmlPullParserException("Invalid prompt file name");
        }

        for (int eventType = parser.nextTag();; eventType = parser.nextTag()) {
            if (parser.getName().equals(PROMPT_TAG) || eventType == XmlPullParser.END_TAG) {
                break;
            }
            else if (parser.getName().equals(AUDIO_MODE_TAG)) {
                parseAudio(parser, prompt);
            }
            else {
                String tag = parser.getName();
                parser.skipSubTree();
                parser.require(XmlPullParser.END_TAG, null, tag);
            }
        }

        parser.require(XmlPullParser.END_TAG, null, PROMPT_TAG);

        return prompt;
    }

    /**
     * Fills the AudioMode part of a call or prompt from one audioMode element. Only the attributes
     * present are set; the others keep their values, which on a new object are null modes and a
     * keep timeout of 0.
     */
    private void parseAudio(KXmlParser parser, Configuration.AudioMode audio)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, AUDIO_MODE_TAG);

        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);

            if (attributeName.equals(AUDIO_MODE_TIMEOUT_KEEP_ATTR)) {
                audio.setTimeoutKeep(toTime(attributeValue));
            }
            else if (attributeName.equals(AUDIO_MODE_ERROR_ATTR)) {
                audio.setErrorMode(stringToAudioMode(attributeValue));
            }
            else if (attributeName.equals(AUDIO_MODE_NORMAL_ATTR)) {
                audio.setNormalMode(stringToAudioMode(attributeValue));
            }
            else if (attributeName.equals(AUDIO_MODE_CANCELLATION_ATTR)) {
                audio.setCancellationMode(stringToAudioMode(attributeValue));
            }
        }

        // Children of audioMode are not used; any that appear are skipped up to its own end tag.
        for (int eventType = parser.nextTag();; eventType = parser.nextTag()) {
            if (parser.getName().equals(AUDIO_MODE_TAG) || eventType == XmlPullParser.END_TAG) {
                break;
            }
            else {
                String tag = parser.getName();
                parser.skipSubTree();
                parser.require(XmlPullParser.END_TAG, null, tag);
            }
        }

        parser.require(XmlPullParser.END_TAG, null, AUDIO_MODE_TAG);
    }

    /**
     * Converts a duration string to milliseconds, ignoring case; a trailing s, m or h scales the
     * number. "5S" becomes 5 * 1000 = 5000, "2m" becomes 120000 and a bare "250" stays 250. Text
     * Integer.valueOf cannot parse, such as "", "s" or "1.5m", throws NumberFormatException, which
     * read turns into ParserException.
     */
    private static int toTime(String value) throws NumberFormatException {
        String strTime = value.toLowerCase();
        int time;

        if (strTime.endsWith("s")) {
            strTime = strTime.substring(0, strTime.length()-1);
            time = Integer.valueOf(strTime);
            time *= TIME_1_SEC;
        }
        else if (strTime.endsWith("m")) {
            strTime = strTime.substring(0, strTime.length()-1);
            time = Integer.valueOf(strTime);
            time *= TIME_1_MIN;
        }
        else if (strTime.endsWith("h")) {
            strTime = strTime.substring(0, strTime.length()-1);
            time = Integer.valueOf(strTime);
            time *= TIME_1_HOUR;
        }
        else {
            time = Integer.valueOf(strTime);
        }

        return time;
    }

    /**
     * Case-sensitive: "call" gives 4 and "TotalMute" gives 7, but any other text, "Call" included,
     * gives PRIORITY_UNKNOWN (0).
     */
    private static short stringToPriority(String value) {
        short prio = PRIORITY_UNKNOWN;

        switch (value) {
            case "VPhighPrio":
                prio = PRIORITY_VP_HIGH_PRIO;
                break;
            case "VoicePrompt":
                prio = PRIORITY_VOICE_PROMPT;
                break;
            case "callHighPrio":
                prio = PRIORITY_CALL_HIGH_PRIO;
                break;
            case "call":
                prio = PRIORITY_CALL;
                break;
            case "TotalMute":
                prio = PRIORITY_TOTAL_MUTE;
                break;
        }

        return prio;
    }

    /**
     * Only the exact values "release" and "keep" are recognised; any other value, "KEEP" included,
     * yields RELEASE.
     */
    private Configuration.AudioMode.Mode stringToAudioMode(String value) {
        Configuration.AudioMode.Mode mode = Configuration.AudioMode.Mode.RELEASE;

        if ("release".equals(value)) {
            mode = Configuration.AudioMode.Mode.RELEASE;
        }
        else if ("keep".equals(value)) {
            mode = Configuration.AudioMode.Mode.KEEP;
        }

        return mode;
    }

    private String mapIdString(String value) {
        // Map the descriptive ID string from the configuration to its short ID value
        String id = value;

        // Each listed name maps to the text after its last underscore, e.g. "system_defect_11" to
        // "11". Any other value, a short id written directly included, passes through unchanged.
        switch (value) {
            case "SIM_not_activated_1B":
                id = "1B";
                break;
            case "network_unavailable_2":
                id = "2";
                break;
            case "service_not_enabled_4":
                id = "4";
                break;
            case "connecting_to_ROA_7":
                id = "7";
                break;
            case "ROA_aborted_8":
                id = "8";
                break;
            case "connecting_to_ICL_9":
                id = "9";
                break;
            case "ICL_aborted_10":
                id = "10";
                break;
            case "system_defect_11":
                id = "11";
                break;
            case "RVD_arrived_13":
                id = "13";
                break;
            case "RVD_performed_14":
                id = "14";
                break;
            case "Call_Interrupt_15":
                id = "15";
                break;
        }

        return id;
    }
}
