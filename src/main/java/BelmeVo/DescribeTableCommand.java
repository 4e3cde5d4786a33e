/*
 * Answers a describe-table request by pushing one row of column metadata per column into the
 * command context. execute validates the registry settings, stores whether arrays are exposed as
 * child tables in a field that addColumns then reads, and brackets addColumns with
 * SerializationHelper.begin and end. addColumns takes the first table matching the TableName
 * parameter and gets its data columns from ColumnBuilder. It then appends Partition, Offset,
 * Timestamp and index columns according to the table's array depth, and writes each column's
 * fields followed by pushRow.
 */
package BelmeVo;

import java.util.ArrayList;

public class DescribeTableCommand implements SqlCommand {
    /**
     * addColumns relies on execute having set this before it runs.
     */
    private boolean arraysAsChildTables;

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void execute(CommandContext ctx) throws CommandException {
        ConnectionContext conn = (ConnectionContext) ctx.getAttribute("connection");

        KafkaSettings.validateSchemaRegistryOnly(conn, true);

        arraysAsChildTables = KafkaSettings.validateRegistryArraysAsChildTables(conn);

        SerializationHelper.begin(ctx);
        try {
            addColumns(conn, ctx);
        } finally {
            SerializationHelper.end();
        }
    }

    private void addColumns(ConnectionContext conn, CommandContext ctx) throws CommandException {
        String catalog = conn.getCatalog();
        String schema = conn.getSchema();
        boolean exposeQueueMeta = StringUtil.toBoolean(conn.getProperty("ExposeQueueMetadataColumns"), true);
        boolean useNativeTypes = StringUtil.toBoolean(conn.getProperty("SupportNativeDataType"), false);
        TableInfo table;
        try {
            // Only the first match is described, and no match returns without pushing any row.
            // Lookup failures are rethrown through ExceptionFactory.wrap.
            TableInfo[] tlist = conn.getTables(catalog, schema, ctx.getParameter("TableName"));

            if (tlist.length == 0) {
                return;
            }
            table = tlist[0];
        } catch (Exception ex) {
            throw ExceptionFactory.wrap(ex);
        }

        ColumnLayout layout = ColumnLayout.fromTable(table);
        ColumnBuilder.Result built = ColumnBuilder.create(conn, ctx).build(table);
        ArrayList names = built.columns;

        // Top-level tables get the three metadata columns when either setting asks for them, so
        // child-table mode adds them even if ExposeQueueMetadataColumns is false.
        if (layout.getDepth() == 0) {
            // With four built columns baseCount is 4, so Partition and Offset land at indexes 4
            // and 5.
            int baseCount = names.size();
            if (arraysAsChildTables || exposeQueueMeta) {
                names.add(new ColumnSpec("Partition", "integer").markStandard());
                names.add(new ColumnSpec("Offset", "long").markStandard());
                names.add(new ColumnSpec("Timestamp", "long").markStandard());
            }
            // With child tables for arrays, Partition and Offset together form the key; baseCount
            // is their starting index.
            if (arraysAsChildTables) {
                ((ColumnSpec) names.get(baseCount)).markKey();
                ((ColumnSpec) names.get(baseCount + 1)).markKey();
            }
        } else if (layout.getDepth() == 1) {
            // A first-level array table is keyed by ArrayIndex and links Partition and Offset to
            // the parent table named by the layout.
            String refName = ((ArrayLayout) layout).parentName;
            names.add(new ColumnSpec("ArrayIndex", "integer").markKey());
            names.add(new ColumnSpec("Partition", "integer").referTo(refName));
            names.add(new ColumnSpec("Offset", "long").referTo(refName));
            names.add(new ColumnSpec("Timestamp", "long").markStandard());
        } else if (layout.getDepth() >= 2) {
            // Deeper arrays link through ParentIndex to the parent's ArrayIndex instead, and
            // Partition and Offset become plain standard columns.
            String refName = ((ArrayLayout) layout).parentName;
            names.add(new ColumnSpec("ArrayIndex", "integer").markKey());
            names.add(new ColumnSpec("ParentIndex", "integer").referToColumn(refName, "ArrayIndex"));
            names.add(new ColumnSpec("Partition", "integer").markStandard());
            names.add(new ColumnSpec("Offset", "long").markStandard());
            names.add(new ColumnSpec("Timestamp", "long").markStandard());
        }

        String fmtName = SerializationHelper.formatName(built.format);
        String keyFmtName = SerializationHelper.formatName(built.keyFormat);
        // For array child tables whose value format resolves to AUTO, the key format name is
        // reported as the format and AUTO as the key format.
        if (layout.getDepth() > 0 && "AUTO".equals(fmtName)) {
            fmtName = keyFmtName;
            keyFmtName = "AUTO";
        }

        // Fields are set per column and pushRow emits them as one row. SystemDataType, the numeric
        // fields, IsKey and References are set only when their condition holds.
        for (ColumnSpec cs : (ArrayList<ColumnSpec>) names) {
            String typeName = cs.type;
            // KafkaAggregate columns are reported with data type string.
            if (typeName.equals("KafkaAggregate")) {
                typeName = "string";
            }
            if (useNativeTypes) {
                ctx.setField("SystemDataType", cs.nativeType);
            }
            if (typeName.equals("decimal")) {
                ctx.setField("NumericScale", "" + cs.scale);
                ctx.setField("NumericPrecision", "" + cs.precision);
            }
            // Key columns are also required; non-key columns get IsRequired false and no IsKey
            // field.
            if (cs.isKey) {
                ctx.setField("IsKey", "true");
                ctx.setField("IsRequired", "true");
            } else {
                ctx.setField("IsRequired", "false");
            }
            if (!StringUtil.isEmpty(cs.references)) {
                ctx.setField("References", cs.references);
            }
            ctx.setField("ColumnName", cs.name);
            ctx.setField("DataTypeName", typeName);
            ctx.setField("TableName", table.getName());
            ctx.setField("BaseSchemaName", schema);
            ctx.setField("BaseCatalogName", catalog);
            ctx.setField("Description", cs.description);
            ctx.setField("IsStandardColumn", cs.standard ? "true" : "false");
            // Only top-level columns other than Offset, compared ignoring case, are insertable,
            // and no column is updateable.
            boolean insertableColumn = layout.getDepth() == 0 && !StringUtil.equalsIgnoreCase(cs.name, "Offset");
            ctx.setField("IsUpdateable", "false");
            ctx.setField("IsInsertable", insertableColumn ? "true" : "false");
            ctx.setField("other:aggregate", cs.aggregate);
            ctx.setField("other:resolvedformat", fmtName);
            ctx.setField("other:resolvedkeyformat", keyFmtName);
            ctx.setField("other:inkey", cs.inKey ? "true" : "false");
            ctx.pushRow();
        }
    }
}
