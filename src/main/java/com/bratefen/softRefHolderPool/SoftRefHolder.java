/*
 * Lets a pooled object give allocators the soft reference to store and the size that picks its bin
 * on release.
 */
package com.bratefen.softRefHolderPool;

import java.lang.ref.SoftReference;

public interface SoftRefHolder<T> {
	
	SoftReference<T> getSoftRef();
	int getMaxLength();

}
