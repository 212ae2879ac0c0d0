package com.project.mediacenter.contentprovider;

import java.lang.ref.SoftReference;
import java.util.HashMap;

// A cache whose values the garbage collector may take back when memory runs low.
public class SoftRefHashMap {

	private HashMap<String, SoftReference<Object>> mMap = new HashMap<String, SoftReference<Object>>();

	public Object get(String key)
	{
		SoftReference<Object> ref = mMap.get(key);
		if (ref == null) {
			return null;
		}
		Object value = ref.get();
		if (value == null) {
			mMap.remove(key);
		}
		return value;
	}

	public void put(String key, Object value)
	{
		mMap.put(key, new SoftReference<Object>(value));
	}

	public void clear()
	{
		mMap.clear();
	}
}
