// Stand-in for the Fabric SDK (io.fabric): the base type of the kits passed to Fabric.with (no registry serves it).
package io.fabric.sdk.android;

public abstract class Kit {
}
