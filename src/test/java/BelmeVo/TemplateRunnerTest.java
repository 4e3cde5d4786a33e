package BelmeVo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TemplateRunnerTest {
    // Renders as the runner does; returns the printed text and the feed.
    static String[] run(String template, String sql, String... inputs) throws CommandException {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (String input : inputs)
            map.put(input.substring(0, input.indexOf('=')), input.substring(input.indexOf('=') + 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream feed = new ByteArrayOutputStream();
        TemplateRunner.render(template, sql, map, out, feed);
        return new String[] { out.toString(), feed.toString() };
    }

    static final String SELECT = "<rsb:select value=\"[color]\"><rsb:case value=\"red\">R</rsb:case>"
            + "<case value=\"[fav]\">F</case><rsb:default>D</rsb:default><arc:case value=\"blue\">B</arc:case></rsb:select>";

    @Test
    void selectRunsEveryMatchingCaseAndDefaultOnlyWhenNoneMatch() throws Exception {
        assertEquals("RF", run(SELECT, null, "color=red", "fav=red")[0]);
        assertEquals("B", run(SELECT, null, "color=blue", "fav=red")[0]);
        assertEquals("D", run(SELECT, null, "color=green", "fav=red")[0]);
        String attr = "<switch attr=\"out.kind\"><case value=\"news\">N</case><default>D</default></switch>"
                + "<switch attr=\"kind\"><case value=\"x\">X</case></switch>";
        assertEquals("NX", run(attr, null, "kind=x", "out.kind=news")[0]);
    }

    @Test
    void elementsAreCheckedWhenParsed() {
        CommandException e = assertThrows(TemplateException.class,
                () -> run("<rsb:select value=\"a\" attr=\"b\">\n</rsb:select>", null));
        assertEquals("rsb:select at line 1: Both value OR attr cannot be specified for rsb:select.", e.getMessage());
        e = assertThrows(TemplateException.class, () -> run("a\n\n<rsb:push item=\"x\" color=\"red\"/>", null));
        assertEquals("rsb:push at line 3: Unknown attribute color.", e.getMessage());
        e = assertThrows(TemplateException.class, () -> run("<select value=\"a\">\n<case value=\"a\">", null));
        assertEquals("case at line 2: Missing </case>.", e.getMessage());
    }

    @Test
    void printEvaluatesUnlessLiteralAndCopiesToFeed() throws Exception {
        String[] r = run("Hi [name][missing] <b>[x</b> <rsb:print literal=\"true\">[name]</rsb:print>"
                + "<api:print printtofeed=\"true\">[name]!</api:print>", null, "name=Bob");
        assertEquals("Hi Bob <b>[x</b> [name]Bob!", r[0]);
        assertEquals("Bob!", r[1]);
    }

    @Test
    void pushSendsItemAndPutsTitleAndDescriptionBack() throws Exception {
        String[] r = run("<rsb:push item=\"out\" title=\"T [name]\" desc=\"D\" meta=\"m\" encoding=\"CDATA\"/>"
                + "<push item=\"out\">body</push>[out.rss:title][out.rss:description].", null,
                "name=Bob", "out.rss:title=Old", "m.author=Ann");
        assertEquals("bodyOld.", r[0]);
        assertEquals("[item out]\nrss:title: T Bob\nrss:description: D\n_cdata_description: true\n"
                + "[meta m]\nauthor: Ann\n\n"
                + "[item out]\nrss:title: Old\n_cdata_description: true\nrss:description: Ym9keQ==\n\n", r[1]);
        CommandException e = assertThrows(TemplateException.class, () -> run("\n<push item=\"[name]\"/>", null, "name=nope"));
        assertEquals("push at line 2: No such item nope", e.getMessage());
    }

    @Test
    void queryNamespaceGivesTheStatementsParts() throws Exception {
        assertEquals("orders|id = @id|id = '7'", run("[_query.table]|[_query.criteria]|[_query.ResolvedCriteria]",
                "SELECT a FROM orders WHERE id = @id", "id=7")[0]);
    }
}
