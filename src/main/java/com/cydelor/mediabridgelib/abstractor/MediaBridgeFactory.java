package com.cydelor.mediabridgelib.abstractor;

import com.cydelor.mediabridgelib.detect.ITracker;

/** Holds the face-tracking engine's factory, created once from the class registered by initDetect. */
public class MediaBridgeFactory {
    private static IBridgeFactory factory;

    /**
     * Creates the factory unless one of that class is already held. The tracker class names what
     * the factory hands out; the factory itself gets it (its constructor may be private).
     */
    public static synchronized void initDetect(Class<? extends IBridgeFactory> factoryClass, Class<?> trackerClass) {
        // A factory of the same class is kept, and a different class replaces the one held.
        if (factory != null && factory.getClass() == factoryClass) {
            return;
        }
        try {
            // A no-argument constructor is required, and any reflection failure becomes
            // IllegalStateException.
            factory = factoryClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + factoryClass.getName(), e);
        }
    }

    public static synchronized ITracker getTrackerInstance() {
        // Throws NullPointerException if initDetect has not run yet.
        return factory.getTrackerInstance();
    }
}
