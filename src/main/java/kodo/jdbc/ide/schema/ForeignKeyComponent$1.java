package kodo.jdbc.ide.schema;

// default access class
class ForeignKeyComponent$1
{
}
