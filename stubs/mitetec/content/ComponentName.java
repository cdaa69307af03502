// Stand-in for the platform's mitetec.content.ComponentName: names a service class (package, class) and
// the instance name that tells several instances of one class apart.
package mitetec.content;

public final class ComponentName {

    private final String mPackageName;
    private final String mClassName;
    private final String mServiceName;
    private final String mServiceVersion;

    public ComponentName(String packageName, String className, String serviceName) {
        this(packageName, className, serviceName, "");
    }

    public ComponentName(String packageName, String className, String serviceName, String serviceVersion) {
        mPackageName = packageName;
        mClassName = className;
        mServiceName = serviceName;
        mServiceVersion = serviceVersion;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getServiceVersion() {
        return mServiceVersion;
    }

    @Override
    public String toString() {
        return mPackageName + "." + mClassName + (mServiceName.isEmpty() ? "" : ":" + mServiceName);
    }
}
