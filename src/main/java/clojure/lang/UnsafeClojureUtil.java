/*
 * Lets an existing sorted map's tree be searched under another comparator without rebuilding it,
 * through a read-only PersistentTreeMap subclass whose seqFrom starts at the first of several
 * entries that compare equal.
 */
package clojure.lang;

import java.util.Comparator;

public class UnsafeClojureUtil {
	
	// Read-only tree map view that keeps every entry matching a key when seeking.
	public static class PersistentTreeMapMultiMap extends PersistentTreeMap {
		
		public PersistentTreeMapMultiMap(IPersistentMap _meta, Comparator c,
				Node tree, int _count) {
			super(_meta, c, tree, _count);
		}
				
		public ISeq seqFrom(Object key, boolean ascending){
			if(_count > 0)
			{
				ISeq stack = null;
				Node t = tree;
				while(t != null)
					{
					// The walk does not stop when c is 0: an equal node is pushed and the walk
					// keeps going toward smaller keys (larger when descending). So with keys 10,
					// 11, 12 and 20 and a comparator on tens, seeking 15 ascending starts the seq
					// at 10.
					int c = doCompare(key, t.key);
					if(ascending)
						{
						if(c <= 0)
							{
							stack = RT.cons(t, stack);
							t = t.left();
							}
						else
							t = t.right();
						}
					else
						{
						if(c >= 0)
							{
							stack = RT.cons(t, stack);
							t = t.right();
							}
						else
							t = t.left();
						}
					}
				if(stack != null)
					return new Seq(stack, ascending);
				}
			return null;
			}
		
		public PersistentTreeMap assocEx(Object key, Object val) {
			throw new UnsupportedOperationException();
		}
		
		public PersistentTreeMap assoc(Object key, Object val) {
			throw new UnsupportedOperationException();
		}

		public PersistentTreeMap without(Object key) {
			throw new UnsupportedOperationException();
		}
		
	}
	
	// Reuses the existing tree with another comparator, without re-sorting it.
	public static PersistentTreeMap changeComparator(PersistentTreeMap x, Comparator c){
		// The same comparator object means no wrapping is needed.
		if(x.comparator() == c)
			return x;
		else
			return new PersistentTreeMapMultiMap(x._meta, c, x.tree, x._count);
	}
	
	
	private static boolean loaded = false;
	
	public static void forceLoad(){
		if(!loaded){
			RT.var("clojure.core", "require");
			loaded = true;
		}
	}

}
