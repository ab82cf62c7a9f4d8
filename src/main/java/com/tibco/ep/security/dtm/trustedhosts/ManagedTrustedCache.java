package com.tibco.ep.security.dtm.trustedhosts;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.QueryScope;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.security.trustedhosts.TrustedCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A managed implementation of a cache that stores trusted hosts.
 *
 */
class ManagedTrustedCache implements TrustedCache {

	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(ManagedTrustedCache.class);

	/* (non-Javadoc)
	 * @see com.tibco.ep.security.trustedhosts.TrustedCache#put(java.lang.String, java.lang.String)
	 */
	@Override
	public void put(String ipAddr, String source) {

		DEBUG_LOGGER.trace("adding {} from {} to cache", ipAddr, source);

		// Every method here follows one pattern. Entry objects are read and written inside the
		// caller's transaction when one is active, otherwise inside a new transaction for this
		// call alone.
		if (Transaction.isActive()) {
			// The lookup uses ByHostAndSource, so putting the same host and source twice leaves a
			// single entry.
			Entry.getOrCreate(ipAddr, source, LockMode.NOLOCK);
		} else {
			new Transaction("ManagedTrustedCache put") {
				@Override
				public void run() throws Rollback {
					Entry.getOrCreate(ipAddr, source, LockMode.NOLOCK);
				}
			}.execute();
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.ep.security.trustedhosts.TrustedCache#clear()
	 */
	@Override
	public void clear() {

		DEBUG_LOGGER.debug("clearing managed cache");

		if (Transaction.isActive()) {
			// Only entries on the local node are deleted; entries held by other nodes are left as
			// they are.
			for (final Entry entry : Entry.getAllOnLocalNode()) {
				DEBUG_LOGGER.trace("deleting managed trusted hosts cache entry : " + entry.host + "=" + entry.source);
				ManagedObject.delete(entry);
			}
		} else {
			new Transaction("ManagedTrustedCache clear") {
				@Override
				public void run() throws Rollback {
					for (final Entry entry : Entry.getAllOnLocalNode()) {
						DEBUG_LOGGER.trace("deleting managed trusted hosts cache entry : " + entry.host + "=" + entry.source);
						ManagedObject.delete(entry);
					}
				}
			}.execute();
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.ep.security.trustedhosts.TrustedCache#toMap()
	 */
	@Override
	public Map<String, String> toMap() {

		// The map is filled inside the transaction and returned after it ends, as an unmodifiable
		// snapshot. Later puts or clears do not change it.
		final Map<String, String> localTrustedCache = new HashMap<>();

		if (Transaction.isActive()) {
			Entry.getAllOnLocalNode().forEach(sharedEntry -> localTrustedCache.put(sharedEntry.host, sharedEntry.source));
		} else {
			new Transaction("ManagedTrustedCache toMap") {
				@Override
				public void run() throws Rollback {
					Entry.getAllOnLocalNode().forEach(sharedEntry -> localTrustedCache.put(sharedEntry.host, sharedEntry.source));
				}
			}.execute();
		}

		return Collections.unmodifiableMap(localTrustedCache);
	}

	/* (non-Javadoc)
	 * @see com.tibco.ep.security.trustedhosts.TrustedCache#isTrusted(java.lang.String)
	 */
	@Override
	public boolean isTrusted(String ipAddr) {

		if (Transaction.isActive()) {
			// The lookup is by host only, so any entry for the host counts whatever its source.
			return Entry.get(ipAddr) != null;
		}

		// A one-element array carries the result out of the anonymous Transaction, because
		// captured locals must be effectively final.
		final boolean[] trusted = new boolean[1];
		new Transaction("ManagedTrustedCache isTrusted") {

			@Override
			public void run() throws Rollback {
				final Entry entry = Entry.get(ipAddr);
				trusted[0] = entry != null;
			}

		}.execute();

		return trusted[0];
	}

	/* (non-Javadoc)
	 * @see com.tibco.ep.security.trustedhosts.TrustedCache#getSource(java.lang.String)
	 */
	@Override
	public String getSource(String ipAddr) {

		if (Transaction.isActive()) {
			final Entry entry = Entry.get(ipAddr);
			// An unknown host gives null, not an exception.
			return entry == null ? null : entry.source;
		}

		// This holds the result outside the transaction, as in isTrusted. It stays null when the
		// host has no entry.
		final String[] source = new String[1];
		new Transaction("ManagedTrustedCache getSource") {

			@Override
			public void run() throws Rollback {
				final Entry entry = Entry.get(ipAddr);
				source[0] = entry == null ? null : entry.source;
			}

		}.execute();

		return source[0];
	}

	/**
	 * A shared collection of entries that represent hosts that are trusted.
	 *
	 */
	@Managed
	@KeyList(keys = {
			@Key(name=Entry.HOST_KEY_NAME,                 fields={Entry.HOST_FIELD_NAME},                  unique=true, ordered=false), 
			@Key(name=Entry.HOST_AND_SOURCE_KEY_NAME, 	   fields={Entry.HOST_FIELD_NAME, Entry.SOURCE_FIELD_NAME}, unique=true, ordered=false)
	})
	static class Entry {

		// Both keys are unique. ByHost allows at most one entry per host, and ByHostAndSource
		// allows at most one per host and source pair.
		private static final String HOST_KEY_NAME         = "ByHost";
		// These strings must match the declared field names and the KeyField annotations on the
		// constructor.
		private static final String HOST_FIELD_NAME       = "host";
		private static final String SOURCE_FIELD_NAME     = "source";
		private static final String HOST_AND_SOURCE_KEY_NAME    = "ByHostAndSource";

		final String host;
		final String source;

		/**
		 * Creates a new cache entry instance with the specified attributes.
		 * 
		 * @param host
		 * @param source
		 */
		Entry(@KeyField(fieldName=HOST_FIELD_NAME)     final String host, 
				@KeyField(fieldName=SOURCE_FIELD_NAME)   final String source) {

			this.host      = host;
			this.source    = source;
		}

		/**
		 * Gets or creates an entry instance in the extent of all entries using the
		 * supplied <b>host &amp; source</b> as the key for lookup, using the 
		 * supplied {@link LockMode}. 
		 * <p>
		 * <i>Note</i>: If no {@link Entry} could be found with the host and source,
		 * an Entry will be created with the specified host and source.
		 * </p> 
		 * @param host
		 * @param source
		 * @param lockMode
		 * 
		 * @return A non-null {@link Entry} instance.
		 */
		static Entry getOrCreate(final String host, final String source, final LockMode lockMode) {

			DEBUG_LOGGER.trace("get or create managed entry for \"{}\" sourced from \"{}\" with lockmode \"{}\"",
					host, source, lockMode);

			final KeyManager<Entry> km                   = new KeyManager<>();
			final KeyQuery<Entry> keyQuery               = km.createKeyQuery(Entry.class, HOST_AND_SOURCE_KEY_NAME);

			final KeyFieldValueList keyList = new KeyFieldValueList();
			keyList.add(HOST_FIELD_NAME, host);
			keyList.add(SOURCE_FIELD_NAME, source);

			keyQuery.defineQuery(keyList);

			// ByHost is unique, so an entry for the host under another source is replaced
			final Entry existing = get(host);
			if (existing != null && !Objects.equals(existing.source, source)) {
				ManagedObject.delete(existing);
			}

			// Find the entry by host and source and create it if none exists
			return keyQuery.getOrCreateSingleResult(lockMode, null);
		}

		/**
		 * Gets the entry by host. If no entry exists for the host, a <i>null</i>
		 * entry will be returned.
		 * 
		 * @param host
		 * 
		 * @return An existing {@link Entry} instance or <i>null</i> if one could not be found.
		 */
		static Entry get(final String host) {

			DEBUG_LOGGER.trace("getting managed entry for \"{}\"", host);

			final KeyManager<Entry> km      = new KeyManager<>();
			final KeyQuery<Entry> keyQuery = km.createKeyQuery(Entry.class, HOST_KEY_NAME);

			final KeyFieldValueList keyList = new KeyFieldValueList();
			keyList.add(HOST_FIELD_NAME, host);

			keyQuery.defineQuery(keyList);

			// Find the entry by host
			return keyQuery.getSingleResult(LockMode.NOLOCK);
		}

		/**
		 * Gets an iterable for all instances of Entry on the local node.
		 * @return An {@link Iterable} for all Entrys on the local node.
		 */
		static Iterable<Entry> getAllOnLocalNode() {
			DEBUG_LOGGER.trace("getting all ManagedTrustedCache entries on local node");
			// The scope is QUERY_LOCAL, so toMap and clear see only this node's entries. NOLOCK
			// takes no lock on them.
			return ManagedObject.extent(Entry.class, QueryScope.QUERY_LOCAL, LockMode.NOLOCK);
		}
	}

}
