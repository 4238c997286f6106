/*
 * Plain holder of an index, a count, a name and integer flags that default to 0.
 */
package com.dornenor.android.demo.slideshowwallpaper;

public final class SlideshowSettings
  
{
	int index;
	int count;
	String name;
	Integer flags = 0;
}
