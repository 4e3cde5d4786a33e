package BelmeVo;

import java.sql.Types;

/**
 * Column type names and their JDBC types. The first name listed for a type is the one reported.
 */
public class SqlTypes {
    /**
     * Each row holds the JDBC type first, then its names. If a name were listed twice, the earlier
     * row would win.
     */
    private static final Object[][] TYPES = {
        {Types.VARCHAR, "string", "varchar", "nvarchar", "char", "text"},
        {Types.INTEGER, "integer", "int"},
        {Types.BIGINT, "long", "bigint"},
        {Types.SMALLINT, "smallint", "short"},
        {Types.TINYINT, "tinyint"},
        {Types.BOOLEAN, "boolean", "bool", "bit"},
        {Types.DOUBLE, "double"},
        {Types.FLOAT, "float", "real"},
        {Types.DECIMAL, "decimal", "numeric"},
        {Types.DATE, "date"},
        {Types.TIME, "time"},
        {Types.TIMESTAMP, "datetime", "timestamp"},
        {Types.VARBINARY, "binary", "varbinary", "bytes"},
    };

    // A size such as varchar(20) is ignored; an unknown name is a string.
    public static int toJdbcType(String typeName) {
        // Everything from the first '(' on is dropped, so "decimal(10,2)" is looked up as
        // "decimal".
        String name = typeName.replaceAll("\\(.*", "").trim();
        for (Object[] type : TYPES)
            for (int i = 1; i < type.length; i++)
                if (name.equalsIgnoreCase((String) type[i]))
                    return (Integer) type[0];
        return Types.VARCHAR;
    }

    public static String typeName(int jdbcType) {
        for (Object[] type : TYPES)
            if ((Integer) type[0] == jdbcType)
                return (String) type[1];
        // A JDBC type missing from the table is reported as string.
        return "string";
    }
}
