// Stands in for the MEHA SDK (not in the tree): told how a send to a MEHA app ended.
package meha.bridge.client;

public interface MehaCallback {
    void onResult(MehaResult result);
}
