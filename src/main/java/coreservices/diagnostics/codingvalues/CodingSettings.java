package coreservices.diagnostics.codingvalues;

import coreservices.diagnostics.datasets.DatasetDiagnostics;

/**
 * One coding value and where it is persisted: the shared preferences file and the key name.
 */
public class CodingSettings {
    private final String mPersistentFile;
    private final DatasetDiagnostics.MethodType mType;
    private final String mName;
    private final Object mValue;

    public CodingSettings(String persistentFile, DatasetDiagnostics.MethodType type, String name, Object value) {
        mPersistentFile = persistentFile;
        mType = type;
        mName = name;
        mValue = value;
    }

    public String getPersistentFile() {
        return mPersistentFile;
    }

    public DatasetDiagnostics.MethodType getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public Object getValue() {
        return mValue;
    }
}
