/*
 * Keeps the registry of hosted applications and their run and publish state, persisted as a
 * line-per-application text file under the application directory. appIdToAppMap_ holds every
 * registered application. An application counts as running while appIdToSeqMap_ gives it a
 * sequence number, mirrored by seqToAppMap_, and as published while nameToAppIdMap_ maps its name
 * to its id. Most public mutators change these maps, then call saveRegistry, and if that throws
 * they restore the earlier entries or description before returning IO_ERROR. Public instance
 * methods synchronize on the manager, and initialize() must run before getInstance() returns
 * non-null.
 */
package com.cyrario.netstart.server;

import com.cyrario.iris.server.ApplicationContext;
import com.cyrario.netstart.interfaces.ApplicationDetails;
import com.cyrario.netstart.interfaces.HostedApplicationID;
import com.cyrario.netstart.interfaces.HostedApplicationRegister;
import com.cyrario.netstart.interfaces.IApplicationDetails;
import com.cyrario.netstart.interfaces.IHostedApplicationID;
import com.cyrario.netstart.interfaces.IHostedApplicationRegister;
import com.cyrario.netstart.interfaces.ILauncherReturnCodes;
import com.cyrario.netstart.interfaces.IRunningApplication;
import com.cyrario.netstart.interfaces.IUpload;
import com.cyrario.netstart.interfaces.RunningApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApplicationManager {
    private static final String REGISTRY_FILE = "registry.properties";
    private static final String TMP_REGISTRY_FILE = "registry.tmp";
    private static final String RUNNING_STATE = "start";
    private static final String STOPPED_STATE = "stop";

    /**
     * Set only by initialize(); null before that call.
     */
    private static ApplicationManager instance_;

    public static synchronized ApplicationManager getInstance() {
        return instance_;
    }

    /**
     * Replaces any existing instance; if reading the registry throws, the assignment never happens
     * and instance_ keeps its previous value.
     */
    public static void initialize() throws IOException {
        instance_ = new ApplicationManager(new File(ApplicationContext.getApplicationDirectory( )));
    }

    /**
     * Loading can start applications marked running in the registry, so constructing the manager
     * has that side effect.
     */
    private ApplicationManager(File rootDir) throws IOException {
        rootDir_ = rootDir;
        loadRegistry();
    }

    /**
     * Returns null when the application cannot be constructed or the registry cannot be saved; in
     * the second case the new entry is removed again so memory matches the file. The new
     * application is registered but neither running nor published.
     */
    public synchronized IHostedApplicationID createApplication(String name, String description) {
        HostedApplicationID id = createApplicationID(name);
        HostedApplication application;
        try {
            application = new HostedApplication(description, name, id.getTimestamp(), true);
        } catch (IOException e) {
            // failed to create the application: it is an error
            return null;
        }
        appIdToAppMap_.put(id, application);
        try {
            saveRegistry();
        } catch (IOException e) {
            appIdToAppMap_.remove(id);
            return null;
        }
        return id;
    }

    /**
     * Unlike deleteApplication, an unknown id is reported as SUCCESS and purge() is not called; a
     * running application is stopped and its name and sequence mappings are dropped before the
     * entry is removed.
     */
    public synchronized int unregisterApplication(IHostedApplicationID id) {
        HostedApplicationID appId = new HostedApplicationID(id);
        HostedApplication application = (HostedApplication) appIdToAppMap_.get(appId);
        if (application == null) {
            // application not found -- OK
            return ILauncherReturnCodes.SUCCESS;
        }
        if (isApplicationRunning(appId)) {
            application.stop();
            removeRunningApplicationMapping(appId);
        }
        appIdToAppMap_.remove(id);

        try {
            saveRegistry();
        }
        catch(IOException e) {
            appIdToAppMap_.put(id, application);
            return ILauncherReturnCodes.IO_ERROR;
        }

        return ILauncherReturnCodes.SUCCESS;
    }

    /**
     * Stops first so the application is no longer running when purge() runs; if purge throws, the
     * entry stays registered but stopped and IO_ERROR is returned.
     */
    public synchronized int deleteApplication(IHostedApplicationID id) {
        HostedApplicationID appId = new HostedApplicationID(id);
        HostedApplication application = (HostedApplication) appIdToAppMap_.get(appId);
        if (application == null) {
            return ILauncherReturnCodes.APPLICATION_NOT_FOUND;
        }
        if (isApplicationRunning(appId)) {
            application.stop();
            removeRunningApplicationMapping(appId);
        }
        try {
            application.purge();
        } catch(IOException e) {
            return ILauncherReturnCodes.IO_ERROR;
        }
        appIdToAppMap_.remove(appId);
        try {
            saveRegistry();
        }
        catch(IOException e) {
            appIdToAppMap_.put(appId, application);
            return ILauncherReturnCodes.IO_ERROR;
        }
        return ILauncherReturnCodes.SUCCESS;
    }

    /**
     * Starting also publishes the name (see addActiveApplicationMapping), so the saved state
     * becomes start; if saving fails, stopApplicationMem undoes the in-memory start.
     */
    public synchronized int startApplication(IHostedApplicationID id) {
        int result = startApplicationMem(id);
        if (result != ILauncherReturnCodes.SUCCESS) {
            return result;
        }

        try {
            saveRegistry();
        } catch (IOException e) {
            stopApplicationMem(id);
            return ILauncherReturnCodes.IO_ERROR;
        }
        return ILauncherReturnCodes.SUCCESS;
    }

    /**
     * The name check comes first. Example: with calc.1000 published, starting calc.1000 returns
     * SUCCESS without restarting it, and starting calc.1001 returns APPLICATION_NAME_IN_USE.
     */
    private int startApplicationMem(IHostedApplicationID id) {
        String name = id.getName();
        IHostedApplicationID pub = (IHostedApplicationID) nameToAppIdMap_.get(name);
        if (pub != null) {
            if (pub.equals(id)) {
                // already running -- OK
                return ILauncherReturnCodes.SUCCESS;
            } else {
                return ILauncherReturnCodes.APPLICATION_NAME_IN_USE;
            }
        }
        HostedApplicationID appId = new HostedApplicationID(id);
        HostedApplication application = (HostedApplication) appIdToAppMap_.get(appId);
        if (application == null) {
            return ILauncherReturnCodes.APPLICATION_NOT_FOUND;
        }
        try {
            application.start();
        } catch(IOException e) {
            return ILauncherReturnCodes.IO_ERROR;
        }
        addActiveApplicationMapping(appId, application);
        return ILauncherReturnCodes.SUCCESS;
    }

    /**
     * If saving fails the application is started again in memory; it receives a fresh sequence
     * number rather than its old one, because getNextAppSeq never hands out a value twice.
     */
    public synchronized int stopApplication(IHostedApplicationID id) {
        int result = stopApplicationMem(id);
        if (result != ILauncherReturnCodes.SUCCESS) {
            return result;
        }

        try {
            saveRegistry();
        } catch (IOException e) {
            startApplicationMem(id);
            return ILauncherReturnCodes.IO_ERROR;
        }
        return ILauncherReturnCodes.SUCCESS;
    }

    /**
     * Stopping an application that has no sequence number changes nothing and still reports
     * SUCCESS.
     */
    private int stopApplicationMem(IHostedApplicationID id) {
        HostedApplicationID appId = new HostedApplicationID(id);
        HostedApplication application = (HostedApplication) appIdToAppMap_.get(appId);
        if (application == null) {
            return ILauncherReturnCodes.APPLICATION_NOT_FOUND;
        }
        if (!isApplicationRunning(appId)) {
            // not running app -- return with success
            return ILauncherReturnCodes.SUCCESS;
        }
        application.stop();
        removeRunningApplicationMapping(appId);
        return ILauncherReturnCodes.SUCCESS;
    }

    /**
     * One entry per registered application, in HashMap iteration order; running and published are
     * reported separately because unpublishApplication can leave an application running without a
     * published name.
     */
    public synchronized IHostedApplicationRegister[] getApplicationRegistry() {
        IHostedApplicationRegister[] result = new IHostedApplicationRegister[appIdToAppMap_.size()]; 
        int i = 0;
        for(Iterator it = appIdToAppMap_.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            HostedApplicationID id = (HostedApplicationID) e.getKey();
            HostedApplication application = (HostedApplication) e.getValue();
            boolean published = isApplicationActive(id);
            boolean running = isApplicationRunning(id);
            result[i++] = new HostedApplicationRegister(id, running, published, application.getDescription());
        }
        return result;
    }

    /**
     * Built from the published names, so a running but unpublished application is not listed; the
     * array length equals the number of published names.
     */
    public synchronized IRunningApplication[] getRunningApplications() {
        IRunningApplication[] result = new IRunningApplication[nameToAppIdMap_.size()]; 
        int i = 0;
        for(Iterator it = nameToAppIdMap_.values().iterator(); it.hasNext();) {
            IHostedApplicationID id = (IHostedApplicationID) it.next();
            Integer seq = (Integer) appIdToSeqMap_.get(id);
            result[i++] = new RunningApplication(id, seq);
        }
        return result;
    }
    
    /**
     * Returns null when no application is published under the name.
     */
    public synchronized IRunningApplication getRunningApplication(String name) {
        IHostedApplicationID id = (IHostedApplicationID) nameToAppIdMap_.get(name);
        if (id == null) {
            return null;
        }
        Integer seq = (Integer) appIdToSeqMap_.get(id);
        return new RunningApplication(id, seq);
    }

    /**
     * Looks up by the number handed out when the application was started; returns null once it has
     * been stopped, since removeRunningApplicationMapping drops the entry.
     */
    public synchronized HostedApplication getHostedApplication(int seq) {
        return (HostedApplication) seqToAppMap_.get(new Integer(seq));
    }

    /**
     * Only a running application can be published; re-publishing the id that already holds the
     * name rewrites the same mapping, while a different holder gives APPLICATION_NAME_IN_USE.
     */
    public synchronized int publishApplication(IHostedApplicationID id) {
        String name = id.getName();
        HostedApplicationID appId = new HostedApplicationID(id);
        if (isApplicationRunning(appId)) {
            IHostedApplicationID pub = (IHostedApplicationID) nameToAppIdMap_.get(name);
            if ((pub != null) && !pub.equals(id)) {
                return ILauncherReturnCodes.APPLICATION_NAME_IN_USE;
            }
            nameToAppIdMap_.put(name, appId);
            try {
                saveRegistry();
            } catch (IOException e) {
                nameToAppIdMap_.remove(name);
                return ILauncherReturnCodes.IO_ERROR;
            }
        } else {
            return ILauncherReturnCodes.APPLICATION_NOT_FOUND;
        }
        return ILauncherReturnCodes.SUCCESS;
    }

    /**
     * Only the id currently published under the name can release it; the application keeps its
     * sequence number and stays running, and the registry then records it as stop.
     */
    public synchronized int unpublishApplication(IHostedApplicationID id) {
        String name = id.getName();
        HostedApplicationID pub = (HostedApplicationID) nameToAppIdMap_.get(name);
        if (pub == null) {
            return ILauncherReturnCodes.APPLICATION_NOT_FOUND;
        }
        if (pub.equals(id)) {
            nameToAppIdMap_.remove(name);
            try {
                saveRegistry();
            } catch (IOException e) {
                nameToAppIdMap_.put(name, pub);
                return ILauncherReturnCodes.IO_ERROR;
            }
        } else {
            return ILauncherReturnCodes.APPLICATION_NOT_FOUND;
        }
        return ILauncherReturnCodes.SUCCESS;
    }

    /**
     * Returns null for an unknown id; the jar list comes from the application's lib directory on
     * disk, not from the registry.
     */
    public synchronized IApplicationDetails getApplicationDetails(IHostedApplicationID id) throws IOException {
        HostedApplicationID appId = new HostedApplicationID(id);
        HostedApplication application = (HostedApplication) appIdToAppMap_.get(appId);
        if (application == null) {
            return null;
        }

        String description = application.getDescription();
        
        // collecting list of jar files stored for application.
        File dir = getApplicationLibDirectory(id);
        File[] files = dir.listFiles(new JarFileFilter());
        String[] jars;
        // listFiles returns null when the directory does not exist or cannot be read, which yields
        // an empty jar list.
        if (files == null) {
            jars = new String[0];
        } else {
            jars = new String[files.length];
            for (int i = 0; i < jars.length; i++) {
                jars[i] = files[i].getName();
            }
        }

        return new ApplicationDetails(description, jars);
    }

    /**
     * The old description is kept so it can be put back if saving the registry fails.
     */
    public synchronized int setApplicationDetails(IHostedApplicationID id, IApplicationDetails details) {
        HostedApplicationID appId = new HostedApplicationID(id);
        HostedApplication application = (HostedApplication) appIdToAppMap_.get(appId);
        if (application == null) {
            return ILauncherReturnCodes.APPLICATION_NOT_FOUND;
        }
        String description = application.getDescription();
        application.setDescription(details.getDescription());
        try {
            saveRegistry();
        } catch (IOException e) {
            application.setDescription(description);
            return ILauncherReturnCodes.IO_ERROR;
        }
        return ILauncherReturnCodes.SUCCESS;
    }


    /**
     * Returns 1 when jarName does not name a file directly inside the lib directory, 2 when the
     * file exists but could not be deleted, and 0 otherwise, including when there was nothing to
     * delete.
     */
    public synchronized int removeApplicationJarFile(IHostedApplicationID id,String jarName) {
        File dir = getApplicationLibDirectory(id);
        File f = new File(dir, jarName);
        if (!isFileInDirectory(dir, f)) {
            return 1;
        }
        if (!f.delete() && f.exists()) {
            // an error happened.
            return 2;
        }
        return 0;
    }

    /**
     * Returns null when jarName escapes the lib directory, when the file already exists so no jar
     * is overwritten, or when the Uploader cannot be created.
     */
    public synchronized IUpload createUploader(IHostedApplicationID id, String jarName) {
        File dir = getApplicationLibDirectory(id);
        File f = new File(dir, jarName);
        if (!isFileInDirectory(dir, f) || f.exists()) {
            return null;
        }
        try {
            return new Uploader(f);
        } catch(IOException e) {
            return null;
        }
    }

    /**
     * Publishing the name is always paired with a new sequence number, and both sequence maps are
     * filled so the application can be found from either side.
     */
    private void addActiveApplicationMapping(IHostedApplicationID pubId, HostedApplication application) {
        String name = pubId.getName();
        nameToAppIdMap_.put(name, pubId);
        Integer seq = new Integer(getNextAppSeq());
        appIdToSeqMap_.put(pubId,seq);
        seqToAppMap_.put(seq, application);
    }

    /**
     * The name is released only if this id holds it, so stopping one application never unpublishes
     * another with the same name; the sequence maps are cleared in every case.
     */
    private void removeRunningApplicationMapping(HostedApplicationID id) {
        String name = id.getName();
        HostedApplicationID pub = (HostedApplicationID) nameToAppIdMap_.get(name);
        if ((pub != null) && pub.equals(id)) {
            nameToAppIdMap_.remove(name);
        }
        Integer seq = (Integer) appIdToSeqMap_.remove(id);
        seqToAppMap_.remove(seq);
    }

    /**
     * Timestamps are in seconds; while an equal id is already registered the value is advanced by
     * one. Example: two calls for calc within second 1000 yield calc.1000 and calc.1001.
     */
    private HostedApplicationID createApplicationID(String name) {
        long now = System.currentTimeMillis() / 1000;
        while(true) {
            HostedApplicationID ret = new HostedApplicationID(name,now);
            if (appIdToAppMap_.get(ret) == null) {
                return ret;
            } else {
                now++;
            }
        }
    }

    /**
     * Each line has the form name.timestamp="description" with an optional ,start or ,stop suffix;
     * lines that do not fit are skipped. Example: calc.1000="Calc",start splits into name calc,
     * timestamp 1000, description Calc and state start.
     */
    private void loadRegistry() throws IOException {
        File file = new File(rootDir_, REGISTRY_FILE);
        File tmpFile = new File(rootDir_, TMP_REGISTRY_FILE);

        // A missing registry with a leftover temporary file means saveRegistry stopped between
        // deleting the old file and renaming the new one, so the temporary file is taken as
        // current.
        if (!file.exists()) {
            if (!tmpFile.exists()) {
                // no registry at all
                return;
            }
            if (!tmpFile.renameTo(file)) {
                throw new IOException("Failed to rename file " + tmpFile.getAbsolutePath() + " to " + file.getAbsolutePath());
            }
        }
        
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            line = reader.readLine();
            while (line != null) {
                int idx = line.indexOf('=');
                if (idx < 0) {
                    line = reader.readLine();
                    continue;
                }
                String left = line.substring(0, idx);
                String right = line.substring(idx+1);
                // The last dot is used because the name may itself contain dots: a.b.5 gives name
                // a.b and timestamp 5.
                idx = left.lastIndexOf('.');
                if (idx < 0) {
                    line = reader.readLine();
                    continue;
                }
                String name = left.substring(0, idx);
                long timestamp;
                try {
                    timestamp = Long.parseLong(left.substring(idx + 1));
                } catch(NumberFormatException e) {
                    line = reader.readLine();
                    continue;
                }
                if (right.charAt(0) != '"') {
                    line = reader.readLine();
                    continue;
                }
                String description;
                boolean running;
                // A value that ends with a quote has no state suffix and is loaded as stopped.
                if (right.endsWith("\"")) {
                    // application is not running
                    description = right.substring(1, right.length()-1);
                    running = false;
                } else {
                    idx = right.lastIndexOf("\",");
                    if (idx < 0) {
                        line = reader.readLine();
                        continue;
                    }
                    description = right.substring(1, idx);
                    String state = right.substring(idx+2);
                    if (state.equals(RUNNING_STATE)) {
                        running = true;
                    } else if (state.equals(STOPPED_STATE)){
                        running = false;
                    } else {
                        line = reader.readLine();
                        continue;
                    }
                }
                HostedApplicationID id = new HostedApplicationID(name,timestamp);
                HostedApplication application =
                    new HostedApplication(description, name, timestamp, false);
                appIdToAppMap_.put(id, application);
                // Running entries are started and get the same name and sequence mappings that
                // addActiveApplicationMapping would give them.
                if (running) {
                    application.start();
                    nameToAppIdMap_.put(name, id);
                    Integer seq = new Integer(getNextAppSeq());
                    appIdToSeqMap_.put(id, seq);
                    seqToAppMap_.put(seq, application);
                }                 
                line = reader.readLine();
            }
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch(IOException e) {
                    // pass...
                }
            }
        }
    }

    /**
     * Writes the whole registry to the temporary file first and only then replaces the current
     * file, so a failed write leaves the previous registry in place.
     */
    private void saveRegistry() throws IOException {
        File file = new File(rootDir_, TMP_REGISTRY_FILE);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            for (Iterator i = appIdToAppMap_.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                HostedApplicationID id = (HostedApplicationID) e.getKey();
                HostedApplication application = (HostedApplication) e.getValue();
                StringBuffer b = new StringBuffer();
                b.append(id.getName());
                b.append(".");
                b.append(id.getTimestamp());
                b.append('=');
                b.append('"');
                b.append(application.getDescription());
                b.append('"');
                String name = id.getName();
                HostedApplicationID pub = (HostedApplicationID) nameToAppIdMap_.get(name);
                b.append(',');
                // The state written is start only for the id published under its name, so a
                // running but unpublished application is saved as stop.
                if ((pub != null) && pub.equals(id)) {
                    b.append(RUNNING_STATE);
                } else {
                    b.append(STOPPED_STATE);
                }
                writer.write(b.toString());
                writer.newLine();
            }
            // A failed final flush stops here, before the registry is replaced
            writer.close();
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch(IOException e) {
                    // pass...
                }
            }
        }
        // Between this delete and the rename only the temporary file exists; loadRegistry recovers
        // from that state.
        File curFile = new File(rootDir_, REGISTRY_FILE);
        if (!curFile.delete() && curFile.exists()) {
            throw new IOException("Failed to delete file " + curFile.getAbsolutePath());
        }
        if (!file.renameTo(curFile)) {
            throw new IOException("Failed to rename file " + file.getAbsolutePath() + "to " + curFile.getAbsolutePath());
        }
    }

    /**
     * Post-increment, so the first number handed out is 0 and no value repeats while the manager
     * lives.
     */
    private int getNextAppSeq() {
        return appIdSeq_++;
    }

    private boolean isApplicationRunning(HostedApplicationID app) {
        return (appIdToSeqMap_.get(app) != null);
    }

    private boolean isApplicationActive(HostedApplicationID app) {
        String name = app.getName();
        HostedApplicationID pub = (HostedApplicationID) nameToAppIdMap_.get(name);
        if ((pub != null) && pub.equals(app)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts f only when its name is a real entry and its parent resolves canonically to dir.
     * Example: with dir lib, ../x.jar has parent lib/.. and sub/x.jar has parent lib/sub, so both
     * are rejected, while x.jar is accepted.
     */
    private static boolean isFileInDirectory(File dir, File f) {
        String fileName = f.getName();
        if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
            return false;
        }
        File parent = f.getParentFile();
        if (parent == null) {
            return false;
        }
        try {
            return parent.getCanonicalFile().equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Example: name calc with timestamp 1000 resolves to the application directory followed by
     * ../swing/calc.1000/lib.
     */
    private File getApplicationLibDirectory(IHostedApplicationID id) {
        String swingDir = ApplicationContext.getApplicationDirectory( )+"/../swing";
        String appDirName = id.getName()+"."+id.getTimestamp();
        File appDir = new File(swingDir, appDirName);
        return new File(appDir,"lib");
    }
    // The sequence used to generate internal sequence numbers
    private int appIdSeq_;
    // HostedApplicationID => HostedApplication map
    private HashMap appIdToAppMap_ = new HashMap(); 
    // Application name => public HostedApplicationID map
    private HashMap nameToAppIdMap_ = new HashMap(); 
    // HostedApplicationID => internal sequence map
    private HashMap appIdToSeqMap_ = new HashMap(); 
    // internal sequence number => HostedApplication map
    private HashMap seqToAppMap_ = new HashMap(); 

    // root directory for the registry
    private File rootDir_;
}
