package com.jalvetec.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A sorted list implementation using an array list under the hood.
 * Unlike a plain java <code>ArrayList</code> or a <code>LinkedList</code> one, this implementation
 * will allow you to add objects in any order, insert it at the correct location to keep the list in a sorted manner.
 * A comparator is required to be passed upon construction.
 * 
 */
public class WsSortedList<T> implements List<T>{
	private List<T> impl_ = null;
	private Comparator<T> comparator_ = null;
	
	/**
	 * Will create a default <code>ArrayList</code> implementation.
	 * @param comparator
	 * @see ArrayList
	 */
	public WsSortedList(Comparator<T> comparator){
		this(new ArrayList<T>(), comparator);
	}
	
	/**
	 * Will create the underlying structure according to the list passed to the constructor.
	 * @param list
	 * @param comparator
	 * @see ArrayList
	 */
	public WsSortedList(List<T> list, Comparator<T> comparator){
		// The given list is kept, not copied, and sorted in place. Later changes made through
		// another reference to it can break the order.
		impl_ = list;
		comparator_ = comparator;
		
		// make sure its sorted in the first place
		Collections.sort(impl_, comparator_);
	}

	/**
	 * Will insert the given object at the correct location in the list.
	 */
	@Override
	public boolean add(T e){
		// binarySearch needs impl_ sorted by comparator_. On a miss it returns -(insertion point)
		// - 1, so -3 means insert at index 2.
		int index = Collections.binarySearch(impl_, e, comparator_);
		
		if (index < 0){
			// no such object
			index = -index - 1; // get the insertion point
			impl_.add(index, e);
		} else {
			// object exists
			impl_.add(index, e);
		}
		
		// Always true, since every element is accepted, duplicates included.
		return true;
	}

	/**
	 * @see java.util.List#add(int, Object)
	 */
	@Override
	public void add(int index, T element)
		{ throw new IllegalAccessError(); }

	/**
	 * @see java.util.List#addAll(Collection)
	 */
	@Override
	public boolean addAll(Collection<? extends T> c) {
		// Each element goes through add, so the list stays sorted. Each one costs a search plus a
		// shift.
		Iterator<? extends T> iter = c.iterator();
		
		while (iter.hasNext()){
			add(iter.next());
		}
		
		// True even for an empty collection.
		return true;
	}

	/**
	 * @see java.util.List#addAll(int, Collection)
	 */
	@Override
	public boolean addAll(int index, Collection<? extends T> c)
		{ throw new IllegalAccessError(); }

	/**
	 * 
	 * @see java.util.List#clear()
	 */
	@Override
	public void clear(){
		impl_.clear();
	}

	/**
	 * 
	 * @see java.util.List#contains(Object)
	 */
	@Override
	public boolean contains(Object o){
		// A linear search by equals, not by the comparator.
		return impl_.contains(o);
	}

	/**
	 * 
	 * @see java.util.List#containsAll(java.util.Collection)
	 */
	@Override
	public boolean containsAll(Collection<?> c){
		return impl_.containsAll(c);
	}

	/**
	 * 
	 * @see java.util.List#get(int)
	 */
	@Override
	public T get(int index){
		return impl_.get(index);
	}

	/**
	 * 
	 * @see java.util.List#indexOf(Object)
	 */
	@Override
	public int indexOf(Object o){
		return impl_.indexOf(o);
	}

	/**
	 * 
	 * @see java.util.List#isEmpty()
	 */
	@Override
	public boolean isEmpty(){
		return impl_.isEmpty();
	}

	/**
	 * 
	 * @see java.util.List#iterator()
	 */
	@Override
	public Iterator<T> iterator(){
		// Removal through this iterator keeps the order. Nothing here re-sorts.
		return impl_.iterator();
	}

	/**
	 * 
	 * @see java.util.List#lastIndexOf(Object)
	 */
	@Override
	public int lastIndexOf(Object o){
		return impl_.lastIndexOf(o);
	}

	/**
	 * 
	 * @see java.util.List#listIterator()
	 */
	@Override
	public ListIterator<T> listIterator(){
		// set and add on this iterator write straight to impl_ without re-sorting.
		return impl_.listIterator();
	}

	/**
	 * 
	 * @see java.util.List#listIterator(int)
	 */
	@Override
	public ListIterator<T> listIterator(int index){
		return impl_.listIterator(index);
	}

	/**
	 * 
	 * @see java.util.List#remove(Object)
	 */
	@Override
	public boolean remove(Object o){
		return impl_.remove(o);
	}

	/**
	 * 
	 * @see java.util.List#remove(int)
	 */
	@Override
	public T remove(int index){
		return impl_.remove(index);
	}

	/**
	 * 
	 * @see java.util.List#removeAll(java.util.Collection)
	 */
	@Override
	public boolean removeAll(Collection<?> c){
		return impl_.removeAll(c);
	}

	/**
	 * 
	 * @see java.util.List#retainAll(java.util.Collection)
	 */
	@Override
	public boolean retainAll(Collection<?> c){
		return impl_.retainAll(c);
	}

	/**
	 * @see java.util.List#set(int, Object)
	 */
	@Override
	public T set(int index, T element){
		// the element replaces the one at index, and goes where it sorts
		T old = impl_.remove(index);
		// The element may end up at another index, so get(index) need not return it afterwards.
		// The returned value is the one that was at index.
		add(element);
		return old;
	}

	/**
	 * @see java.util.List#size()
	 */
	@Override
	public int size(){
		return impl_.size();
	}

	/**
	 * @see java.util.List#subList(int, int)
	 */
	@Override
	public List<T> subList(int fromIndex, int toIndex){
		// A view backed by impl_. Writes through it are not kept sorted.
		return impl_.subList(fromIndex, toIndex);
	}

	/**
	 * @see java.util.List#toArray()
	 */
	@Override
	public Object[] toArray(){
		return impl_.toArray();
	}

	/**
	 * @see java.util.List#toArray(Object[])
	 */
	@Override
	public <Z> Z[] toArray(Z[] a){
		return impl_.toArray(a);
	}
}
