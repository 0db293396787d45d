/*
 * Event that carries only whether a data list was empty when the event was created.
 */
package com.melnetor.gallery.messageevent;

public class EnsureDataValidEvent {
    public boolean mIsDataListEmpty = false;

    public EnsureDataValidEvent(boolean isDataListEmpty){
        mIsDataListEmpty = isDataListEmpty;
    }
}
