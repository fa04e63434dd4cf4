/*
 * Stand-in for Realm's RealmObject (io.realm). Realm needs a native library and a bytecode
 * transformer that cannot run here; this base class only knows whether a Realm stand-in holds it.
 */
package io.realm;

public abstract class RealmObject {
    transient boolean managed;

    public boolean isManaged() {
        return managed;
    }
}
