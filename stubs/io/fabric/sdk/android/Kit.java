/*
 * Stand-in for the Fabric SDK's kit type (a crash-report service that is not served here).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
