// Stand-in for the platform's mitetec.os.IBinder: the handle under which an interface is registered and looked up.
package mitetec.os;

public interface IBinder {

    IInterface queryInterface(String descriptor);

    String getInterfaceDescriptor();
}
