/*
 * Starts an embedded FTP server whose single user has a fresh temporary directory as home, so
 * put() can place a file at uuid/fileName relative to that home. start builds listener, user, user
 * manager and server in one step and must come first; put writes straight to disk with no FTP
 * call; connections reads the live connection count from the server's statistics; stop shuts the
 * server down.
 */
package ru.bravitra.smev3;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

/**
 * Does the host's part for attachments: an Apache FtpServer on 127.0.0.1:21 (the port the
 * messagers connect to) with one user, serving files placed under uuid/fileName.
 */
public final class FtpHost {

    public static final String USER = "smev";
    public static final String PASSWORD = "ftp-secret";

    private final FtpServer server;
    private final File root;

    private FtpHost(FtpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    public static FtpHost start() throws Exception {
        File root = Files.createTempDirectory("smev-ftp").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 21 is privileged on most systems, so starting normally needs root rights.
        listener.setPort(21);
        factory.addListener("default", listener.createListener());

        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getAbsolutePath());
        // In Apache FtpServer a limit of 0 means unlimited, so concurrent logins are not capped,
        // either in total or per IP address.
        user.setAuthorities(Collections.<Authority>singletonList(new ConcurrentLoginPermission(0, 0)));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        // The user is saved into the manager already set on the factory, before createServer, so
        // the server built from it knows the user.
        factory.getUserManager().save(user);

        FtpServer server = factory.createServer();
        server.start();
        return new FtpHost(server, root);
    }

    public void put(String uuid, String fileName, byte[] content) throws Exception {
        File directory = new File(root, uuid);
        // The mkdirs result is ignored, so a second put under the same uuid reuses the directory;
        // Files.write truncates by default, so a repeated file name is overwritten.
        directory.mkdirs();
        Files.write(new File(directory, fileName).toPath(), content);
    }

    /** The clients connected now. */
    public int connections() {
        // The cast holds because FtpServerFactory.createServer returns a DefaultFtpServer.
        return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
    }

    public void stop() {
        server.stop();
    }
}
