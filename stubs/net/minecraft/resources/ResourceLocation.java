// Stand-in for Minecraft's ResourceLocation, written from this project's callers.
package net.minecraft.resources;

/** A namespaced id, written `namespace:path`. */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        // Only empty parts are rejected; Minecraft also rejects characters outside its allowed id
        // set, which this stub accepts.
        if (namespace.isEmpty() || path.isEmpty()) {
            throw new IllegalArgumentException("Bad id: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** Reads `ns:path`; an id without a colon is in the minecraft namespace. */
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        // An id that starts with a colon gets an empty namespace here and throws, while Minecraft
        // reads it as minecraft:path.
        return colon < 0 ? new ResourceLocation("minecraft", id)
                : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
