package com.tibco.ep.dtm.ha;

/**
 * Factory of a custom partition mapper, named in a static data distribution policy. It is built
 * through its no-argument constructor, and must be a plain (not managed) Java object.
 */
public interface MapperFactory
{
    /**
     * Checks that the mapper can be installed.
     *
     * @param availabilityZone the zone of the policy
     * @param className class the mapper partitions
     * @param factoryName this factory's class name
     * @param value the configured mapper value
     * @throws HighAvailabilityException if the mapper cannot be installed
     */
    void auditMapper(AvailabilityZone availabilityZone, String className, String factoryName, String value)
        throws HighAvailabilityException;

    /**
     * Installs the mapper of a class.
     *
     * @param availabilityZone the zone of the policy
     * @param className class the mapper partitions
     * @param factoryName this factory's class name
     * @param value the configured mapper value
     * @throws HighAvailabilityException if the mapper cannot be installed
     */
    void installMapper(AvailabilityZone availabilityZone, String className, String factoryName, String value)
        throws HighAvailabilityException;
}
