// Stand-in for Fabric Loader's ClientModInitializer (net.fabricmc.api), written from the mod's callers.
package net.fabricmc.api;

/** A mod's client entrypoint, called by the launcher after every main entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
