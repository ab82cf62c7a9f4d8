/*
 * Keeps a multiset of non-null elements in a MutableEntryMap, where all elements that match the
 * same map entry share that entry's value. That value changes shape as elements are added: first
 * the single element itself, then a fixed-size array of SMALL_ITEM_THRESHOLD slots, then a HashMap
 * whose keys are the elements. The size field counts elements, not entries, and each add and
 * remove path keeps it up to date. Iteration walks the map's values and picks a SingleKeyIterator
 * for each value's shape. Removal through those iterators calls back into removeViaIterator, so
 * the entry key and the size stay consistent.
 */
package com.melnodor.sb.collections;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangeMultiSetDecorator extends AbstractCollection implements RangeMultiSet
{
	private static final Logger _LOGGER = LoggerFactory.getLogger(RangeMultiSetDecorator.class);
	
	/**
	 * Placeholder value stored against each element in the HashMap form; removeThis asserts that
	 * this object is what comes back when an element is removed.
	 */
	private static final Object PRESENT = new Object();
	/**
	 * Read once when the class loads; addImpl asserts it is above 1 because a new array is created
	 * already holding two elements.
	 */
	private static final int SMALL_ITEM_THRESHOLD = CompilerProperties.getInstance().APPGEN.TABLE_SMALL_ITEM_THRESHOLD;

	/**
	 * Each value is one of three shapes: the single DataClassBase element itself, an Object[]
	 * packed from index 0 with nulls only after the last element, or a HashMap from elements to
	 * PRESENT.
	 */
	protected MutableEntryMap         map;
	/**
	 * Total number of stored elements across all entries, so it can exceed map.size().
	 */
	private int size;
	
	public RangeMultiSetDecorator(MutableEntryMap map)
	{
		this.map = map;
		size = 0;
	}
	
	@Override
    public int size()
	{
		return size;
	}

	@Override
    public Iterator<?> iterator()
	{
        return makeIterator(map.values().iterator());
    }

	protected Iterator<?> makeIterator(Iterator<Object> baseIterator)
	{
        return new MultiKeyIterator(baseIterator);
    }

	@Override
    public boolean add(Object o)
	{
		// Only a true result means a new element was stored, so adding a duplicate leaves the
		// count unchanged.
		boolean res = addImpl(o);
		if (res)
			size++;
		return res;
	}

	/**
	 * Stores newValue in the entry it matches and reports whether it was absent. With a threshold
	 * of 4: adding a stores it directly; adding b, which matches a's entry, gives [a,b,null,null];
	 * c and d fill the array; a fifth distinct element moves all five into a HashMap.
	 */
	private boolean addImpl(Object newValue)
	{
		assert null != newValue : this;
		Object old = map.get(newValue);
		if (null == old)
		{
			map.put(newValue, newValue);
			return true;
		}
		else if(old instanceof DataClassBase && old.equals(newValue))
		{
			return false;
		}
		else if (old instanceof DataClassBase)
		{
			assert SMALL_ITEM_THRESHOLD > 1 : SMALL_ITEM_THRESHOLD;
			Object[] values = new Object[SMALL_ITEM_THRESHOLD];
			values[0] = old;
			values[1] = newValue;
			map.put(old, values); //Key set did not change.
			return true;
		}
		else if (old instanceof Object[])
		{
			Object[] values = (Object[])old;
			assert values.length >= SMALL_ITEM_THRESHOLD : values.length;
			// Because the array is packed, the first null slot is where the new value goes, and an
			// equal element before it means a duplicate.
			for(int i=0; i< SMALL_ITEM_THRESHOLD; ++i)
			{
				final Object v = values[i];
				if (null == v)
				{
					values[i] = newValue;
					return true;
				}
				else if (v.equals(newValue))
					return false;
			}
			//go with a map.
			Map<Object,Object> valueMap = new HashMap<Object, Object>(2*SMALL_ITEM_THRESHOLD);
			// Reached only when every slot is full and none equals newValue, so the map gets all
			// SMALL_ITEM_THRESHOLD elements plus the new one.
			for(int i=0; i< SMALL_ITEM_THRESHOLD; ++i)
				valueMap.put(values[i], PRESENT);
			valueMap.put(newValue, PRESENT);
			map.put(newValue, valueMap);
			return true;
		}
		else
		{
			Map<Object,Object> valueMap = (Map<Object,Object>)old;
			// put returns null only when the element was not already a key, which is exactly when
			// the count should grow.
			return (valueMap.put(newValue, PRESENT)==null) ? true : false;
		}
		
	}

	@Override
    public void clear()
	{
		map.clear();
		size = 0;
	}

	@Override
    public boolean contains(Object o)
	{
		// Tests for an entry matching o, not for an element equal to o stored inside it.
		return map.containsKey(o);
	}

	@Override
    public boolean remove(Object o)
	{
		assert null != o : this;
		// Drops the whole entry, so every element that shares o's entry goes, and size falls by
		// however many elements it held.
		Object old = map.remove(o);
		if(null == old)
		{
			return false;
		}
		else if (old instanceof DataClassBase)
		{
			--size;
		}
		else if (old instanceof Object[])
		{
			Object[] oldValues = (Object[]) old;
			// Counting stops at the first null, since the array is packed from the front.
			for(int i=0; i< SMALL_ITEM_THRESHOLD; ++i)
			{
				if(oldValues[i]!=null)
					--size;
				else
					break;
			}
		}
		else
		{
			size -= ((HashMap)old).size();
		}
		return true;
	}

	/**
	 * Removes only the one element equal to o, unlike remove. An empty map, or an o with no
	 * matching entry, is logged at debug level and ignored.
	 */
	@Override
    public void removeThis(final Object o)
	{
		assert null != o : this;
		if (map.isEmpty())
		{
			_LOGGER.debug("FIX THIS - QRT: collection empty removing {} - SB-44782", o);
			return;
		}
		assert !map.isEmpty() : Msg.format("Removing {0,number,#########} from empty index {1}", o.hashCode(), this);
		MutableEntryMap.Entry e = map.getEntry(o);
		if (null == e)
		{
			_LOGGER.debug("FIX THIS - QRT: object not found in collection removing {} - SB-44782", o);
			return;
		}
		assert null != e : Msg.format("No object found matching {0} in {1}", o, this);
		Object old = e.getValue();
		// Afterwards the entry is either dropped or rekeyed to an element still stored in it.
		// Arrays and maps never shrink back to a smaller shape.
		Object replacementKey;
		if (old instanceof DataClassBase)
		{
			replacementKey = null;
			assert old.equals(o) : Msg.format("Object being removed {0} does not match found value {1} in {2}", o , old, this);
		}
		else if (old instanceof Object[])
		{
			Object[] oldValues = (Object[]) old;
			int i;
			// Stops at the element equal to o, or at the first null or the end if o is absent.
			for(i=0; i< SMALL_ITEM_THRESHOLD && oldValues[i]!=null && !o.equals(oldValues[i]); ++i);
			assert i < SMALL_ITEM_THRESHOLD && oldValues[i].equals(o) : Msg.format("Object being removed {0} is not in array {1} in {2}", o, old, this);
			removeElementAndCompactArray(i, oldValues);
			// After compaction, slot 0 holds a remaining element, or null if o was the last one,
			// in which case the whole entry is removed below.
			replacementKey = oldValues[0];
		}
		else
		{
			Map<?,?> oldMap = (HashMap)old;
			Object found = oldMap.remove(o);
			assert found == PRESENT: Msg.format("Object being removed {0} is not in map {1} in {2}", o, old, this);
			replacementKey = oldMap.isEmpty() ? null : oldMap.keySet().iterator().next();
		}
		--size;
		if(null != replacementKey)
			e.setKey(replacementKey);
		else
			map.remove(o);
	}
	
	/**
	 * inner.removeInner runs first, so the value already lacks o when the replacement key is read;
	 * that is why the array case can take slot 0 without compacting again. When an outer iterator
	 * is given, an emptied entry is dropped through outerIter.remove, so the walk over
	 * map.values() can go on; otherwise it is removed from the map by key.
	 */
	private void removeViaIterator(final Object o, final MultiKeyIterator outer, final RangeMultiSetDecorator.SingleKeyIterator inner)
	{
		assert null != inner : this;
		MutableEntryMap.Entry e = map.getEntry(o);
		assert null != e : Msg.format("No object found matching {0} in {1}", o, this);
		Object old = e.getValue();
		inner.removeInner(); //remove the object in the underlying data structure, then update any references when we are done.
		Object replacementKey;
		if (old instanceof DataClassBase)
		{
			assert old.equals(o) : Msg.format("No object found matching {0} in {1}", o, this);
			replacementKey = null;
		}
		else if (old instanceof Object[])
		{
			Object[] oldValues = (Object[]) old;
			replacementKey = oldValues[0];
		}
		else
		{
			Map<?,?> oldMap = (HashMap)old;
			if(oldMap.isEmpty())
				replacementKey = null;
			else
				replacementKey = oldMap.keySet().iterator().next();
		}
		--size;
		if(null != replacementKey)
			e.setKey(replacementKey);
		else if (null != outer)
			outer.removeOuter();
		else
			map.remove(o);
	}
	
	/**
	 * current holds the last element returned and is cleared by remove, so calling remove twice
	 * without a next in between throws.
	 */
	private static abstract class SingleKeyIterator implements Iterator<Object>
	{
		private Object current;
		private final RangeMultiSetDecorator parent;
		public SingleKeyIterator(final RangeMultiSetDecorator parent)
		{
			this.parent = parent;
		}
		@Override
		public final Object next()
		{
			current = nextImpl();
			return current;
		}
		public abstract void removeInner();
		@Override
		public final void remove()
		{
			if(current == null)
				throw new IllegalStateException("No element to remove");
			parent.removeViaIterator(current, null, this);
			current = null;
		}
		protected abstract Object nextImpl();
	}
	
	/**
	 * Shared iterator for a missing entry. Its null parent is never used, because current stays
	 * null and remove throws first.
	 */
	private static final EmptyIterator EMPTY_ITERATOR = new EmptyIterator();
	private static class EmptyIterator extends SingleKeyIterator
	{
		public EmptyIterator()
		{
			super(null);
		}
        @Override public boolean hasNext() { return false; }
		@Override
        public Object nextImpl()
		{
			throw new NoSuchElementException("No more elements");
		}
		@Override
        public void removeInner()
		{
			throw new IllegalStateException("No element to remove");
		}
	};
	private static class DirectIterator extends SingleKeyIterator
	{
		private DataClassBase value;
		
		public DirectIterator(RangeMultiSetDecorator parent, final DataClassBase value)
		{
			super(parent);
			this.value = value;
		}
		
		@Override public boolean hasNext() { return value != null; }
		@Override
        public Object nextImpl()
		{
			if(value == null)
				throw new NoSuchElementException("No more elements");
			Object tmp = value;
			value = null;
			return tmp;
		}
		@Override
        public void removeInner()
		{
			//Nothing to do here; the single value goes away with its map entry.
		}
		
	}
	private static class ArrayIterator extends SingleKeyIterator
	{
		private final Object[] values;
		private int index;
		
		public ArrayIterator(RangeMultiSetDecorator parent, final Object[] values)
		{
			super(parent);
			this.values = values;
			index = 0;
		}
		@Override
        public boolean hasNext()
		{
			return index < SMALL_ITEM_THRESHOLD && values[index] != null;
		}
		@Override
        public Object nextImpl()
		{
			if(!hasNext())
				throw new NoSuchElementException("No more elements");
			return values[index++];
		}
		@Override
        public void removeInner()
		{
			// Steps back to the slot just returned and compacts, so the following element moves
			// into that slot and is returned next. For [a,b,c,null], after next returned b the
			// index goes from 2 to 1, the array becomes [a,c,null,null], and the following next
			// gives c.
			RangeMultiSetDecorator.removeElementAndCompactArray(--index, values);
		}
		
	}
	private class HashMapIterator extends SingleKeyIterator
	{
		private final Iterator<Object> innerIterator;

        public HashMapIterator(RangeMultiSetDecorator parent, final Map<Object,?> values)
		{
			super(parent);
			this.innerIterator = values.keySet().iterator();
		}
		@Override
        public boolean hasNext()
		{
			return innerIterator.hasNext();
		}
		@Override
        public Object nextImpl()
		{
			return innerIterator.next();
		}
		@Override
        public void removeInner()
		{
			// Removing through the key-set iterator keeps that iterator valid for the rest of the
			// walk.
			innerIterator.remove();
		}
	}
	
	private class MultiKeyIterator implements Iterator<Object>
	{
		private final Iterator<Object> outerIter;
		private SingleKeyIterator innerIter;
		/**
		 * True when innerIter is known to have a next element, so repeated hasNext calls do not
		 * move the outer iterator.
		 */
		private boolean advanced;
		
		public MultiKeyIterator(Iterator<Object> outerIter)
		{
			this.outerIter = outerIter;
			advanced = false;
		}
		
		private void removeOuter()
		{
			outerIter.remove();
		}
		
		@Override
        public boolean hasNext()
		{
			maybeAdvance();
			return this.innerIter != null;
		}
		
		@Override
        public void remove()
		{
			if(this.innerIter == null || this.innerIter.current == null)
				throw new IllegalStateException("No element to remove");
			removeViaIterator(this.innerIter.current, this, this.innerIter);
		}

		@Override
        public Object next()
		{
			maybeAdvance();
			if (null == innerIter)
				throw new NoSuchElementException("No more elements");
			Object o = innerIter.next();
			advanced = false;
			return o;
		}
		
		private void maybeAdvance()
		{
			if(advanced)
				return;
			// Skips values whose iterators yield nothing; at the end innerIter is left null, which
			// hasNext reports as false.
			while(innerIter == null || !innerIter.hasNext())
			{
				if(outerIter.hasNext())
				{
					innerIter = getValueIter(outerIter.next());
				}
				else
				{
					innerIter = null;
					return;
				}
			}
			advanced = true;
		}
	}
	
	@Override
    public Iterator<?> getRange(Object key)
	{
		// A missing entry gives the shared empty iterator. Removing through the returned iterator
		// passes no outer iterator, so an emptied entry is removed from the map by key.
		return getValueIter(map.get(key));
    }
	
	private SingleKeyIterator getValueIter(final Object o)
	{
		if(null == o)
			return EMPTY_ITERATOR;
		if (o instanceof DataClassBase)
			return new DirectIterator(this, (DataClassBase)o);
		else if (o instanceof Object[])
			return new ArrayIterator(this, (Object[])o);
		return new HashMapIterator(this, (HashMap)o);
	}

	
	@Override
    public String toString()
	{
		// super.toString iterates and prints every element, so the output grows with size.
		return "RangeMultiSetDecorator [size=" + size + ", map=" + map + "] -> " + super.toString();
    }

	/**
	 * Keeps the array packed from index 0 after one element goes; for i=1 and [a,b,c,null], the
	 * result is [a,c,null,null].
	 */
	private static void removeElementAndCompactArray(int i, final Object[] array)
    {
	    assert i < SMALL_ITEM_THRESHOLD;
		//Clear the slot, then shift any following elements down by one.
		array[i++] = null;
		for(; i < SMALL_ITEM_THRESHOLD && array[i] != null; ++i)
		{
			array[i-1] = array[i];
			array[i] = null;
		}
    }
}
