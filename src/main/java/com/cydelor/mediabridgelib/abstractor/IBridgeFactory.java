package com.cydelor.mediabridgelib.abstractor;

import com.cydelor.mediabridgelib.detect.IDetectInterface;
import com.cydelor.mediabridgelib.detect.ITracker;

/** Hands out the detector and the tracker of one face-tracking engine. */
public interface IBridgeFactory {
    /**
     * MediaBridgeFactory builds implementations through a no-argument constructor.
     */
    IDetectInterface getDetectInstance();

    ITracker getTrackerInstance();
}
