// Stand-in for the platform's mitetec.os.Environment: the root, config and data folders of the unit.
// They are set by the system properties mos.rootDir (default "."), mos.configDir (default <root>/config)
// and mos.dataDir (default <root>/data); the data folder is created when missing.
package mitetec.os;

import java.io.File;

public final class Environment {

    private Environment() {
    }

    public static File getRootDirectory() {
        return new File(System.getProperty("mos.rootDir", "."));
    }

    public static File getConfigDirectory() {
        String dir = System.getProperty("mos.configDir");
        return (dir != null) ? new File(dir) : new File(getRootDirectory(), "config");
    }

    public static File getDataDirectory() {
        String dir = System.getProperty("mos.dataDir");
        File data = (dir != null) ? new File(dir) : new File(getRootDirectory(), "data");
        if (!data.isDirectory()) {
            data.mkdirs();
        }
        return data;
    }
}
