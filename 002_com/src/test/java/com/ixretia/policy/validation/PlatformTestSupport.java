package com.ixretia.policy.validation;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stubs.platform.PlatformServer;

/**
 * Runs the platform stand-in with the server part plugged in, on a free loopback port, over a folder of
 * documents; the user "admin" (password "secret") may validate.
 */
public abstract class PlatformTestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected PlatformServer platform;

    /** Writes a document of the platform's folder. */
    protected void write(String path, String content) throws IOException {
        File file = new File(tmp.getRoot(), "repository/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the platform on the documents written. */
    protected void start() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        File folder = new File(tmp.getRoot(), "repository");
        folder.mkdirs();
        platform = new PlatformServer(port, folder, "admin:secret:PolicyValidator", "guest:guest");
        platform.start();
    }

    @After
    public void stop() throws Exception {
        if (platform != null) {
            platform.stop();
        }
    }
}
