package BelmeVo;

/**
 * A possibly qualified name (catalog.schema.name) with an alias and, for table-valued functions,
 * arguments.
 */
public class QualifiedName {
    private final String catalog;
    private final String schema;
    private final String name;
    private Object[] arguments;
    private String alias;

    private QualifiedName(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    public static Builder builder(String catalog, String schema, String name) {
        return new Builder(new QualifiedName(catalog, schema, name));
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public String getAlias() {
        return alias;
    }

    // The non-empty parts joined by dots.
    public String getFullName() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] {catalog, schema, name}) {
            if (!StringUtil.isEmpty(part))
                sb.append(sb.length() > 0 ? "." : "").append(part);
        }
        return sb.toString();
    }

    public static class Builder {
        private final QualifiedName result;

        private Builder(QualifiedName result) {
            this.result = result;
        }

        public Builder withArguments(Object[] arguments) {
            result.arguments = arguments;
            return this;
        }

        public Builder withAlias(String alias) {
            result.alias = alias;
            return this;
        }

        public QualifiedName build() {
            return result;
        }
    }
}
