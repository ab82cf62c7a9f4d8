/*
 * Validates and applies changes to the security section of a configuration version when it is
 * activated, deactivated or replaced. The audit callbacks check each kind of security object and
 * throw ConfigurationException to reject a version. The lifecycle callbacks pass the change to
 * each object and, with the sync helpers, to the runtime registries for secure communication
 * profiles, trusted hosts, role maps and realms. Realms and profiles are matched between old and
 * new versions by name and split into removed, added and kept sets. For the privilege settings
 * group and the role-to-privilege mappings, only the first instance found in a version is used.
 * The privilege settings audit builds a ValidationContext that the role mapping audit then
 * receives, so those two steps must run in that order.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.ConfigurationListener;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.FallbackUsingRealmConfig;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The three audit callbacks only validate and may throw ConfigurationException. The three
 * lifecycle callbacks (activated, deactivated, replaced) declare no checked exception and change
 * state. Each audit callback has a matching lifecycle callback, and every one delegates to private
 * helpers that each handle one kind of security object.
 */
public class ConfigurationNotifier extends ConfigurationListener {

	/**
	 * Logs creation of the notifier, and each SecurityRuntimeException raised while filling the
	 * registries, at debug level only.
	 */
	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(ConfigurationNotifier.class);

	public ConfigurationNotifier() {
		// The package name is read from the class object rather than written as a literal, so it
		// stays correct if the class moves to another package.
		super(ConfigurationNotifier.class.getPackage().getName());

		DEBUG_LOGGER.debug("Finished creating security configuration notifier");
	}

	/**
	 * Runs the two cardinality checks first, then the per-type validations. A
	 * ConfigurationException from any step ends the audit, so later validators never run for that
	 * version.
	 */
	@Override
	public void auditActivate(Version activating) throws ConfigurationException {
		/*
		 * The cardinality checks are done before the other validations.
		 */
		Configuration.checkCardinality(LocalAdminAuthenticationRealm.class, 1, activating, null);
		Configuration.checkCardinality(KerberosAuthenticationRealm.class, 1, activating, null);

		/*
		 * The privilege settings validation result is passed on to the
		 * role to privilege mappings validation.
		 */
		secureCommunicationProfileAuditActivate(activating);
		// Secure communication profiles are validated before realms here. In auditDeactivate the
		// order is reversed.
		authenticationRealmAuditActivate(activating);
		// Returns a ValidationContext whether or not a privilege settings group exists. With no
		// group, the context is new and initValidationContext is never called on it.
		ValidationContext validationContext = privilegeSettingsGroupAuditActivate(activating);
		roleToPrivilegeMappingsAuditActivate(validationContext, activating);
	}

	/**
	 * Unlike the activate and replace audits, no cardinality check runs and no ValidationContext
	 * is passed. Each type is validated against the outgoing version on its own.
	 */
	@Override
	public void auditDeactivate(Version deactivating) throws ConfigurationException {
		authenticationRealmAuditDeactivate(deactivating);
		secureCommunicationProfileAuditDeactivate(deactivating);
		privilegeSettingsGroupAuditDeactivate(deactivating);
		roleToPrivilegeMappingsAuditDeactivate(deactivating);
	}

	/**
	 * Both versions go to the cardinality checks, whereas auditActivate passes null as the
	 * outgoing version.
	 */
	@Override
	public void auditReplace(Version deactivating, Version activating) throws ConfigurationException {
		/*
		 * The cardinality checks are done before the other validations.
		 */
		Configuration.checkCardinality(LocalAdminAuthenticationRealm.class, 1, activating, deactivating);
		Configuration.checkCardinality(KerberosAuthenticationRealm.class, 1, activating, deactivating);

		/*
		 * The privilege settings validation result is passed on to the
		 * role to privilege mappings validation.
		 */
		secureCommunicationProfileAuditReplace(deactivating, activating);
		authenticationRealmAuditReplace(deactivating, activating);
		// Depending on which versions hold a privilege settings group, the context may be
		// initialized from the new group or left empty. See privilegeSettingsGroupAuditReplace.
		ValidationContext validationContext = privilegeSettingsGroupAuditReplace(deactivating, activating);
		roleToPrivilegeMappingsAuditReplace(validationContext, deactivating, activating);
	}

	/**
	 * The runtime registries are updated only after every configuration object has had its
	 * onActivate call.
	 */
	@Override
	public void activated(Version activating) {
		secureCommunicationProfileActivate(activating);
		authenticationRealmActivate(activating);
		privilegeSettingsGroupActivate(activating);
		roleToPrivilegeMappingsActivate(activating);

		syncWithRuntimeRealmStateActivate(activating);
	}

	/**
	 * This is the reverse of activated: registry entries are removed before the configuration
	 * objects get onDeactivate.
	 */
	@Override
	public void deactivated(Version deactivating) {
		syncWithRuntimeRealmStateDeactivate(deactivating);

		authenticationRealmDeactivate(deactivating);
		secureCommunicationProfileDeactivate(deactivating);
		privilegeSettingsGroupDeactivate(deactivating);
		roleToPrivilegeMappingsDeactivate(deactivating);
	}

	/**
	 * Same ordering as activated. The objects handle the replacement first, then the registries
	 * are updated with the differences between the two versions.
	 */
	@Override
	public void replaced(Version deactivating, Version activating) {
		secureCommunicationProfileReplace(deactivating, activating);
		authenticationRealmReplace(deactivating, activating);
		privilegeSettingsGroupReplace(deactivating, activating);
		roleToPrivilegeMappingsReplace(deactivating, activating);

		syncWithRuntimeRealmStateReplace(deactivating, activating);
	}

	/**
	 * Validates every AuthenticationRealm in getConfigs order. It then validates only the first
	 * LocalAdminAuthenticationRealm found, through a separate lookup.
	 */
	private void authenticationRealmAuditActivate(Version activating) throws ConfigurationException {
		List<AuthenticationRealm> allRealms = new ArrayList<>();
		for (AuthenticationRealm realm : getInstancesFromVersion(activating, allRealms, AuthenticationRealm.class)) {
			realm.runtimeValidateActivate(activating);
		}
		LocalAdminAuthenticationRealm deprecatedAdminRealm =
			getInstanceFromVersion(activating, LocalAdminAuthenticationRealm.class);
		if(deprecatedAdminRealm != null) {
			deprecatedAdminRealm.runtimeValidateActivate(activating);
		}
	}

	private void authenticationRealmAuditDeactivate(Version deactivating) throws ConfigurationException {
		List<AuthenticationRealm> allRealms = new ArrayList<>();
		for (AuthenticationRealm realm : getInstancesFromVersion(deactivating, allRealms, AuthenticationRealm.class)) {
			realm.runtimeValidateDeactivate(deactivating);
		}
		LocalAdminAuthenticationRealm deprecatedAdminRealm =
			getInstanceFromVersion(deactivating, LocalAdminAuthenticationRealm.class);
		if(deprecatedAdminRealm != null) {
			deprecatedAdminRealm.runtimeValidateDeactivate(deactivating);
		}
	}

	/**
	 * Sorts realms by name into three sets: only in the old version, only in the new one, or in
	 * both. Example: old {A, B} and new {B, C} give A to runtimeValidateDeactivate, C to
	 * runtimeValidateActivate, and the new B to runtimeValidateReplace.
	 */
	private void authenticationRealmAuditReplace(Version deactivating, Version activating)
	throws ConfigurationException {
		// Keep track of what was activating
		Map<String, AuthenticationRealm> activatingRealms = new HashMap<>();
		List<AuthenticationRealm> deactivatingRealms = new ArrayList<>();
		List<AuthenticationRealm> replacingRealms = new ArrayList<>();

		// Homogenize lists of realms that we're replacing
		for (Config config : activating.getConfigs()) {
			if (config instanceof AuthenticationRealm) {
				// If two new realms share a name, put keeps the later one, so only that one can be
				// validated.
				activatingRealms.put(((AuthenticationRealm) config).name, (AuthenticationRealm) config);
			}
		}

		for (Config config : deactivating.getConfigs()) {
			if (config instanceof AuthenticationRealm) {
				AuthenticationRealm deactivatingRealm = (AuthenticationRealm) config;
				AuthenticationRealm activatingRealm = activatingRealms.get(deactivatingRealm.name);
				// No new realm with this name means the realm is being removed.
				if (activatingRealm == null) {
					deactivatingRealms.add(deactivatingRealm);
				} else {
					// Removing the matched name leaves activatingRealms holding only realms that
					// are new to this version.
					activatingRealms.remove(deactivatingRealm.name);
					replacingRealms.add(activatingRealm);
				}
			}
		}

		// Process all realms
		for (AuthenticationRealm realm : deactivatingRealms) {
			realm.runtimeValidateDeactivate(deactivating);
		}
		for (AuthenticationRealm realm : activatingRealms.values()) {
			realm.runtimeValidateActivate(activating);
		}
		for (AuthenticationRealm realm : replacingRealms) {
			// Only the new object is called. The old object is not passed, only the two versions.
			realm.runtimeValidateReplace(deactivating, activating);
		}

		// Repeat for the potential deprecated LocalAdminAuthenticationRealm objects
		LocalAdminAuthenticationRealm activatingDeprecatedAdminRealm = null;
		LocalAdminAuthenticationRealm deactivatingDeprecatedAdminRealm = null;
		LocalAdminAuthenticationRealm replacingDeprecatedAdminRealm = null;

		for (Config config : activating.getConfigs()) {
			if (config instanceof LocalAdminAuthenticationRealm) {
				activatingDeprecatedAdminRealm = (LocalAdminAuthenticationRealm)config;
				// Only the first LocalAdminAuthenticationRealm in the new version is considered.
				break;
			}
		}

		for (Config config : deactivating.getConfigs()) {
			if (config instanceof LocalAdminAuthenticationRealm) {
				// If the old version also has one, the new object is moved from the added slot to
				// the replaced slot. That way exactly one of activate or replace is run for it.
				if (activatingDeprecatedAdminRealm == null) {
					deactivatingDeprecatedAdminRealm = (LocalAdminAuthenticationRealm) config;
				} else {
					replacingDeprecatedAdminRealm = activatingDeprecatedAdminRealm;
					activatingDeprecatedAdminRealm = null;
				}
			}
		}

		// Process all deprecated realm objects
		if(deactivatingDeprecatedAdminRealm != null) {
			deactivatingDeprecatedAdminRealm.runtimeValidateDeactivate(deactivating);
		}
		if(activatingDeprecatedAdminRealm != null) {
			activatingDeprecatedAdminRealm.runtimeValidateActivate(activating);
		}
		if(replacingDeprecatedAdminRealm != null) {
			replacingDeprecatedAdminRealm.runtimeValidateReplace(deactivating, activating);
		}
	}

	/**
	 * Validates every profile of the new version in getConfigs order, with no grouping by name.
	 */
	private void secureCommunicationProfileAuditActivate(Version activating) throws ConfigurationException {
		List<SecureCommunicationProfile> allProfiles = new ArrayList<>();
		for (SecureCommunicationProfile profile : getInstancesFromVersion(activating, allProfiles, SecureCommunicationProfile.class)) {
			profile.runtimeValidateActivate(activating);
		}
	}

	/**
	 * Validates every profile of the outgoing version in getConfigs order.
	 */
	private void secureCommunicationProfileAuditDeactivate(Version deactivating) throws ConfigurationException {
		List<SecureCommunicationProfile> allProfiles = new ArrayList<>();
		for (SecureCommunicationProfile profile : getInstancesFromVersion(deactivating, allProfiles, SecureCommunicationProfile.class)) {
			profile.runtimeValidateDeactivate(deactivating);
		}
	}

	/**
	 * Uses the same name-based split as authenticationRealmAuditReplace. Removals are validated
	 * first, then additions, then kept profiles, the last through runtimeValidateReplace on the
	 * new object only.
	 */
	private void secureCommunicationProfileAuditReplace(Version deactivating, Version activating)
	throws ConfigurationException {
		// Keep track of what was activating
		Map<String, SecureCommunicationProfile> activatingProfiles = new HashMap<>();
		List<SecureCommunicationProfile> deactivatingProfiles = new ArrayList<>();
		List<SecureCommunicationProfile> replacingProfiles = new ArrayList<>();

		// Homogenize lists of profiles that we're replacing
		for (Config config : activating.getConfigs()) {
			if (config instanceof SecureCommunicationProfile) {
				activatingProfiles.put(((SecureCommunicationProfile) config).name, (SecureCommunicationProfile) config);
			}
		}

		for (Config config : deactivating.getConfigs()) {
			if (config instanceof SecureCommunicationProfile) {
				SecureCommunicationProfile deactivatingProfile = (SecureCommunicationProfile) config;
				SecureCommunicationProfile activatingProfile = activatingProfiles.get(deactivatingProfile.name);
				if (activatingProfile == null) {
					deactivatingProfiles.add(deactivatingProfile);
				} else {
					activatingProfiles.remove(deactivatingProfile.name);
					replacingProfiles.add(activatingProfile);
				}
			}
		}

		// Process all profiles
		for (SecureCommunicationProfile profile : deactivatingProfiles) {
			profile.runtimeValidateDeactivate(deactivating);
		}
		for (SecureCommunicationProfile profile : activatingProfiles.values()) {
			profile.runtimeValidateActivate(activating);
		}
		for (SecureCommunicationProfile profile : replacingProfiles) {
			profile.runtimeValidateReplace(deactivating, activating);
		}
	}

	/**
	 * initValidationContext runs before runtimeValidateActivate, so the validation sees a prepared
	 * context. The context is returned even when the version has no group.
	 */
	private ValidationContext privilegeSettingsGroupAuditActivate(Version activating) throws ConfigurationException {
		PrivilegeSettingsGroup psg = getInstanceFromVersion(activating, PrivilegeSettingsGroup.class);
		ValidationContext validationContext = new ValidationContext();
		if (psg != null) {
			psg.initValidationContext(validationContext);
			psg.runtimeValidateActivate(validationContext, new DTMConfigDesc(activating));
		}
		return validationContext;
	}

	/**
	 * Only the first PrivilegeSettingsGroup of the outgoing version is validated. No context is
	 * created.
	 */
	private void privilegeSettingsGroupAuditDeactivate(Version deactivating) throws ConfigurationException {
		PrivilegeSettingsGroup psg = getInstanceFromVersion(deactivating, PrivilegeSettingsGroup.class);
		if (psg != null) {
			psg.runtimeValidateDeactivate(new DTMConfigDesc(deactivating));
		}
	}

	/**
	 * There are four cases. Both groups present: replace validation against the old one. Only new:
	 * activate validation. Only old: deactivate validation. Neither: nothing. The context is
	 * initialized only when a new group exists, so the role mapping audit gets an empty context if
	 * the group is removed or absent.
	 */
	private ValidationContext privilegeSettingsGroupAuditReplace(Version deactivating, Version activating)
	throws ConfigurationException {
		PrivilegeSettingsGroup oldPSG = getInstanceFromVersion(deactivating, PrivilegeSettingsGroup.class);
		PrivilegeSettingsGroup newPSG = getInstanceFromVersion(activating, PrivilegeSettingsGroup.class);
		DTMConfigDesc deactivatingConfigDesc = new DTMConfigDesc(deactivating);
		DTMConfigDesc activatingConfigDesc = new DTMConfigDesc(activating);
		ValidationContext validationContext = new ValidationContext();

		// As in the activate path, the context is initialized before the new group validates
		// against it.
		if((oldPSG != null) && (newPSG != null)) {
			newPSG.initValidationContext(validationContext);
			newPSG.runtimeValidateReplace(oldPSG, validationContext, deactivatingConfigDesc, activatingConfigDesc);
		} else if(newPSG != null) {
			newPSG.initValidationContext(validationContext);
			newPSG.runtimeValidateActivate(validationContext, activatingConfigDesc);
		} else if(oldPSG != null) {
			oldPSG.runtimeValidateDeactivate(deactivatingConfigDesc);
		}

		return validationContext;
	}

	/**
	 * Receives the context from privilegeSettingsGroupAuditActivate. When the version has no
	 * RoleToPrivilegeMappings, the context goes unused.
	 */
	private void roleToPrivilegeMappingsAuditActivate(
			ValidationContext validationContext, Version activating
	) throws ConfigurationException {
		RoleToPrivilegeMappings r2pm = getInstanceFromVersion(activating, RoleToPrivilegeMappings.class);
		if (r2pm != null) {
			r2pm.runtimeValidateActivate(validationContext, new DTMConfigDesc(activating));
		}
	}

	private void roleToPrivilegeMappingsAuditDeactivate(Version deactivating) throws ConfigurationException {
		RoleToPrivilegeMappings r2pm = getInstanceFromVersion(deactivating, RoleToPrivilegeMappings.class);
		if (r2pm != null) {
			r2pm.runtimeValidateDeactivate(new DTMConfigDesc(deactivating));
		}
	}

	/**
	 * Follows the same four cases as privilegeSettingsGroupAuditReplace. The shared context is
	 * passed only to the replace and activate validations.
	 */
	private void roleToPrivilegeMappingsAuditReplace(
			ValidationContext validationContext, Version deactivating, Version activating
	) throws ConfigurationException {
		RoleToPrivilegeMappings oldR2PM = getInstanceFromVersion(deactivating, RoleToPrivilegeMappings.class);
		RoleToPrivilegeMappings newR2PM = getInstanceFromVersion(activating, RoleToPrivilegeMappings.class);
		DTMConfigDesc deactivatingConfigDesc = new DTMConfigDesc(deactivating);
		DTMConfigDesc activatingConfigDesc = new DTMConfigDesc(activating);

		if((oldR2PM != null) && (newR2PM != null)) {
			newR2PM.runtimeValidateReplace(oldR2PM, validationContext, deactivatingConfigDesc, activatingConfigDesc);
		} else if (newR2PM != null) {
			newR2PM.runtimeValidateActivate(validationContext, activatingConfigDesc);
		} else if (oldR2PM != null) {
			oldR2PM.runtimeValidateDeactivate(deactivatingConfigDesc);
		}
	}

	/**
	 * Calls onActivate on every AuthenticationRealm, then on the first
	 * LocalAdminAuthenticationRealm if the version has one.
	 */
	private void authenticationRealmActivate(Version activating) {
		List<AuthenticationRealm> allRealms = new ArrayList<>();
		for (AuthenticationRealm realm : getInstancesFromVersion(activating, allRealms, AuthenticationRealm.class)) {
			realm.onActivate(activating);
		}
		LocalAdminAuthenticationRealm deprecatedAdminRealm =
			getInstanceFromVersion(activating, LocalAdminAuthenticationRealm.class);
		if(deprecatedAdminRealm != null) {
			deprecatedAdminRealm.onActivate(activating);
		}
	}

	/**
	 * Calls onDeactivate on every AuthenticationRealm, then on the first
	 * LocalAdminAuthenticationRealm if the version has one.
	 */
	private void authenticationRealmDeactivate(Version deactivating) {
		List<AuthenticationRealm> allRealms = new ArrayList<>();
		for (AuthenticationRealm realm : getInstancesFromVersion(deactivating, allRealms, AuthenticationRealm.class)) {
			realm.onDeactivate(deactivating);
		}
		LocalAdminAuthenticationRealm deprecatedAdminRealm =
			getInstanceFromVersion(deactivating, LocalAdminAuthenticationRealm.class);
		if(deprecatedAdminRealm != null) {
			deprecatedAdminRealm.onDeactivate(deactivating);
		}
	}

	/**
	 * Uses the same name-based split as the audit version. Kept realms, however, are stored as
	 * two-element arrays so onReplace can be given the old object.
	 */
	private void authenticationRealmReplace(Version deactivating, Version activating) {
		// Keep track of what was activating
		Map<String, AuthenticationRealm> activatingRealms = new HashMap<>();
		List<AuthenticationRealm> deactivatingRealms = new ArrayList<>();
		List<AuthenticationRealm[]>replacingRealms = new ArrayList<>();

		// Homogenize lists of realms that we're replacing
		for (Config config : activating.getConfigs()) {
			if (config instanceof AuthenticationRealm) {
				activatingRealms.put(((AuthenticationRealm) config).name, (AuthenticationRealm) config);
			}
		}

		for (Config config : deactivating.getConfigs()) {
			if (config instanceof AuthenticationRealm) {
				AuthenticationRealm deactivatingRealm = (AuthenticationRealm) config;
				AuthenticationRealm activatingRealm = activatingRealms.get(deactivatingRealm.name);
				if (activatingRealm == null) {
					deactivatingRealms.add(deactivatingRealm);
				} else {
					activatingRealms.remove(deactivatingRealm.name);
					replacingRealms.add(new AuthenticationRealm[] { deactivatingRealm, activatingRealm });
				}
			}
		}

		// Process realms
		for (AuthenticationRealm realm : deactivatingRealms) {
			realm.onDeactivate(deactivating);
		}
		for (AuthenticationRealm realm : activatingRealms.values()) {
			realm.onActivate(activating);
		}
		for (AuthenticationRealm[] realms : replacingRealms) {
			// The new realm handles the replacement and receives the old realm it supersedes.
			realms[1].onReplace(realms[0], deactivating, activating);
		}

		// Repeat for the potential deprecated LocalAdminAuthenticationRealm objects
		LocalAdminAuthenticationRealm activatingDeprecatedAdminRealm = null;
		LocalAdminAuthenticationRealm deactivatingDeprecatedAdminRealm = null;
		LocalAdminAuthenticationRealm replacingDeprecatedAdminRealm = null;
		LocalAdminAuthenticationRealm oldDeprecatedAdminRealm = null;

		for (Config config : activating.getConfigs()) {
			if (config instanceof LocalAdminAuthenticationRealm) {
				activatingDeprecatedAdminRealm = (LocalAdminAuthenticationRealm)config;
				break;
			}
		}

		for (Config config : deactivating.getConfigs()) {
			if (config instanceof LocalAdminAuthenticationRealm) {
				if (activatingDeprecatedAdminRealm == null) {
					deactivatingDeprecatedAdminRealm = (LocalAdminAuthenticationRealm) config;
				} else {
					// The new admin realm is moved to the replaced slot, so it gets onReplace and
					// not onActivate.
					replacingDeprecatedAdminRealm = activatingDeprecatedAdminRealm;
					activatingDeprecatedAdminRealm = null;
					oldDeprecatedAdminRealm = (LocalAdminAuthenticationRealm) config;
				}
			}
		}

		// Process all deprecated realm objects
		if(deactivatingDeprecatedAdminRealm != null) {
			deactivatingDeprecatedAdminRealm.onDeactivate(deactivating);
		}
		if(activatingDeprecatedAdminRealm != null) {
			activatingDeprecatedAdminRealm.onActivate(activating);
		}
		if(replacingDeprecatedAdminRealm != null) {
			replacingDeprecatedAdminRealm.onReplace(oldDeprecatedAdminRealm, deactivating, activating);
		}
	}

	/**
	 * Calls onActivate on every profile in the new version.
	 */
	private void secureCommunicationProfileActivate(Version activating) {
		List<SecureCommunicationProfile> allProfiles = new ArrayList<>();
		for (SecureCommunicationProfile profile : getInstancesFromVersion(activating, allProfiles, SecureCommunicationProfile.class)) {
			profile.onActivate(activating);
		}
	}

	/**
	 * Calls onDeactivate on every profile in the outgoing version.
	 */
	private void secureCommunicationProfileDeactivate(Version deactivating) {
		List<SecureCommunicationProfile> allProfiles = new ArrayList<>();
		for (SecureCommunicationProfile profile : getInstancesFromVersion(deactivating, allProfiles, SecureCommunicationProfile.class)) {
			profile.onDeactivate(deactivating);
		}
	}

	/**
	 * Splits profiles by name into removed, added and kept sets. Kept profiles are stored as
	 * old-new pairs, and onReplace is called on the new one with the old one.
	 */
	private void secureCommunicationProfileReplace(Version deactivating, Version activating) {
		// Keep track of what was activating
		Map<String, SecureCommunicationProfile> activatingProfiles = new HashMap<>();
		List<SecureCommunicationProfile> deactivatingProfiles = new ArrayList<>();
		List<SecureCommunicationProfile[]>replacingProfiles = new ArrayList<>();

		// Homogenize lists of profiles that we're replacing
		for (Config config : activating.getConfigs()) {
			if (config instanceof SecureCommunicationProfile) {
				activatingProfiles.put(((SecureCommunicationProfile) config).name, (SecureCommunicationProfile) config);
			}
		}

		for (Config config : deactivating.getConfigs()) {
			if (config instanceof SecureCommunicationProfile) {
				SecureCommunicationProfile deactivatingProfile = (SecureCommunicationProfile) config;
				SecureCommunicationProfile activatingProfile = activatingProfiles.get(deactivatingProfile.name);
				if (activatingProfile == null) {
					deactivatingProfiles.add(deactivatingProfile);
				} else {
					activatingProfiles.remove(deactivatingProfile.name);
					replacingProfiles.add(new SecureCommunicationProfile[] { deactivatingProfile, activatingProfile });
				}
			}
		}

		// Process all profiles
		for (SecureCommunicationProfile profile : deactivatingProfiles) {
			profile.onDeactivate(deactivating);
		}
		for (SecureCommunicationProfile profile : activatingProfiles.values()) {
			profile.onActivate(activating);
		}
		for (SecureCommunicationProfile[] profiles : replacingProfiles) {
			profiles[1].onReplace(profiles[0], deactivating, activating);
		}
	}

	/**
	 * Only the first PrivilegeSettingsGroup is activated. It receives a DTMConfigDesc wrapping the
	 * version, not the version itself.
	 */
	private void privilegeSettingsGroupActivate(Version activating) {
		PrivilegeSettingsGroup psg = getInstanceFromVersion(activating, PrivilegeSettingsGroup.class);
		if (psg != null) {
			psg.onActivate(new DTMConfigDesc(activating));
		}
	}

	private void privilegeSettingsGroupDeactivate(Version deactivating) {
		PrivilegeSettingsGroup psg = getInstanceFromVersion(deactivating, PrivilegeSettingsGroup.class);
		if (psg != null) {
			psg.onDeactivate(new DTMConfigDesc(deactivating));
		}
	}

	/**
	 * Same four cases as the audit replace. With neither group present, nothing is called.
	 */
	private void privilegeSettingsGroupReplace(Version deactivating, Version activating) {
		PrivilegeSettingsGroup oldPSG = getInstanceFromVersion(deactivating, PrivilegeSettingsGroup.class);
		PrivilegeSettingsGroup newPSG = getInstanceFromVersion(activating, PrivilegeSettingsGroup.class);
		DTMConfigDesc deactivatingConfigDesc = new DTMConfigDesc(deactivating);
		DTMConfigDesc activatingConfigDesc = new DTMConfigDesc(activating);

		if ((oldPSG != null) && (newPSG != null)) {
			newPSG.onReplace(oldPSG, deactivatingConfigDesc, activatingConfigDesc);
		} else if (newPSG != null) {
			newPSG.onActivate(activatingConfigDesc);
		} else if (oldPSG != null) {
			oldPSG.onDeactivate(deactivatingConfigDesc);
		}
	}

	/**
	 * Only the first RoleToPrivilegeMappings is activated. It receives a DTMConfigDesc wrapping
	 * the version.
	 */
	private void roleToPrivilegeMappingsActivate(Version activating) {
		RoleToPrivilegeMappings r2pm = getInstanceFromVersion(activating, RoleToPrivilegeMappings.class);
		if (r2pm != null) {
			r2pm.onActivate(new DTMConfigDesc(activating));
		}
	}

	private void roleToPrivilegeMappingsDeactivate(Version deactivating) {
		RoleToPrivilegeMappings r2pm = getInstanceFromVersion(deactivating, RoleToPrivilegeMappings.class);
		if (r2pm != null) {
			r2pm.onDeactivate(new DTMConfigDesc(deactivating));
		}
	}

	/**
	 * Same four cases as privilegeSettingsGroupReplace, applied to the role-to-privilege mappings.
	 */
	private void roleToPrivilegeMappingsReplace(Version deactivating, Version activating) {
		RoleToPrivilegeMappings oldR2PM = getInstanceFromVersion(deactivating, RoleToPrivilegeMappings.class);
		RoleToPrivilegeMappings newR2PM = getInstanceFromVersion(activating, RoleToPrivilegeMappings.class);
		DTMConfigDesc deactivatingConfigDesc = new DTMConfigDesc(deactivating);
		DTMConfigDesc activatingConfigDesc = new DTMConfigDesc(activating);

		if ((oldR2PM != null) && (newR2PM != null)) {
			newR2PM.onReplace(oldR2PM, deactivatingConfigDesc, activatingConfigDesc);
		} else if (newR2PM != null) {
			newR2PM.onActivate(activatingConfigDesc);
		} else if (oldR2PM != null) {
			oldR2PM.onDeactivate(deactivatingConfigDesc);
		}
	}

	/**
	 * Returns the first configuration of the version that is an instance of the wanted class, or null.
	 */
	private <T extends Configuration> T getInstanceFromVersion(Version version, Class<? extends T> wantClass) {
		// isAssignableFrom lets subclasses of wantClass match too. The cast cannot fail once that
		// check passes. Example: with configs [X, P1, P2] where P1 and P2 match, P1 is returned
		// and P2 is ignored.
		for (Config config : version.getConfigs()) {
			if (wantClass.isAssignableFrom(config.getClass())) {
				return wantClass.cast(config);
			}
		}
		return null;
	}

	/**
	 * Adds all configurations of the version that are instances of the wanted class to the given list.
	 */
	private <T> List<T> getInstancesFromVersion(Version version, List<T> configList, Class<? extends T> wantClass) {
		// Appends to the caller's list and returns that same list. That is why the sync helpers
		// can call sort on the result and then loop over their own list variable.
		for (Config config : version.getConfigs()) {
			if (wantClass.isAssignableFrom(config.getClass())) {
				configList.add(wantClass.cast(config));
			}
		}
		return configList;
	}

	// Helpers that bring the runtime security registries in line with the
	// activated, deactivated or replaced configuration.

	private void syncWithRuntimeRealmStateActivate(Version version) {
		// Adds every profile to the secure communication registry. Each add is in its own try, so
		// a failed profile is logged and the rest are still added.
		List<SecureCommunicationProfile> allProfiles = new ArrayList<>();
		for (SecureCommunicationProfile profile : getInstancesFromVersion(version, allProfiles, SecureCommunicationProfile.class)) {
			try {
				SecureCommunicationConfigRegistry.getInstance().addConfig(profile);
			} catch(SecurityRuntimeException e) {
				DEBUG_LOGGER.debug("Internal error adding secure profile configuration to registry: {}", e.getMessage(), e);
			}
		}
		TrustedHosts trustedHosts = getInstanceFromVersion(version, TrustedHosts.class);
		if(trustedHosts != null) {
			// The trusted hosts and role map of the first matching object are registered under the
			// version's groupId. Deactivation and replacement use the same key.
			ShiroRealmRegistry.getInstance().getTrustedHostsManager()
				.onActivate(version.groupId, trustedHosts.hosts);
		}
		RoleToPrivilegeMappings r2pm = getInstanceFromVersion(version, RoleToPrivilegeMappings.class);
		if(r2pm != null) {
			ShiroRealmRegistry.getInstance()
				.getRoleManager().onActivate(version.groupId, r2pm.getRoleMap());
		}
		// Boolean ordering puts false before true, and List.sort is stable. Example: [F1, L, F2],
		// where F1 and F2 are FallbackUsingRealmConfig, becomes [L, F1, F2], so L is added before
		// the realms that use it.
		List<RealmConfig> allRealms = new ArrayList<>();
		// A realm that others fall back on (a local or LDAP realm) is added before them.
		getInstancesFromVersion(version, allRealms, RealmConfig.class)
			.sort(Comparator.comparing(realm -> realm instanceof FallbackUsingRealmConfig));
		for (RealmConfig realm : allRealms) {
			try {
				// A SecurityRuntimeException for one realm is logged at debug level, and the
				// remaining realms are still added.
				ShiroRealmRegistry.getInstance().addRealm(realm);
			} catch(SecurityRuntimeException e) {
				DEBUG_LOGGER.debug("Internal error adding realm to registry: {}", e.getMessage(), e);
			}
		}
	}

	/**
	 * Removes profiles, trusted hosts, the role map and realms in the same order activation adds
	 * them. No exception is caught here.
	 */
	private void syncWithRuntimeRealmStateDeactivate(Version version) {
		List<SecureCommunicationProfile> allProfiles = new ArrayList<>();
		for (SecureCommunicationProfile profile : getInstancesFromVersion(version, allProfiles, SecureCommunicationProfile.class)) {
			SecureCommunicationConfigRegistry.getInstance().removeConfig(profile);
		}
		TrustedHosts trustedHosts = getInstanceFromVersion(version, TrustedHosts.class);
		if(trustedHosts != null) {
			// Only the groupId is passed; the host list is not needed to remove the entry.
			ShiroRealmRegistry.getInstance().getTrustedHostsManager()
				.onDeactivate(version.groupId);
		}
		RoleToPrivilegeMappings r2pm = getInstanceFromVersion(version, RoleToPrivilegeMappings.class);
		if(r2pm != null) {
			ShiroRealmRegistry.getInstance().getRoleManager().onDeactivate(version.groupId);
		}
		List<RealmConfig> allRealms = new ArrayList<>();
		for (RealmConfig realm : getInstancesFromVersion(version, allRealms, RealmConfig.class)) {
			ShiroRealmRegistry.getInstance().removeRealm(realm);
		}
	}

	/**
	 * Works out the difference between the two versions for each registry. Names only in the old
	 * version are removed, names only in the new one are added, and names in both are updated in
	 * place, not removed and re-added.
	 */
	private void syncWithRuntimeRealmStateReplace(Version deactivating, Version activating) {
		List<SecureCommunicationProfile> allOldProfiles = new ArrayList<>();
		Map<String,SecureCommunicationProfile> oldProfilesByName = new HashMap<>();
		for (SecureCommunicationProfile profile : getInstancesFromVersion(deactivating, allOldProfiles, SecureCommunicationProfile.class)) {
			// Keyed by getName(). If two profiles share a name, the later one replaces the earlier
			// in the map.
			oldProfilesByName.put(profile.getName(), profile);
		}
		List<SecureCommunicationProfile> allNewProfiles = new ArrayList<>();
		Map<String,SecureCommunicationProfile> newProfilesByName = new HashMap<>();
		for (SecureCommunicationProfile profile : getInstancesFromVersion(activating, allNewProfiles, SecureCommunicationProfile.class)) {
			newProfilesByName.put(profile.getName(), profile);
		}
		// Removals run before additions and updates.
		for(Map.Entry<String, SecureCommunicationProfile> oldEnt : oldProfilesByName.entrySet()) {
			if(!newProfilesByName.containsKey(oldEnt.getKey())) {
				SecureCommunicationConfigRegistry.getInstance().removeConfig(oldEnt.getValue());
			}
		}
		for(Map.Entry<String, SecureCommunicationProfile> newEnt : newProfilesByName.entrySet()) {
			try {
				if(!oldProfilesByName.containsKey(newEnt.getKey())) {
					SecureCommunicationConfigRegistry.getInstance().addConfig(newEnt.getValue());
				} else {
					// A profile present in both versions is updated with the new object.
					SecureCommunicationConfigRegistry.getInstance().updateConfig(newEnt.getValue());
				}
			} catch(SecurityRuntimeException e) {
				DEBUG_LOGGER.debug("Internal error adding secure profile configuration to registry: {}", e.getMessage(), e);
			}
		}
		TrustedHosts oldTrustedHosts = getInstanceFromVersion(deactivating, TrustedHosts.class);
		TrustedHosts newTrustedHosts = getInstanceFromVersion(activating, TrustedHosts.class);
		// If only the old version has TrustedHosts, they are deactivated under the old groupId. If
		// the new version has them, onReplace runs under the new groupId even when the old version
		// had none. If neither has them, nothing changes.
		if(oldTrustedHosts != null && newTrustedHosts == null) {
			ShiroRealmRegistry.getInstance().getTrustedHostsManager()
				.onDeactivate(deactivating.groupId);
		} else if (newTrustedHosts != null) {
			ShiroRealmRegistry.getInstance().getTrustedHostsManager()
				.onReplace(activating.groupId, newTrustedHosts.hosts);
		}

		RoleToPrivilegeMappings oldR2PM = getInstanceFromVersion(deactivating, RoleToPrivilegeMappings.class);
		RoleToPrivilegeMappings newR2PM = getInstanceFromVersion(activating, RoleToPrivilegeMappings.class);
		// Same three-way handling as trusted hosts, applied to the role map.
		if(oldR2PM != null && newR2PM == null) {
			ShiroRealmRegistry.getInstance().getRoleManager().onDeactivate(deactivating.groupId);
		} else if (newR2PM != null) {
			ShiroRealmRegistry.getInstance()
				.getRoleManager().onReplace(activating.groupId, newR2PM.getRoleMap());
		}

		List<RealmConfig> allOldRealms = new ArrayList<>();
		// A plain HashMap is enough for the old realms, because only name lookups and removals use
		// it.
		Map<String,RealmConfig> oldRealmsByName = new HashMap<>();
		for (RealmConfig realm : getInstancesFromVersion(deactivating, allOldRealms, RealmConfig.class)) {
			oldRealmsByName.put(realm.getName(), realm);
		}
		List<RealmConfig> allNewRealms = new ArrayList<>();
		Map<String,RealmConfig> newRealmsByName = new LinkedHashMap<>();
		// As on activation, a realm that others fall back on is added or updated before them.
		getInstancesFromVersion(activating, allNewRealms, RealmConfig.class)
			.sort(Comparator.comparing(realm -> realm instanceof FallbackUsingRealmConfig));
		for (RealmConfig realm : allNewRealms) {
			newRealmsByName.put(realm.getName(), realm);
		}
		// Old realms whose names are missing from the new version are removed before any realm is
		// added or updated.
		for(Map.Entry<String, RealmConfig> oldEnt : oldRealmsByName.entrySet()) {
			if(!newRealmsByName.containsKey(oldEnt.getKey())) {
				ShiroRealmRegistry.getInstance().removeRealm(oldEnt.getValue());
			}
		}
		for(Map.Entry<String, RealmConfig> newEnt : newRealmsByName.entrySet()) {
			try {
				// For a kept name, the realm already in the registry under that name must be a
				// ConfigManagedRealm. It is updated in place with the new config, and only a
				// SecurityRuntimeException is caught and logged.
				if(!oldRealmsByName.containsKey(newEnt.getKey())) {
					ShiroRealmRegistry.getInstance().addRealm(newEnt.getValue());
				} else {
					((ConfigManagedRealm)ShiroRealmRegistry.getInstance()
						.getRealm(newEnt.getKey())).update(newEnt.getValue());
				}
			} catch(SecurityRuntimeException e) {
				DEBUG_LOGGER.debug("Internal error adding realm to registry: {}", e.getMessage(), e);
			}
		}
	}
}
