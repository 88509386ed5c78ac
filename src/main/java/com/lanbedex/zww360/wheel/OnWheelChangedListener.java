/*
 * Callback that receives the wheel along with its previous and new current item indexes.
 */
package com.lanbedex.zww360.wheel;

public interface OnWheelChangedListener {

    /**
     * @param newValue 新的当前条目下标
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
