package BelmeVo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Appends lines to the Logfile of a connection; a line is written when its level is at most
 * Verbosity (1 by default).
 */
public class JobLogger {
    private final String file;
    private final int verbosity;

    public JobLogger(String file, int verbosity) {
        this.file = file;
        this.verbosity = verbosity;
    }

    /**
     * Synchronized so that lines from concurrent callers of one logger are appended whole and one
     * at a time.
     */
    public synchronized void log(int level, LogCategory category, String text) {
        // With Verbosity 1, levels 0 and 1 are written and level 2 is dropped.
        if (level > verbosity)
            return;
        String line = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " [" + category + "] " + text + System.lineSeparator();
        try {
            // The file is opened, and created if absent, for each line, so it may be moved or
            // deleted between lines.
            Files.write(Paths.get(file), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            // A log that cannot be written does not fail the command it describes.
        }
    }
}
