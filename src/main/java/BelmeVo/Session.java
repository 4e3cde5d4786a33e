package BelmeVo;

// The session a statement runs in; its trace's label is null for none.
public class Session {
    private final Trace trace = new Trace();

    public Trace getTrace() {
        return trace;
    }

    public static class Trace {
        private String label;

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
