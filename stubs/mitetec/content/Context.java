// Stand-in for the platform's mitetec.content.Context: what a service offers to the classes it creates.
package mitetec.content;

public abstract class Context {

    public static final int MODE_PRIVATE = 0;

    public abstract SharedPreferences getSharedPreferences(String name, int mode);
}
