/*
 * Declares an empty package-private class with no fields or methods.
 */
package kodo.jdbc.integration.eclipse;

class EnhancerBuilder$1 {}
