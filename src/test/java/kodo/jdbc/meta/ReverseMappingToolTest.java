package kodo.jdbc.meta;

import java.sql.Types;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Classes and mappings made from a schema.
 */
public class ReverseMappingToolTest {

    private static Table table(Schema schema, String name) {
        Table table = schema.addTable(name);
        Column id = table.addColumn("ID");
        id.setType(Types.BIGINT);
        id.setNotNull(true);
        table.addPrimaryKey().addColumn(id);
        return table;
    }

    @Test
    public void testReverseMap() {
        SchemaGroup group = new SchemaGroup();
        Schema schema = group.addSchema("PUBLIC");
        Table person = table(schema, "PERSON");
        person.addColumn("FULL_NAME").setType(Types.VARCHAR);
        Table phone = table(schema, "PHONE_NUMBER");
        Column ref = phone.addColumn("PERSON_ID");
        ref.setType(Types.BIGINT);
        ForeignKey fk = phone.addForeignKey("F_PERSON");
        fk.join(ref, person.getColumn("ID"));

        ReverseMappingTool tool = new ReverseMappingTool
            (MappingToolTest.newConfiguration("reverse"));
        tool.setPackageName("rev");
        assertEquals(2, tool.reverseMap(group).length);

        ClassMapping personMapping = tool.getClassMapping(person);
        assertEquals("rev.Person", personMapping.getDescribedType().getName());
        assertEquals(kodo.meta.ClassMetaData.ID_APPLICATION,
            personMapping.getIdentityType());
        assertTrue(personMapping.getDeclaredFieldMapping("fullName")
            instanceof ValueFieldMapping);
        assertTrue(personMapping.getDeclaredFieldMapping("phoneNumbers")
            instanceof OneToManyFieldMapping);
        ClassMapping phoneMapping = tool.getClassMapping(phone);
        assertEquals("rev.PhoneNumber", phoneMapping.getDescribedType().
            getName());
        assertTrue(phoneMapping.getDeclaredFieldMapping("person")
            instanceof OneToOneFieldMapping);
        assertEquals(Long.class, tool.getFieldType(ref, false));
    }

    @Test
    public void testFieldAddedAfterResolve() {
        SchemaGroup group = new SchemaGroup();
        Schema schema = group.addSchema("PUBLIC");
        Table person = table(schema, "PERSON");
        person.addColumn("FULL_NAME").setType(Types.VARCHAR);
        ReverseMappingTool tool = new ReverseMappingTool
            (MappingToolTest.newConfiguration("reverseadd"));
        tool.setPackageName("revadd");
        tool.reverseMap(group);
        ClassMapping mapping = tool.getClassMapping(person);
        mapping.resolve();
        int count = mapping.getFieldMappings().length;

        // a field added to the resolved mapping is found after resolving again
        Column age = person.addColumn("AGE");
        age.setType(Types.INTEGER);
        ValueFieldMapping field = new ValueFieldMapping(tool.newFieldMetaData
            ("age", int.class, mapping));
        field.setColumn(age);
        tool.addFieldMapping(field, mapping);
        mapping.resolve();
        assertEquals(count + 1, mapping.getFieldMappings().length);
        assertEquals("age", mapping.getFieldMapping("age").getName());
        assertEquals("fullName", mapping.getFieldMapping("fullName").getName());
    }
}
