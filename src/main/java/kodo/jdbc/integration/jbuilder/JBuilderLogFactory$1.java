/*
 * Declares an empty package-private class that has no members.
 */
package kodo.jdbc.integration.jbuilder;

class JBuilderLogFactory$1 {
}
