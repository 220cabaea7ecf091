/*
 * Declares an empty package-private class with no fields or methods.
 */
package kodo.meta;

class QueryMetaDataSerializer$1
{
}
