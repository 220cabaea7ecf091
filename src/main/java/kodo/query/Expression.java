package kodo.query;

/**
 * Marker for a boolean expression in a parsed query, made by an
 * {@link ExpressionFactory}.
 */
public interface Expression
{
}
