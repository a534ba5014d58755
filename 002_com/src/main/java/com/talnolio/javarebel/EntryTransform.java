/*
 * Maps a weak map entry to the element an iterator should yield.
 */
package com.talnolio.javarebel;

import java.util.Map;

interface EntryTransform<R, K, V>
{
	R transform(Map.Entry<K, V> wEntry);
}
