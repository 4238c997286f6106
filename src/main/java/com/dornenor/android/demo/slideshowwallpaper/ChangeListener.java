/*
 * Declares a single callback, notifyChanged, with no arguments and no result.
 */
package com.dornenor.android.demo.slideshowwallpaper;

public interface ChangeListener {

    public abstract void notifyChanged(); 
}
