/* Stand-in for the Flutter engine (not served by any registry here): only the members this app calls. */
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

/** Holds the view factories by view type; Dart's side asks it to create a view of a type. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
