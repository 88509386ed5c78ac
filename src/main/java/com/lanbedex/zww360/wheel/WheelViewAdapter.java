/*
 * Supplies WheelView with its item count and the text for each index.
 */
package com.lanbedex.zww360.wheel;

/**
 * WheelView 的数据源
 */
public interface WheelViewAdapter {

    int getItemsCount();

    CharSequence getItemText(int index);
}
