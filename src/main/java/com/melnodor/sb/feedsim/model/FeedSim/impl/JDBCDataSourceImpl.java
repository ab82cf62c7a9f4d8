/*
 * Holds the settings of one JDBC data source in the model: connection URI, driver class name, user
 * name, password, SQL text and fetch size, all kept in plain fields that start at null or zero.
 * Each typed setter stores the new value and then sends a SET notification with the old and new
 * values, but only when listeners are attached. The reflective eGet, eSet, eUnset and eIsSet
 * methods map the package's feature IDs onto those same getters and setters, so reflective and
 * typed changes notify the same way. Feature IDs this class does not declare fall through to the
 * inherited handling.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.JDBCDataSource;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>JDBC Data Source</b></em>'.
 */
public class JDBCDataSourceImpl extends EObjectImpl implements JDBCDataSource {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * Each *_EDEFAULT constant is the value a new object starts with and the value eUnset
	 * restores. eIsSet reports a feature as set only when its field differs from that constant.
	 */
	protected static final String URI_EDEFAULT = null;

	protected String URI = URI_EDEFAULT;

	protected static final String DRIVER_CLASS_NAME_EDEFAULT = null;

	protected String driverClassName = DRIVER_CLASS_NAME_EDEFAULT;

	protected static final String USER_NAME_EDEFAULT = null;

	protected String userName = USER_NAME_EDEFAULT;

	protected static final String PASSWORD_EDEFAULT = null;

	protected String password = PASSWORD_EDEFAULT;

	protected static final String SQL_EDEFAULT = null;

	protected String SQL = SQL_EDEFAULT;

	protected static final int FETCH_SIZE_EDEFAULT = 0;

	protected int fetchSize = FETCH_SIZE_EDEFAULT;

	protected JDBCDataSourceImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		// Ties this object to its static EClass from the package literals. The feature IDs used in
		// the reflective methods below only have meaning relative to that class.
		return FeedSimPackage.Literals.JDBC_DATA_SOURCE;
	}

	@Override
	public String getURI() {
		return URI;
	}

	@Override
	public void setURI(String newURI) {
		// The previous value is captured before it is overwritten so the notification can carry
		// both. Listeners use the old/new pair to diff or undo the change.
		String oldURI = URI;
		URI = newURI;
		// The notification object is built only when adapters need delivery, so an object with no
		// listeners allocates nothing per set.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.JDBC_DATA_SOURCE__URI, oldURI, URI));
	}

	@Override
	public String getDriverClassName() {
		return driverClassName;
	}

	@Override
	public void setDriverClassName(String newDriverClassName) {
		String oldDriverClassName = driverClassName;
		driverClassName = newDriverClassName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.JDBC_DATA_SOURCE__DRIVER_CLASS_NAME, oldDriverClassName, driverClassName));
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public void setUserName(String newUserName) {
		String oldUserName = userName;
		userName = newUserName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.JDBC_DATA_SOURCE__USER_NAME, oldUserName, userName));
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String newPassword) {
		String oldPassword = password;
		password = newPassword;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.JDBC_DATA_SOURCE__PASSWORD, oldPassword, password));
	}

	@Override
	public String getSQL() {
		return SQL;
	}

	@Override
	public void setSQL(String newSQL) {
		String oldSQL = SQL;
		SQL = newSQL;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.JDBC_DATA_SOURCE__SQL, oldSQL, SQL));
	}

	@Override
	public int getFetchSize() {
		return fetchSize;
	}

	@Override
	public void setFetchSize(int newFetchSize) {
		// The primitive old and new ints go to the int-valued ENotificationImpl constructor, so
		// listeners read them as int values rather than boxed objects.
		int oldFetchSize = fetchSize;
		fetchSize = newFetchSize;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.JDBC_DATA_SOURCE__FETCH_SIZE, oldFetchSize, fetchSize));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// Dispatches on the numeric feature ID. The resolve and coreType flags play no part for
		// these six plain attributes.
		switch (featureID) {
			case FeedSimPackage.JDBC_DATA_SOURCE__URI:
				return getURI();
			case FeedSimPackage.JDBC_DATA_SOURCE__DRIVER_CLASS_NAME:
				return getDriverClassName();
			case FeedSimPackage.JDBC_DATA_SOURCE__USER_NAME:
				return getUserName();
			case FeedSimPackage.JDBC_DATA_SOURCE__PASSWORD:
				return getPassword();
			case FeedSimPackage.JDBC_DATA_SOURCE__SQL:
				return getSQL();
			case FeedSimPackage.JDBC_DATA_SOURCE__FETCH_SIZE:
				// The int is autoboxed to Integer because eGet returns Object.
				return getFetchSize();
		}
		// IDs not declared by this class go to the inherited implementation.
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.JDBC_DATA_SOURCE__URI:
				setURI((String)newValue);
				return;
			case FeedSimPackage.JDBC_DATA_SOURCE__DRIVER_CLASS_NAME:
				setDriverClassName((String)newValue);
				return;
			case FeedSimPackage.JDBC_DATA_SOURCE__USER_NAME:
				setUserName((String)newValue);
				return;
			case FeedSimPackage.JDBC_DATA_SOURCE__PASSWORD:
				setPassword((String)newValue);
				return;
			case FeedSimPackage.JDBC_DATA_SOURCE__SQL:
				setSQL((String)newValue);
				return;
			case FeedSimPackage.JDBC_DATA_SOURCE__FETCH_SIZE:
				// newValue must be an Integer here. A null value throws NullPointerException
				// during unboxing, and any other type throws ClassCastException.
				setFetchSize((Integer)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		// Unset goes through the ordinary setters with the default values, so it sends a SET
		// notification, not an UNSET one. These features keep no separate set flag.
		switch (featureID) {
			case FeedSimPackage.JDBC_DATA_SOURCE__URI:
				setURI(URI_EDEFAULT);
				return;
			case FeedSimPackage.JDBC_DATA_SOURCE__DRIVER_CLASS_NAME:
				setDriverClassName(DRIVER_CLASS_NAME_EDEFAULT);
				return;
			case FeedSimPackage.JDBC_DATA_SOURCE__USER_NAME:
				setUserName(USER_NAME_EDEFAULT);
				return;
			case FeedSimPackage.JDBC_DATA_SOURCE__PASSWORD:
				setPassword(PASSWORD_EDEFAULT);
				return;
			case FeedSimPackage.JDBC_DATA_SOURCE__SQL:
				setSQL(SQL_EDEFAULT);
				return;
			case FeedSimPackage.JDBC_DATA_SOURCE__FETCH_SIZE:
				setFetchSize(FETCH_SIZE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.JDBC_DATA_SOURCE__URI:
				// Compares the field null-safely against the default. Because the default is null,
				// the feature counts as set exactly when the field is non-null.
				return URI_EDEFAULT == null ? URI != null : !URI_EDEFAULT.equals(URI);
			case FeedSimPackage.JDBC_DATA_SOURCE__DRIVER_CLASS_NAME:
				return DRIVER_CLASS_NAME_EDEFAULT == null ? driverClassName != null : !DRIVER_CLASS_NAME_EDEFAULT.equals(driverClassName);
			case FeedSimPackage.JDBC_DATA_SOURCE__USER_NAME:
				return USER_NAME_EDEFAULT == null ? userName != null : !USER_NAME_EDEFAULT.equals(userName);
			case FeedSimPackage.JDBC_DATA_SOURCE__PASSWORD:
				return PASSWORD_EDEFAULT == null ? password != null : !PASSWORD_EDEFAULT.equals(password);
			case FeedSimPackage.JDBC_DATA_SOURCE__SQL:
				return SQL_EDEFAULT == null ? SQL != null : !SQL_EDEFAULT.equals(SQL);
			case FeedSimPackage.JDBC_DATA_SOURCE__FETCH_SIZE:
				// Primitive comparison with the zero default. For example, after setFetchSize(100)
				// this returns true, but after an explicit setFetchSize(0) it returns false,
				// exactly as if the value had never been set.
				return fetchSize != FETCH_SIZE_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// For a proxy only the inherited text is returned, and the attribute list is skipped.
		if (eIsProxy()) return super.toString();

		// Appends every attribute in declaration order after the inherited identity text. Null
		// fields print as "null" because StringBuilder.append does so for a null String.
		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (URI: ");
		result.append(URI);
		result.append(", driverClassName: ");
		result.append(driverClassName);
		result.append(", userName: ");
		result.append(userName);
		result.append(", password: ");
		result.append(password);
		result.append(", SQL: ");
		result.append(SQL);
		result.append(", fetchSize: ");
		result.append(fetchSize);
		result.append(')');
		return result.toString();
	}

} // JDBCDataSourceImpl
