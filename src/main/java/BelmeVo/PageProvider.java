package BelmeVo;

/**
 * Carries a paged query's state from one page to the next: a reader sets the next page, and the
 * caller runs the query again with it as rows@next until a page sets none.
 */
public class PageProvider {
    private String nextPage;

    public String getNextPage() {
        return nextPage;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }
}
