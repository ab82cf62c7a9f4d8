/*
 * Lazily loads and caches one translation object per instance. The class is found beside the data
 * class: same package, named after TRANSLATION_UTILS and the class key, loaded with the data
 * class's class loader and built through its no-argument constructor. Any reflection failure
 * becomes a StreamBaseException.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.StreamBaseException;

import java.lang.reflect.InvocationTargetException;

public class UtilClasses {

	private IByteTupleTranslation m_byteTupleTranslation;

	IByteTupleTranslation getByteTupleTranslation(IDataClassBase dcb) throws StreamBaseException {
		// The first dcb passed decides which class is loaded; later calls return the cached object
		// whatever dcb they pass.
		if (m_byteTupleTranslation == null) {
			m_byteTupleTranslation = (IByteTupleTranslation) newUtilClass(dcb, IDataClassBase.TRANSLATION_UTILS);
		}
		return m_byteTupleTranslation;
	}

	private Object newUtilClass(IDataClassBase dcb, String baseName) throws StreamBaseException {
		try {
			Class<?> clazz = Class.forName(classNameFor(dcb, baseName), true, dcb.getClass().getClassLoader());
			return clazz.getDeclaredConstructor().newInstance();
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new StreamBaseException("unable to create new instance", e); 
		}
	}

	private String classNameFor(IDataClassBase dcb, String name) {
		// Example: com.x.Foo with key K resolves to com.x.Translation_K.
		int lastDot = dcb.getClass().getName().lastIndexOf('.');
		return dcb.getClass().getName().substring(0, lastDot) + "." + name + "_" + dcb.getClassKey();
	}
}
