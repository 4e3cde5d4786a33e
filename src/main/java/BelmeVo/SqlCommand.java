package BelmeVo;

/**
 * A command run against a connection: it reads its inputs from the context and writes its result
 * rows there.
 */
public interface SqlCommand {
    String getName();

    void execute(CommandContext ctx) throws CommandException;
}
