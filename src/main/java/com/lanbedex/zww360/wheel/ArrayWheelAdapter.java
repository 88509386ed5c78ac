/*
 * Wheel adapter over a fixed array; each item's text is String.valueOf of the element, so a null
 * element shows as "null".
 */
package com.lanbedex.zww360.wheel;

import android.content.Context;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        // index must be between 0 and length - 1; anything else throws
        // ArrayIndexOutOfBoundsException.
        return String.valueOf(items[index]);
    }
}
