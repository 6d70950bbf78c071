package com.example.coppergolemsmartsorter;

import java.util.Map;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.MapMaker;

/**
 * A map whose keys are held weakly and compared by identity, so an entry goes once its key (a
 * golem, a level or a container) is no longer referenced elsewhere.
 */
public final class WeakIdentityMap<K, V> extends ForwardingMap<K, V> {
    /**
     * weakKeys makes the map compare keys with ==, so two equal but distinct objects get separate
     * entries.
     */
    private final Map<K, V> delegate = new MapMaker().weakKeys().makeMap();

    @Override
    protected Map<K, V> delegate() {
        return delegate;
    }
}
