/*
 * Prepares a running server for the NetStart tests: as administrator it creates guest with the
 * netstart launcher grant and creates the application "console". It then uploads the given jar
 * into that application, finishes the upload, removes the uploader, and starts and publishes the
 * application. main takes the port and the jar path as its two arguments.
 */
package com.cyrario.iris.dist;

import com.cyrario.iris.admin.interfaces.IAdminRoles;
import com.cyrario.iris.admin.interfaces.IAdminUserProfile;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.iris.interfaces.ISessionCommand;
import com.cyrario.netstart.interfaces.IApplicationsManager;
import com.cyrario.netstart.interfaces.IHostedApplicationID;
import com.cyrario.netstart.interfaces.IUpload;
import com.cyrario.netstart.interfaces.IUploaderFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Hosts the console's jar as the netstart application "console", and adds guest / password. */
public class HostedConsole {

    public static void setUp(int port, File jar) throws Exception {
        ServerContext admin = new ServerContext("localhost", port, "administrator", "password".toCharArray(), false);
        IAdminUserProfile users = (IAdminUserProfile) admin.getCommandProxy("admin", "users");
        users.createUser("guest", "password".toCharArray());
        ((IAdminRoles) admin.getCommandProxy("admin", "roles")).setGrants("netstart", "guest", new String[] { "launcher" });
        IApplicationsManager apps = (IApplicationsManager) admin.getCommandProxy("netstart", "apps_admin");
        IHostedApplicationID id = apps.createApplication("console", "admin console");
        IUploaderFactory uploaders = (IUploaderFactory) admin.getFactoryProxy("netstart", "uploader");
        IUpload upload = uploaders.createUploader(id, jar.getName());
        byte[] bytes = Files.readAllBytes(jar.toPath());
        // The jar is sent in slices of 1024 bytes, and the last slice is cut at the file's end.
        // For example, a 2500-byte jar goes as 0–1024, 1024–2048 and 2048–2500.
        for (int i = 0; i < bytes.length; i += 1024)
            upload.upload(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 1024)));
        if (!upload.finishUpload(null))
            throw new IllegalStateException("upload failed");
        ((ISessionCommand) upload).remove();
        // The application is started before it is published.
        apps.startApplication(id);
        apps.publishApplication(id);
        admin.close();
    }

    public static void main(String[] args) throws Exception {
        setUp(Integer.parseInt(args[0]), new File(args[1]));
    }
}
