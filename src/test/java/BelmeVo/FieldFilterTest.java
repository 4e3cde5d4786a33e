/*
 * Runs FieldFilter on one qualified name that has both arguments and an alias. transformColumn
 * keeps the arguments only for TVF references and keeps the full name and alias in both cases
 * shown, while keepColumn drops only JoinPart references.
 */
package BelmeVo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FieldFilterTest {
    private final QualifiedName column = QualifiedName.builder("cat", "sch", "f")
            .withArguments(new Object[] {"1", "2"}).withAlias("a").build();

    @Test
    void onlyTableValuedFunctionsKeepTheirArguments() {
        QualifiedName tvf = new FieldFilter().transformColumn(column, ReferenceKind.TVF);
        assertArrayEquals(new Object[] {"1", "2"}, tvf.getArguments());
        // The full name joins catalog, schema and name with dots.
        assertEquals("cat.sch.f", tvf.getFullName());
        assertEquals("a", tvf.getAlias());

        QualifiedName plain = new FieldFilter().transformColumn(column, ReferenceKind.Column);
        // For a plain column the arguments come back as null, not as an empty array.
        assertNull(plain.getArguments());
        assertEquals("a", plain.getAlias());
    }

    @Test
    void joinPartsAreDroppedAndTheRestKept() {
        assertFalse(new FieldFilter().keepColumn(column, ReferenceKind.JoinPart));
        assertTrue(new FieldFilter().keepColumn(column, ReferenceKind.Column));
        assertTrue(new FieldFilter().keepColumn(column, ReferenceKind.TVF));
    }
}
