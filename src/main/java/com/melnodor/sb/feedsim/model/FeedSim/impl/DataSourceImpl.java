package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.DataField;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Data Source</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl#getDataSourceURI <em>Data Source URI</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl#getDataFields <em>Data Fields</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl#getFieldDelimiter <em>Field Delimiter</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl#getQuoteChar <em>Quote Char</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl#isFlatHierarchicalData <em>Flat Hierarchical Data</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl#getTimestampFormat <em>Timestamp Format</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl#getTimestampComposition <em>Timestamp Composition</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl#getTimestampCompositeField <em>Timestamp Composite Field</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl#getTimestampCompositeColumn <em>Timestamp Composite Column</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl#getPluginReaderClass <em>Plugin Reader Class</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl#getSkipLineCount <em>Skip Line Count</em>}</li>
 * </ul>
 * </p>
 */
public class DataSourceImpl extends EObjectImpl implements DataSource {
	public static final String copyright = "(c) 2006-2020 TIBCO Software Inc."; //$NON-NLS-1$

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * 
	 * @see #getName()
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * 
	 * @see #getName()
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getDataSourceURI()
	 * <em>Data Source URI</em>}' attribute.
	 * 
	 * @see #getDataSourceURI()
	 */
	protected static final String DATA_SOURCE_URI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDataSourceURI()
	 * <em>Data Source URI</em>}' attribute.
	 * 
	 * @see #getDataSourceURI()
	 */
	protected String dataSourceURI = DATA_SOURCE_URI_EDEFAULT;

	/**
	 * The cached value of the '{@link #getDataFields() <em>Data Fields</em>}'
	 * containment reference list.
	 * @see #getDataFields()
     */
    protected EList<DataField> dataFields;

	/**
	 * The default value of the '{@link #getFieldDelimiter() <em>Field Delimiter</em>}' attribute.
	 * @see #getFieldDelimiter()
     */
    protected static final char FIELD_DELIMITER_EDEFAULT = ',';

	/**
	 * The cached value of the '{@link #getFieldDelimiter() <em>Field Delimiter</em>}' attribute.
	 * @see #getFieldDelimiter()
     */
    protected char fieldDelimiter = FIELD_DELIMITER_EDEFAULT;

	/**
	 * The default value of the '{@link #getQuoteChar() <em>Quote Char</em>}' attribute.
	 * @see #getQuoteChar()
     */
    protected static final char QUOTE_CHAR_EDEFAULT = '\'';

	/**
	 * The cached value of the '{@link #getQuoteChar() <em>Quote Char</em>}' attribute.
	 * @see #getQuoteChar()
     */
    protected char quoteChar = QUOTE_CHAR_EDEFAULT;

	/**
	 * The default value of the '{@link #isFlatHierarchicalData() <em>Flat Hierarchical Data</em>}' attribute.
	 * @see #isFlatHierarchicalData()
     */
    protected static final boolean FLAT_HIERARCHICAL_DATA_EDEFAULT = true;

	/**
	 * The cached value of the '{@link #isFlatHierarchicalData() <em>Flat Hierarchical Data</em>}' attribute.
	 * @see #isFlatHierarchicalData()
     */
    protected boolean flatHierarchicalData = FLAT_HIERARCHICAL_DATA_EDEFAULT;

	/**
	 * The default value of the '{@link #getTimestampFormat() <em>Timestamp Format</em>}' attribute.
	 * @see #getTimestampFormat()
     */
    protected static final String TIMESTAMP_FORMAT_EDEFAULT = "yyyy-MM-dd HH:mm:ss.SSSZ"; //$NON-NLS-1$

	/**
	 * The cached value of the '{@link #getTimestampFormat() <em>Timestamp Format</em>}' attribute.
	 * @see #getTimestampFormat()
     */
    protected String timestampFormat = TIMESTAMP_FORMAT_EDEFAULT;

	/**
	 * The default value of the '{@link #getTimestampComposition() <em>Timestamp Composition</em>}' attribute.
	 * @see #getTimestampComposition()
     */
    protected static final String TIMESTAMP_COMPOSITION_EDEFAULT = ""; //$NON-NLS-1$

	/**
	 * The cached value of the '{@link #getTimestampComposition() <em>Timestamp Composition</em>}' attribute.
	 * @see #getTimestampComposition()
     */
    protected String timestampComposition = TIMESTAMP_COMPOSITION_EDEFAULT;

	/**
	 * The default value of the '{@link #getTimestampCompositeField() <em>Timestamp Composite Field</em>}' attribute.
	 * @see #getTimestampCompositeField()
     */
    protected static final String TIMESTAMP_COMPOSITE_FIELD_EDEFAULT = ""; //$NON-NLS-1$

	/**
	 * The cached value of the '{@link #getTimestampCompositeField() <em>Timestamp Composite Field</em>}' attribute.
	 * @see #getTimestampCompositeField()
     */
    protected String timestampCompositeField = TIMESTAMP_COMPOSITE_FIELD_EDEFAULT;

	/**
	 * The default value of the '{@link #getTimestampCompositeColumn() <em>Timestamp Composite Column</em>}' attribute.
	 * @see #getTimestampCompositeColumn()
     */
    protected static final int TIMESTAMP_COMPOSITE_COLUMN_EDEFAULT = -1;

	/**
	 * The cached value of the '{@link #getTimestampCompositeColumn() <em>Timestamp Composite Column</em>}' attribute.
	 * @see #getTimestampCompositeColumn()
     */
    protected int timestampCompositeColumn = TIMESTAMP_COMPOSITE_COLUMN_EDEFAULT;

	/**
	 * The default value of the '{@link #getPluginReaderClass() <em>Plugin Reader Class</em>}' attribute.
	 * @see #getPluginReaderClass()
     */
    protected static final String PLUGIN_READER_CLASS_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getPluginReaderClass() <em>Plugin Reader Class</em>}' attribute.
	 * @see #getPluginReaderClass()
     */
    protected String pluginReaderClass = PLUGIN_READER_CLASS_EDEFAULT;

	/**
	 * The default value of the '{@link #getSkipLineCount() <em>Skip Line Count</em>}' attribute.
	 * @see #getSkipLineCount()
     */
    protected static final int SKIP_LINE_COUNT_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getSkipLineCount() <em>Skip Line Count</em>}' attribute.
	 * @see #getSkipLineCount()
     */
    protected int skipLineCount = SKIP_LINE_COUNT_EDEFAULT;

	/**
	 * Protected, so instances are created only from this package or a subclass. Every field starts
	 * at its matching EDEFAULT constant.
	 */
	protected DataSourceImpl() {
		super();
	}

	@Override
    protected EClass eStaticClass() {
		// The reflective eGet, eSet, eUnset and eIsSet methods below map feature IDs against this
		// EClass. Feature IDs they do not handle fall through to the superclass.
		return FeedSimPackage.Literals.DATA_SOURCE;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newName) {
		// The old value is captured before assignment so that the notification carries both
		// values. The notification is built only when adapters are listening. It is sent even when
		// the new value equals the old one.
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					FeedSimPackage.DATA_SOURCE__NAME, oldName, name));
	}

	@Override
	public String getDataSourceURI() {
		return dataSourceURI;
	}

	@Override
	public void setDataSourceURI(String newDataSourceURI) {
		String oldDataSourceURI = dataSourceURI;
		dataSourceURI = newDataSourceURI;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					FeedSimPackage.DATA_SOURCE__DATA_SOURCE_URI, oldDataSourceURI,
					dataSourceURI));
	}

	@Override
    public EList<DataField> getDataFields() {
		// The list is created on first access and stays null until then. eIsSet reads the field
		// directly so that a query does not create it.
		if (dataFields == null) {
			// This is a containment list. Adding a DataField makes this object its container and
			// detaches it from any previous container. The feature ID tells the child which
			// feature of this object holds it.
			dataFields = new EObjectContainmentEList<DataField>(DataField.class, this, FeedSimPackage.DATA_SOURCE__DATA_FIELDS);
		}
		return dataFields;
	}

	@Override
    public char getFieldDelimiter() {
		return fieldDelimiter;
	}

	@Override
    public void setFieldDelimiter(char newFieldDelimiter) {
		char oldFieldDelimiter = fieldDelimiter;
		fieldDelimiter = newFieldDelimiter;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_SOURCE__FIELD_DELIMITER, oldFieldDelimiter, fieldDelimiter));
	}

	@Override
    public char getQuoteChar() {
		return quoteChar;
	}

	@Override
    public void setQuoteChar(char newQuoteChar) {
		char oldQuoteChar = quoteChar;
		quoteChar = newQuoteChar;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_SOURCE__QUOTE_CHAR, oldQuoteChar, quoteChar));
	}

	@Override
    public boolean isFlatHierarchicalData() {
		return flatHierarchicalData;
	}

	@Override
    public void setFlatHierarchicalData(boolean newFlatHierarchicalData) {
		boolean oldFlatHierarchicalData = flatHierarchicalData;
		flatHierarchicalData = newFlatHierarchicalData;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_SOURCE__FLAT_HIERARCHICAL_DATA, oldFlatHierarchicalData, flatHierarchicalData));
	}

	@Override
    public String getTimestampFormat() {
		return timestampFormat;
	}

	@Override
    public void setTimestampFormat(String newTimestampFormat) {
		String oldTimestampFormat = timestampFormat;
		timestampFormat = newTimestampFormat;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_SOURCE__TIMESTAMP_FORMAT, oldTimestampFormat, timestampFormat));
	}

	@Override
    public String getTimestampComposition() {
		return timestampComposition;
	}

	@Override
    public void setTimestampComposition(String newTimestampComposition) {
		String oldTimestampComposition = timestampComposition;
		timestampComposition = newTimestampComposition;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITION, oldTimestampComposition, timestampComposition));
	}

	@Override
    public String getTimestampCompositeField() {
		return timestampCompositeField;
	}

	@Override
    public void setTimestampCompositeField(String newTimestampCompositeField) {
		String oldTimestampCompositeField = timestampCompositeField;
		timestampCompositeField = newTimestampCompositeField;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITE_FIELD, oldTimestampCompositeField, timestampCompositeField));
	}

	@Override
    public int getTimestampCompositeColumn() {
		return timestampCompositeColumn;
	}

	@Override
    public void setTimestampCompositeColumn(int newTimestampCompositeColumn) {
		int oldTimestampCompositeColumn = timestampCompositeColumn;
		timestampCompositeColumn = newTimestampCompositeColumn;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITE_COLUMN, oldTimestampCompositeColumn, timestampCompositeColumn));
	}

	@Override
    public String getPluginReaderClass() {
		return pluginReaderClass;
	}

	@Override
    public void setPluginReaderClass(String newPluginReaderClass) {
		String oldPluginReaderClass = pluginReaderClass;
		pluginReaderClass = newPluginReaderClass;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_SOURCE__PLUGIN_READER_CLASS, oldPluginReaderClass, pluginReaderClass));
	}

	@Override
    public int getSkipLineCount() {
		return skipLineCount;
	}

	@Override
    public void setSkipLineCount(int newSkipLineCount) {
		int oldSkipLineCount = skipLineCount;
		skipLineCount = newSkipLineCount;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_SOURCE__SKIP_LINE_COUNT, oldSkipLineCount, skipLineCount));
	}

	@Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case FeedSimPackage.DATA_SOURCE__DATA_FIELDS:
				// When a contained DataField is moved elsewhere, this drops it from the list
				// without calling back into the child. Going through getDataFields() covers the
				// case where the list was never created.
				return ((InternalEList<?>)getDataFields()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			// The char, boolean and int features are returned boxed as Character, Boolean and
			// Integer. eSet expects the same boxed types back.
			case FeedSimPackage.DATA_SOURCE__NAME:
				return getName();
			case FeedSimPackage.DATA_SOURCE__DATA_SOURCE_URI:
				return getDataSourceURI();
			case FeedSimPackage.DATA_SOURCE__DATA_FIELDS:
				return getDataFields();
			case FeedSimPackage.DATA_SOURCE__FIELD_DELIMITER:
				return getFieldDelimiter();
			case FeedSimPackage.DATA_SOURCE__QUOTE_CHAR:
				return getQuoteChar();
			case FeedSimPackage.DATA_SOURCE__FLAT_HIERARCHICAL_DATA:
				return isFlatHierarchicalData();
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_FORMAT:
				return getTimestampFormat();
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITION:
				return getTimestampComposition();
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITE_FIELD:
				return getTimestampCompositeField();
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITE_COLUMN:
				return getTimestampCompositeColumn();
			case FeedSimPackage.DATA_SOURCE__PLUGIN_READER_CLASS:
				return getPluginReaderClass();
			case FeedSimPackage.DATA_SOURCE__SKIP_LINE_COUNT:
				return getSkipLineCount();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
    public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.DATA_SOURCE__NAME:
				setName((String)newValue);
				return;
			case FeedSimPackage.DATA_SOURCE__DATA_SOURCE_URI:
				setDataSourceURI((String)newValue);
				return;
			case FeedSimPackage.DATA_SOURCE__DATA_FIELDS:
				// The whole list is replaced: it is cleared, then every element of newValue is
				// added. Each step sends its own notifications, so listeners see an empty list in
				// between. newValue must be a Collection of DataField. The unchecked cast is not
				// verified until the elements are added.
				getDataFields().clear();
				getDataFields().addAll((Collection<? extends DataField>)newValue);
				return;
			case FeedSimPackage.DATA_SOURCE__FIELD_DELIMITER:
				// newValue must be a non-null Character. Unboxing null throws
				// NullPointerException. The same holds for the Boolean and Integer casts below.
				setFieldDelimiter((Character)newValue);
				return;
			case FeedSimPackage.DATA_SOURCE__QUOTE_CHAR:
				setQuoteChar((Character)newValue);
				return;
			case FeedSimPackage.DATA_SOURCE__FLAT_HIERARCHICAL_DATA:
				setFlatHierarchicalData((Boolean)newValue);
				return;
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_FORMAT:
				setTimestampFormat((String)newValue);
				return;
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITION:
				setTimestampComposition((String)newValue);
				return;
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITE_FIELD:
				setTimestampCompositeField((String)newValue);
				return;
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITE_COLUMN:
				setTimestampCompositeColumn((Integer)newValue);
				return;
			case FeedSimPackage.DATA_SOURCE__PLUGIN_READER_CLASS:
				setPluginReaderClass((String)newValue);
				return;
			case FeedSimPackage.DATA_SOURCE__SKIP_LINE_COUNT:
				setSkipLineCount((Integer)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
    public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.DATA_SOURCE__NAME:
				// Unsetting goes through the setters, so listeners get an ordinary SET
				// notification back to the default.
				setName(NAME_EDEFAULT);
				return;
			case FeedSimPackage.DATA_SOURCE__DATA_SOURCE_URI:
				setDataSourceURI(DATA_SOURCE_URI_EDEFAULT);
				return;
			case FeedSimPackage.DATA_SOURCE__DATA_FIELDS:
				// Unsetting the list only empties it; it creates the list first if it was null.
				getDataFields().clear();
				return;
			case FeedSimPackage.DATA_SOURCE__FIELD_DELIMITER:
				setFieldDelimiter(FIELD_DELIMITER_EDEFAULT);
				return;
			case FeedSimPackage.DATA_SOURCE__QUOTE_CHAR:
				setQuoteChar(QUOTE_CHAR_EDEFAULT);
				return;
			case FeedSimPackage.DATA_SOURCE__FLAT_HIERARCHICAL_DATA:
				setFlatHierarchicalData(FLAT_HIERARCHICAL_DATA_EDEFAULT);
				return;
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_FORMAT:
				setTimestampFormat(TIMESTAMP_FORMAT_EDEFAULT);
				return;
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITION:
				setTimestampComposition(TIMESTAMP_COMPOSITION_EDEFAULT);
				return;
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITE_FIELD:
				setTimestampCompositeField(TIMESTAMP_COMPOSITE_FIELD_EDEFAULT);
				return;
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITE_COLUMN:
				setTimestampCompositeColumn(TIMESTAMP_COMPOSITE_COLUMN_EDEFAULT);
				return;
			case FeedSimPackage.DATA_SOURCE__PLUGIN_READER_CLASS:
				setPluginReaderClass(PLUGIN_READER_CLASS_EDEFAULT);
				return;
			case FeedSimPackage.DATA_SOURCE__SKIP_LINE_COUNT:
				setSkipLineCount(SKIP_LINE_COUNT_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
    public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.DATA_SOURCE__NAME:
				// A feature counts as set only when it differs from its default. Assigning the
				// default explicitly reads back as unset, for example setting fieldDelimiter back
				// to ','. The null test keeps a null default from being dereferenced.
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case FeedSimPackage.DATA_SOURCE__DATA_SOURCE_URI:
				return DATA_SOURCE_URI_EDEFAULT == null ? dataSourceURI != null : !DATA_SOURCE_URI_EDEFAULT.equals(dataSourceURI);
			case FeedSimPackage.DATA_SOURCE__DATA_FIELDS:
				// A null list and an empty list both count as unset.
				return dataFields != null && !dataFields.isEmpty();
			case FeedSimPackage.DATA_SOURCE__FIELD_DELIMITER:
				return fieldDelimiter != FIELD_DELIMITER_EDEFAULT;
			case FeedSimPackage.DATA_SOURCE__QUOTE_CHAR:
				return quoteChar != QUOTE_CHAR_EDEFAULT;
			case FeedSimPackage.DATA_SOURCE__FLAT_HIERARCHICAL_DATA:
				return flatHierarchicalData != FLAT_HIERARCHICAL_DATA_EDEFAULT;
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_FORMAT:
				// The default format is non-null, so setting the format to null counts as set.
				return TIMESTAMP_FORMAT_EDEFAULT == null ? timestampFormat != null : !TIMESTAMP_FORMAT_EDEFAULT.equals(timestampFormat);
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITION:
				return TIMESTAMP_COMPOSITION_EDEFAULT == null ? timestampComposition != null : !TIMESTAMP_COMPOSITION_EDEFAULT.equals(timestampComposition);
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITE_FIELD:
				return TIMESTAMP_COMPOSITE_FIELD_EDEFAULT == null ? timestampCompositeField != null : !TIMESTAMP_COMPOSITE_FIELD_EDEFAULT.equals(timestampCompositeField);
			case FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITE_COLUMN:
				// The default is -1, so only a column other than -1 counts as set.
				return timestampCompositeColumn != TIMESTAMP_COMPOSITE_COLUMN_EDEFAULT;
			case FeedSimPackage.DATA_SOURCE__PLUGIN_READER_CLASS:
				return PLUGIN_READER_CLASS_EDEFAULT == null ? pluginReaderClass != null : !PLUGIN_READER_CLASS_EDEFAULT.equals(pluginReaderClass);
			case FeedSimPackage.DATA_SOURCE__SKIP_LINE_COUNT:
				// A skip count of 0 counts as unset; any other value, including a negative one,
				// counts as set.
				return skipLineCount != SKIP_LINE_COUNT_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	@Override
    public String toString() {
		// A proxy's own attributes are not printed; it returns only the inherited description.
		if (eIsProxy())
			return super.toString();

		// The dataFields list is not printed, only the scalar attributes. The output looks like
		// "... (Name: x, DataSourceURI: y, FieldDelimiter: ,, ...)".
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (Name: "); //$NON-NLS-1$
		result.append(name);
		result.append(", DataSourceURI: "); //$NON-NLS-1$
		result.append(dataSourceURI);
		result.append(", FieldDelimiter: "); //$NON-NLS-1$
		result.append(fieldDelimiter);
		result.append(", QuoteChar: "); //$NON-NLS-1$
		result.append(quoteChar);
		result.append(", FlatHierarchicalData: "); //$NON-NLS-1$
		result.append(flatHierarchicalData);
		result.append(", TimestampFormat: "); //$NON-NLS-1$
		result.append(timestampFormat);
		result.append(", TimestampComposition: "); //$NON-NLS-1$
		result.append(timestampComposition);
		result.append(", TimestampCompositeField: "); //$NON-NLS-1$
		result.append(timestampCompositeField);
		result.append(", TimestampCompositeColumn: "); //$NON-NLS-1$
		result.append(timestampCompositeColumn);
		result.append(", PluginReaderClass: "); //$NON-NLS-1$
		result.append(pluginReaderClass);
		result.append(", SkipLineCount: "); //$NON-NLS-1$
		result.append(skipLineCount);
		result.append(')');
		return result.toString();
	}

}
