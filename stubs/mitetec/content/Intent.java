// Stand-in for the platform's mitetec.content.Intent: the component to start and its extras.
package mitetec.content;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitetec.os.Bundle;

public class Intent {

    private ComponentName mComponent;
    private final Map<String, Object> mExtras = new HashMap<>();

    public Intent() {
    }

    public Intent setComponent(ComponentName component) {
        mComponent = component;
        return this;
    }

    public ComponentName getComponent() {
        return mComponent;
    }

    public Intent putExtra(String name, String value) {
        mExtras.put(name, value);
        return this;
    }

    public Intent putExtra(String name, int value) {
        mExtras.put(name, value);
        return this;
    }

    public Intent putExtra(String name, boolean value) {
        mExtras.put(name, value);
        return this;
    }

    public Intent putExtra(String name, List<String> value) {
        mExtras.put(name, value);
        return this;
    }

    public Intent putExtra(String name, Bundle value) {
        mExtras.put(name, value);
        return this;
    }

    public String getStringExtra(String name) {
        return (String) mExtras.get(name);
    }

    public int getIntExtra(String name, int defaultValue) {
        Object value = mExtras.get(name);
        return (value != null) ? (Integer) value : defaultValue;
    }

    public boolean getBooleanExtra(String name, boolean defaultValue) {
        Object value = mExtras.get(name);
        return (value != null) ? (Boolean) value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public List<String> getStringListExtra(String name) {
        return (List<String>) mExtras.get(name);
    }

    public Bundle getBundle(String name) {
        return (Bundle) mExtras.get(name);
    }
}
