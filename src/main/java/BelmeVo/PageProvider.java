package BelmeVo;

// The next page a reader sets; the caller runs again with it as rows@next until none is set.
public class PageProvider {
    /**
     * null means no further page, which ends the caller's loop.
     */
    private String nextPage;

    public String getNextPage() {
        return nextPage;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }
}
