// Stand-in for the Fabric SDK kit base type (io.fabric.sdk.android.Kit): marks what can be
// passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
