/*
 * Parses metadata into a SchemaGroup and can delay constraint resolution until resolveConstraints
 * is called.
 */
package kodo.jdbc.schema;

import com.belridex.meta.MetaDataParser;

/**
 * <p>Interface to schema parsing facility.</p>
 *
 * @nojavadoc
 */
public interface SchemaParser
        extends MetaDataParser {
    public boolean getDelayConstraintResolve();

    public void setDelayConstraintResolve(boolean flag);

    public SchemaGroup getSchemaGroup();

    public void setSchemaGroup(SchemaGroup schemagroup);

    public void resolveConstraints();
}
