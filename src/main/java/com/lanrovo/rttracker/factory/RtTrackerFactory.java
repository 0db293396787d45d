/*
 * Supplies the bridge layer's detector and tracker by returning
 * RtTrackerDetectHelper.getInstance() and RtTrackerHelper.getInstance(). The factory keeps no
 * state, so any sharing of instances depends on those helpers.
 */
package com.lanrovo.rttracker.factory;

import com.lanrovo.rttracker.detect.RtTrackerDetectHelper;
import com.lanrovo.rttracker.detect.RtTrackerHelper;
import com.cydelor.mediabridgelib.abstractor.IBridgeFactory;
import com.cydelor.mediabridgelib.detect.IDetectInterface;
import com.cydelor.mediabridgelib.detect.ITracker;

public class RtTrackerFactory implements IBridgeFactory {

    @Override
    public IDetectInterface getDetectInstance() {
        return RtTrackerDetectHelper.getInstance();
    }

    @Override
    public ITracker getTrackerInstance() {
        return RtTrackerHelper.getInstance();
    }

}
