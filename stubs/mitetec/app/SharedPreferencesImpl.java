// Stand-in for the platform's mitetec.app.SharedPreferencesImpl: one preference store kept in memory and
// written to an XML file. With commit-on-trigger, commit() only marks the store dirty and the file is
// written by ContextImpl.commitOnAllSharedPreferences(); while commits are prevented no file is written.
package mitetec.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import mitetec.content.SharedPreferences;
import mitetec.util.Log;

public class SharedPreferencesImpl implements SharedPreferences {
    private static final String LOG_TAG = "SharedPreferencesImpl";

    private static volatile boolean sCommitOnTrigger = false;
    private static volatile boolean sPreventCommit = false;

    private final File mFile;
    private final Map<String, Object> mMap = new HashMap<>();
    private final CopyOnWriteArrayList<OnSharedPreferenceChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mDirty;

    SharedPreferencesImpl(File file) {
        mFile = file;
        load();
    }

    public static void setPreferenceCommitOnTrigger(boolean preferenceCommitOnTrigger) {
        sCommitOnTrigger = preferenceCommitOnTrigger;
    }

    static void setPreventCommit(boolean preventCommit) {
        sPreventCommit = preventCommit;
    }

    @Override
    public synchronized Map<String, ?> getAll() {
        return new HashMap<>(mMap);
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        String value = (String) mMap.get(key);
        return (value != null) ? value : defValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Set<String> getStringSet(String key, Set<String> defValues) {
        Set<String> values = (Set<String>) mMap.get(key);
        return (values != null) ? new HashSet<>(values) : defValues;
    }

    @Override
    public synchronized int getInt(String key, int defValue) {
        Integer value = (Integer) mMap.get(key);
        return (value != null) ? value : defValue;
    }

    @Override
    public synchronized long getLong(String key, long defValue) {
        Long value = (Long) mMap.get(key);
        return (value != null) ? value : defValue;
    }

    @Override
    public synchronized float getFloat(String key, float defValue) {
        Float value = (Float) mMap.get(key);
        return (value != null) ? value : defValue;
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defValue) {
        Boolean value = (Boolean) mMap.get(key);
        return (value != null) ? value : defValue;
    }

    @Override
    public synchronized boolean contains(String key) {
        return mMap.containsKey(key);
    }

    @Override
    public Editor edit() {
        return new EditorImpl();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mListeners.addIfAbsent(listener);
    }

    private final class EditorImpl implements Editor {
        // a null value removes the key
        private final Map<String, Object> mModified = new HashMap<>();
        private boolean mClear;

        @Override
        public Editor putString(String key, String value) {
            return put(key, value);
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            return put(key, (values != null) ? new HashSet<>(values) : null);
        }

        @Override
        public Editor putInt(String key, int value) {
            return put(key, value);
        }

        @Override
        public Editor putLong(String key, long value) {
            return put(key, value);
        }

        @Override
        public Editor putFloat(String key, float value) {
            return put(key, value);
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return put(key, value);
        }

        @Override
        public Editor remove(String key) {
            return put(key, null);
        }

        @Override
        public synchronized Editor clear() {
            mClear = true;
            return this;
        }

        private synchronized Editor put(String key, Object value) {
            mModified.put(key, value);
            return this;
        }

        @Override
        public boolean commit() {
            List<String> changedKeys = new ArrayList<>();
            synchronized (SharedPreferencesImpl.this) {
                synchronized (this) {
                    if (mClear && !mMap.isEmpty()) {
                        mMap.clear();
                        mDirty = true;
                    }
                    for (Map.Entry<String, Object> entry : mModified.entrySet()) {
                        Object old = (entry.getValue() != null) ? mMap.put(entry.getKey(), entry.getValue())
                                : mMap.remove(entry.getKey());
                        if (!Objects.equals(old, entry.getValue())) {
                            changedKeys.add(entry.getKey());
                            mDirty = true;
                        }
                    }
                    mModified.clear();
                    mClear = false;
                }
            }
            for (String key : changedKeys) {
                for (OnSharedPreferenceChangeListener listener : mListeners) {
                    listener.notifyChanged(SharedPreferencesImpl.this, key);
                }
            }
            if (sCommitOnTrigger || sPreventCommit) {
                return true;
            }
            return writeIfDirty() || !isDirty();
        }
    }

    private synchronized boolean isDirty() {
        return mDirty;
    }

    /**
     * Writes the file if there are unwritten changes and commits are not prevented.
     *
     * @return true if the file was written
     */
    synchronized boolean writeIfDirty() {
        if (!mDirty || sPreventCommit) {
            return false;
        }
        File tmp = new File(mFile.getPath() + ".tmp");
        try {
            mFile.getParentFile().mkdirs();
            try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                out.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
                for (Map.Entry<String, Object> entry : mMap.entrySet()) {
                    writeEntry(out, entry.getKey(), entry.getValue());
                }
                out.write("</map>\n");
            }
            Files.move(tmp.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            mDirty = false;
            return true;
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Cannot write " + mFile, ex);
            return false;
        }
    }

    private static void writeEntry(Writer out, String key, Object value) throws IOException {
        String name = " name=\"" + escape(key) + "\"";
        if (value instanceof String) {
            out.write("    <string" + name + ">" + escape((String) value) + "</string>\n");
        } else if (value instanceof Set) {
            out.write("    <set" + name + ">\n");
            for (Object item : (Set<?>) value) {
                out.write("        <string>" + escape((String) item) + "</string>\n");
            }
            out.write("    </set>\n");
        } else {
            String tag = (value instanceof Integer) ? "int" : (value instanceof Long) ? "long"
                    : (value instanceof Float) ? "float" : "boolean";
            out.write("    <" + tag + name + " value=\"" + value + "\" />\n");
        }
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void load() {
        if (!mFile.exists()) {
            return;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mFile).getDocumentElement();
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) nodes.item(i);
                String key = element.getAttribute("name");
                String value = element.getAttribute("value");
                switch (element.getTagName()) {
                    case "string":
                        mMap.put(key, element.getTextContent());
                        break;
                    case "int":
                        mMap.put(key, Integer.valueOf(value));
                        break;
                    case "long":
                        mMap.put(key, Long.valueOf(value));
                        break;
                    case "float":
                        mMap.put(key, Float.valueOf(value));
                        break;
                    case "boolean":
                        mMap.put(key, Boolean.valueOf(value));
                        break;
                    case "set":
                        Set<String> set = new HashSet<>();
                        NodeList items = element.getElementsByTagName("string");
                        for (int j = 0; j < items.getLength(); j++) {
                            set.add(items.item(j).getTextContent());
                        }
                        mMap.put(key, set);
                        break;
                    default:
                        break;
                }
            }
            Log.d(LOG_TAG, "Read " + mMap.size() + " values from " + mFile);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Cannot read " + mFile, ex);
        }
    }
}
