package kodo.manage;

/**
 * Neither management nor profiling.
 */
public class ManagementConfigurationNone
    extends AbstractManagementConfiguration {
}
