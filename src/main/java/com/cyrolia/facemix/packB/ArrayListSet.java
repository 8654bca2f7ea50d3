/*
 * Implements a Set on an ArrayList that keeps insertion order. Duplicates are rejected by an
 * equals-based linear contains check, so each add costs O(n).
 */
package com.cyrolia.facemix.packB;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ArrayListSet<E> extends AbstractSet<E>
{	
	private ArrayList<E> items;
	public ArrayListSet() {
		this(3);
	}	
	public ArrayListSet(int initialCapacity) {
		items = new ArrayList<E>(initialCapacity);
	}
	/**
	 * Duplicates in the source collection are dropped, keeping the first occurrence.
	 */
	public ArrayListSet(Collection<? extends E> a) {
		items = new ArrayList<E>(a.size());
		for(E c : a)
		{
			if(!items.contains(c))
			{
				items.add(c);	
			}
		}		
	}
	@Override
	public boolean add(E o) {
		if(items.contains(o)) return false; // not modified because duplicate
		return items.add(o);
	}
	@Override
	public Iterator<E> iterator() {
		return items.iterator();
	}
	@Override
	public int size() {
		return items.size();
	}
}
