/*
 * Integer-keyed sparse array whose append is ignored while locked is true; other mutators are not
 * overridden.
 */
package com.valmelia.mip.message;

import android.util.SparseArray;

public final class LockableSparseArray<E> extends SparseArray<E>
{
	public boolean locked = false;
	
	@Override
	public final void append(int key, E value)
	{
		if (locked)
			return;
		
		super.append(key, value);
	}
}
