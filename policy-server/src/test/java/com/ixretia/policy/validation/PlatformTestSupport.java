package com.ixretia.policy.validation;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stubs.platform.PlatformServer;

/**
 * Runs the platform stand-in with the server part plugged in, once per JVM (its engine keeps singletons), on a
 * free loopback port. The user "admin" (password "secret") may validate, "guest" (password "guest") may not.
 * Each test adds its documents under paths of its own.
 */
public abstract class PlatformTestSupport {

    protected static PlatformServer platform;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startPlatform() throws Exception {
        // Static, so later test classes in the same JVM reuse the running platform instead of
        // starting another.
        if (platform == null) {
            // Port 0 lets the system pick a free port; the socket is closed again so the platform
            // can bind to it.
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            platform = new PlatformServer(port, Files.createTempDirectory("platform").toFile(),
                "admin:secret:PolicyValidator", "guest:guest");
            platform.start();
        }
    }

    /**
     * Puts a document into the platform's repository.
     *
     * @param path its path in the repository, not used before in this JVM
     * @return its REST URI
     */
    protected String add(String path, String content) throws IOException {
        // A fresh folder per call means load sees only this document; path is relative and may
        // hold subfolders.
        File folder = tmp.newFolder();
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        platform.getRepository().load(folder);
        return platform.getRestRepositoryUri() + path;
    }
}
