package com.garbero.android.util;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class Common {

	private Common() { }

	/**
	 * @return the current time in milliseconds since the epoch
	 */
	public static double getCurrentTimestamp() {
		return java.lang.System.currentTimeMillis();
	}

	/**
	 * Waits until the latch reaches zero; interrupts do not end the wait.
	 */
	public static void waitOnLatch(CountDownLatch latch) {
		while (true) {
			try {
				latch.await();
				return;
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Removes the references to item, and cleared references with them.
	 *
	 * @return true if a reference to item was removed
	 */
	public static <T> boolean removeFromReferencesList(List<WeakReference<T>> list, T item) {
		boolean removed = false;
		for (Iterator<WeakReference<T>> it = list.iterator(); it.hasNext();) {
			T t = it.next().get();
			if (t == null || t == item) {
				removed |= t == item;
				it.remove();
			}
		}
		return removed;
	}
}
