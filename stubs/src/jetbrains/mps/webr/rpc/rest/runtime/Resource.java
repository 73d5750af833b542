// Stand-in for the older REST layer's resource marker (jetbrains.mps.webr.rpc.rest.runtime).
package jetbrains.mps.webr.rpc.rest.runtime;

public interface Resource {
}
