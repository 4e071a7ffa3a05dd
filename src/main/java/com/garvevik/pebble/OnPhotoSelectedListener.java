/*
 * Callback that receives the position of a selected photo.
 */
package com.garvevik.pebble;

public interface OnPhotoSelectedListener
{
    void onPhotoSelected(int position);
}
