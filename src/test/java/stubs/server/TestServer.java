package stubs.server;

import java.io.File;

/** The one replacement server of the test JVM, on port 443 as the app expects. */
public class TestServer {
    private static ReplacementServer server;

    public static synchronized ReplacementServer get() throws Exception {
        if (server == null) {
            File dropbox = new File("target/dropbox/Docs");
            dropbox.mkdirs();
            java.nio.file.Files.write(new File(dropbox, "letter.txt").toPath(), "Dear customer".getBytes("UTF-8"));
            server = new ReplacementServer(new File("target/server"), 443, dropbox.getParentFile()).start();
            server.analysisDelayMillis = 200;
        }
        return server;
    }
}
