/*
 * Declares an empty package-private class with no members at all.
 */
package kodo.jdbc.ide.meta;

class MappingInfoManager$1 {
}
