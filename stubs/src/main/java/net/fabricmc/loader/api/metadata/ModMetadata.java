// Stand-in for Fabric Loader's ModMetadata: mod id and version.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public class ModMetadata {
    private final String id;
    private final Version version;

    public ModMetadata(String id, Version version) {
        this.id = id;
        this.version = version;
    }

    public Version getVersion() {
        return version;
    }
}
