// Stand-in for com.azul.System of the Azul JVM: tryCheckpointRestore() asks for a CRaC checkpoint, which
// this JVM does not offer, so it returns at once.
package com.azul;

public final class System {

    private System() {
    }

    public static void tryCheckpointRestore() {
    }
}
