package com.melnodor.sb.runtime.filtersub;

import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.SerializableObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the predicate implementations used for filtered subscribe.
 */
public class FSPredicateManager
{
	private final RuntimeExpr.EvaluatorFactory _evaluatorFactory;
	/**
	 * Copy-on-write list. Readers take the current list without locking, and writers replace the
	 * whole list while holding _predicateListLock.
	 */
	private volatile List<FSPredicateImpl> _predicateList;
	private final SerializableObject _predicateListLock;
	/**
	 * Maps an expression to either its finished FSPredicateImpl or a Placeholder while one thread
	 * compiles it. All access synchronizes on this map, and its monitor is also used for wait and
	 * notifyAll.
	 */
	private final Map<String, Object> _implCache = new HashMap<String, Object>();
    private final ClassLoader _loader;
    private final RuntimeEnv _runtimeEnv;

	private class Placeholder implements Serializable
	{
		private final String _expression;
		Placeholder(String expression)
		{
			_expression = expression;
		}

		@Override
        public String toString()
		{
			return "Placeholder(" + _expression + ")";
		}
	}

	/**
	 * Uses the module's runtime env and class loader.
	 * @param evaluatorFactory
	 * @param module
	 */
	public FSPredicateManager(RuntimeExpr.EvaluatorFactory evaluatorFactory,
                              com.melnodor.sb.runtime.Module module)
	{
        this(evaluatorFactory, module.getEnv(),
             module.getClass().getClassLoader());
    }

    public FSPredicateManager(RuntimeExpr.EvaluatorFactory evaluatorFactory,
                              RuntimeEnv runtimeEnv,
                              ClassLoader loader)
    {
        _evaluatorFactory = evaluatorFactory;
		_predicateList = new ArrayList<FSPredicateImpl>(2);
		_predicateListLock = new SerializableObject();
        _runtimeEnv = runtimeEnv;
        _loader = loader;
	}

	/**
	 * This routine is used to get the list of references to the predicate
	 * implementations.  Users calling the routine should NOT modify the
	 * list in any way, nor keep the returned list object around on a more
	 * permanent basis.
	 * @return List of <code>FSPredicateImpl</code>s
	 */
	public List<FSPredicateImpl> getTempPredicateImplList()
	{
		// Returns the current snapshot. Later registrations replace the field and leave this list
		// object unchanged.
		return _predicateList;
	}

	/**
	 * Creates a <code>FSPredicate</code> for this expression, reusing a
	 * cached implementation when one exists.
	 * @param expression to generate predicate for
	 * @return the predicate
	 * @throws ExprException if the predicate can't be generated due to an
	 *          ExprException thrown in the compiler.  This exception will
	 *          have all of the details of the exception.
     * @throws CompilationException if the predicate can't be generated due to an
     *          exception thrown by the compiler.
	 */
	public FSPredicate create(String expression)
		throws ExprException, CompilationException
	{
		return new FSPredicate(this, createImpl(expression));
	}

	/**
	 * At most one thread compiles a given expression at a time. Other callers wait on _implCache
	 * and then reuse that result. If compilation fails, the placeholder is removed, so a waiting
	 * thread compiles again itself, and the exception reaches only the thread that compiled.
	 */
	protected FSPredicateImpl createImpl(String expression)
		throws ExprException, CompilationException
	{
		FSPredicateImpl impl = null;
		while (true) {
			synchronized (_implCache) {
				// An entry in _implCache is one of: FSPredicateImpl,
				// Placeholder, null
				Object t = _implCache.get(expression);
				if (t == null) {
					// If <code>expression</code> not in our cache, then 
					// put a Placeholder so other threads wait while this
					// one generates the implementation outside the sync block.
					final Placeholder ph = new Placeholder(expression);
					_implCache.put(expression, ph);
				} else if (t instanceof Placeholder) {
					try {
						// notifyAll wakes waiters for every expression, so the loop re-reads the
						// entry after each wakeup.
						_implCache.wait();
					}
					catch (InterruptedException ignore) {
						// check the cache again
					}
					continue;
				} else {
					impl = (FSPredicateImpl) t;
				}
			}
			// Compilation runs outside the lock so that lookups for other expressions are not
			// blocked meanwhile.
			if (impl == null) {
				boolean success = false;
				try {
					Msg.debug2("Generating FSPredicateImpl for {0}", expression);
					impl = createImplInternal(expression);
					success = true;
				} finally {
					if (success) {
						synchronized (_implCache) {
							// Put <code>impl</code> on _implCache
							_implCache.put(expression, impl);
							_implCache.notifyAll();
						}
					} else {
						synchronized (_implCache) {
							// If we generate an exception in 
							// <code>createImplInternal()</code>, then remove
							// the <code>Placeholder</code>.
							_implCache.remove(expression);
							_implCache.notifyAll();
						}
					}
				}
			}
			// The same impl is shared by every predicate created for this expression.
			return impl;
		}
	}

	protected FSPredicateImpl createImplInternal(String expression)
		throws ExprException, CompilationException
	{
		FSPredicateImpl impl = (FSPredicateImpl) 
			_evaluatorFactory.createEvaluator(getEnv(),
                                              expression,
                                              "filtered subscribe expression",
                                              _loader,
                                              new Object[] { this, expression });
		return impl;
	}

	void registerImpl(FSPredicateImpl impl)
	{
		Msg.debug2("Registering {0}", impl);
		synchronized (_predicateListLock)
		{
			// Copy on write so holders of the current list see a stable snapshot
			List<FSPredicateImpl> newList = new ArrayList<FSPredicateImpl>(_predicateList);
			newList.add(impl);
			_predicateList = newList;
		}
		Msg.debug2("Registered {0}", impl);
	}

	void unregisterImpl(FSPredicateImpl impl)
	{
		Msg.debug2("Unregistering {0}", impl);
		synchronized (_predicateListLock)
		{
			int index = _predicateList.indexOf(impl);
			if (index == -1)
			{
				// An unknown impl leaves both the list and the cache untouched.
				throw new IllegalArgumentException(Msg.format("Cannot delete {0}: not present in predicate list", impl));
			}
			else
			{
				List<FSPredicateImpl> newList = new ArrayList<FSPredicateImpl>(_predicateList);
				newList.remove(index);
				_predicateList = newList;
			}
		}
		// Removing the cache entry makes the next create() for this expression compile a new
		// implementation.
		synchronized (_implCache) {
			_implCache.remove(impl.getExpression());
			_implCache.notifyAll();
		}
		Msg.debug2("Unregistered {0}", impl);
	}

	/**
	 * Get the associated RuntimeEnv for this manager.
	 * @return the runtime env
	 */
	public RuntimeEnv getEnv()
	{
		return _runtimeEnv;
	}

}
