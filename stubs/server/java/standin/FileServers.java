// Stand-in for the app's backend: the documents FTP server (Apache FtpServer, port 2121), the
// results export SFTP server (Apache MINA SSHD, port 2222) and the connectivity probe (a TCP port,
// 1053, that accepts and closes), all on 127.0.0.1.
package standin;

import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * FTP: the user FTP_SERVER_USERNAME / FTP_SERVER_PASSWORD of ConstantsAndUtils, read-only, home
 * dataDir/ftp; the app changes to DOCUMENTS_FTP_FOLDER_ELEMENT there and finds the documents and
 * DOCUMENTS_METADATA_FILE_NAME (sample ones are written when the metadata file is missing).
 * Passive data ports 2122-2131.
 * SFTP: the user mionettoSFTPUsername / mionettoSFTPPassword, password login only, root
 * dataDir/sftp with the folder mionettoSFTPRemoteDir in it; uploads land there.
 */
final class FileServers {

    static final String PASSIVE_PORTS = "2122-2131";

    /** Sample documents: file name, language, product type, document type, description. */
    private static final String[][] DOCUMENTS = {
            {"handbook_en.pdf", "en", ConstantsAndUtils.METADATA_PRODUCT_TYPE_WINE, ConstantsAndUtils.METADATA_HANDBOOK_FILE_TYPE, "User handbook"},
            {"guidelines_en.pdf", "en", ConstantsAndUtils.METADATA_PRODUCT_TYPE_ALL, ConstantsAndUtils.METADATA_GUIDELINES_FILE_TYPE, "Analysis guidelines"},
            {"tips_en.pdf", "en", ConstantsAndUtils.METADATA_PRODUCT_TYPE_WINE, ConstantsAndUtils.METADATA_TIPS_FILE_TYPE, "Tips and tricks"},
            {"other_en.pdf", "en", ConstantsAndUtils.METADATA_PRODUCT_TYPE_ALL, ConstantsAndUtils.METADATA_OTHER_FILE_TYPE, "Other information"},
            {"handbook_it.pdf", "it", ConstantsAndUtils.METADATA_PRODUCT_TYPE_WINE, ConstantsAndUtils.METADATA_HANDBOOK_FILE_TYPE, "Manuale utente"},
    };

    private final StandInServer server;
    private final File ftpRoot;
    private final File sftpRoot;
    private FtpServer ftpServer;
    private SshServer sshServer;
    private ServerSocket probe;

    FileServers(StandInServer server, File dataDir) {
        this.server = server;
        this.ftpRoot = new File(dataDir, "ftp");
        this.sftpRoot = new File(dataDir, "sftp");
    }

    File documentsDir() {
        return new File(ftpRoot, ConstantsAndUtils.DOCUMENTS_FTP_FOLDER_ELEMENT);
    }

    File uploadDir() {
        return new File(sftpRoot, ConstantsAndUtils.mionettoSFTPRemoteDir);
    }

    void start() throws IOException {
        startProbe();
        startFtp();
        startSftp();
    }

    void stop() {
        if (ftpServer != null) {
            ftpServer.stop();
            ftpServer = null;
        }
        if (sshServer != null) {
            try {
                sshServer.stop(true);
            } catch (IOException e) {
                // closing anyway
            }
            sshServer = null;
        }
        if (probe != null) {
            try {
                probe.close();
            } catch (IOException e) {
                // closing anyway
            }
            probe = null;
        }
    }

    /**
     * Accepts every connection and closes it at once: the app only checks that it can connect.
     */
    private void startProbe() throws IOException {
        probe = new ServerSocket(StandInServer.PORT_PROBE, 50, InetAddress.getByName(StandInServer.HOST));
        ServerSocket socket = probe;
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket connection = socket.accept()) {
                    // closed by try
                } catch (IOException e) {
                    // closed, or a failed connection: go on
                }
            }
        }, "stand-in-probe");
        thread.setDaemon(true);
        thread.start();
    }

    private void startFtp() throws IOException {
        writeSampleDocuments();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(StandInServer.HOST);
        listener.setPort(StandInServer.PORT_FTP);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassivePorts(PASSIVE_PORTS);
        data.setPassiveAddress(StandInServer.HOST);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        BaseUser user = new BaseUser();
        user.setName(ConstantsAndUtils.FTP_SERVER_USERNAME);
        user.setPassword(ConstantsAndUtils.FTP_SERVER_PASSWORD);
        user.setHomeDirectory(ftpRoot.getAbsolutePath());
        try {
            factory.setUserManager(users.createUserManager());
            factory.getUserManager().save(user);
            ftpServer = factory.createServer();
            ftpServer.start();
        } catch (FtpException e) {
            throw new IOException("FTP server not started", e);
        }
    }

    private void startSftp() throws IOException {
        File remoteDir = uploadDir();
        remoteDir.mkdirs();
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost(StandInServer.HOST);
        sshServer.setPort(StandInServer.PORT_SFTP);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshServer.setPasswordAuthenticator((username, password, session) ->
                ConstantsAndUtils.mionettoSFTPUsername.equals(username)
                        && ConstantsAndUtils.mionettoSFTPPassword.equals(password));
        sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot.getAbsoluteFile().toPath()));
        sshServer.start();
    }

    /**
     * Writes the sample documents, the documents metadata and the products metadata (the
     * catalogue) into the documents folder, unless the metadata file is there already.
     */
    private void writeSampleDocuments() throws IOException {
        File folder = documentsDir();
        File metadataFile = new File(folder, ConstantsAndUtils.DOCUMENTS_METADATA_FILE_NAME);
        if (metadataFile.exists()) {
            return;
        }
        folder.mkdirs();
        JsonArray documents = new JsonArray();
        int priority = 1;
        for (String[] document : DOCUMENTS) {
            Files.write(new File(folder, document[0]).toPath(), pdf(document[4]));
            JsonObject entry = new JsonObject();
            entry.addProperty(ConstantsAndUtils.DOCUMENTS_METADATA_NAME, document[0]);
            entry.addProperty(ConstantsAndUtils.METADATA_LANGUAGE, document[1]);
            entry.addProperty(ConstantsAndUtils.METADATA_PRODUCT_TYPE, document[2]);
            entry.addProperty(ConstantsAndUtils.DOCUMENTS_METADATA_DOC_TYPE, document[3]);
            entry.addProperty(ConstantsAndUtils.DOCUMENTS_METADATA_COUNTRY, "international");
            entry.addProperty(ConstantsAndUtils.METADATA_PRIORITY, Integer.toString(priority++));
            entry.addProperty(ConstantsAndUtils.DOCUMENTS_METADATA_VERSION, "1");
            entry.addProperty(ConstantsAndUtils.METADATA_DESCRIPTION, document[4]);
            documents.add(entry);
        }
        JsonObject metadata = new JsonObject();
        metadata.add(ConstantsAndUtils.DOCUMENTS_METADATA_ROOT_ELEMENT, documents);
        Files.write(metadataFile.toPath(), metadata.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, ConstantsAndUtils.PRODUCTS_METADATA_FILE_NAME).toPath(),
                server.catalogue.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A one-page PDF showing the title.
     */
    static byte[] pdf(String title) {
        String text = title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 24 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
