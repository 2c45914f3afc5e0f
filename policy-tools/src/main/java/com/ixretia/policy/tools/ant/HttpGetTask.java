/*
 * Downloads one URL to a local file for an Ant build. execute checks the attributes and builds a
 * credentials list, with a login scoped to the source URL when both username and password are
 * given. It issues the GET through HTTPClient with a fresh SimpleHttpConnectionManager and then
 * streams the response body into the destination. Failures in either stage become BuildExceptions
 * with localized messages. Once the request has been made, the connection is released and the
 * destination is closed, and a partly written file is deleted if the copy did not finish.
 */
package com.ixretia.policy.tools.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.hp.ixretia.http.BasicCredentials;
import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.hp.ixretia.http.HTTPClient;
import org.ixretia.policy.localization.L10n;

/**
 * A task to do HTTP get
 *
 */
public class HttpGetTask extends Task {

    private String src;
    private File dest;
    private String username;
    private String password;


    /**
     * Execute task
     */
    public void execute() throws BuildException {
        if (src == null || dest == null) {
            throw new BuildException(new L10n("tool.get.src-dest.must-be-set").getString());
        }

        // A password without a username is not an error; it is simply not used, because
        // credentials are added only when both are set.
        if (username != null && password == null) {
            throw new BuildException((new L10n("tool.validate.missing-username-or-password").getString()));
        }

        CredentialsList credentials = new CredentialsList();
        if (username != null && password != null) {
            credentials.addCredentials(new BasicCredentials(src, username, password));
        }
        HttpMethod method = null;

        FileOutputStream fos = null;

        // Set only after the whole body is written, so the finally block can tell a complete
        // download from a partial one.
        boolean finished = false;

        try {

            HttpConnectionManager httpConnectionManager = new SimpleHttpConnectionManager();
            method = HTTPClient.doGet(src, credentials, null, null, httpConnectionManager);

        } catch (URISyntaxException e) {
            throw new BuildException(new L10n("tool.validate.malformed-uri").arg(src).arg(e.getLocalizedMessage()).getString());

        } catch (IOException e) {
            throw new BuildException(new L10n("tool.io-problem").arg(e.getLocalizedMessage()).getString());

        } catch (CredentialsException e) {
            throw new BuildException(new L10n("tool.credential-problem").arg(e.getLocalizedMessage()).getString());
        }

        try {
            InputStream is = method.getResponseBodyAsStream();
            fos = new FileOutputStream(dest);
            copy(is, fos);
            finished = true;
        } catch (IOException e) {

            throw new BuildException(new L10n("tool.io-problem").arg(e.getLocalizedMessage()).getString());

        } finally {

            method.releaseConnection();
            close(fos);

            // A failed copy leaves a truncated file behind, so it is removed rather than left
            // looking like a finished download.
            if (!finished) {
                dest.delete();
            }
        }
    }

    /**
     * Set source to be obtained.
     */
    public void setSrc(URL src) {
        // Stored as a string, the form that both HTTPClient.doGet and the credentials scope take.
        this.src = src.toString();
    }

    /**
     * Set destination for given artefact.
     */
    public void setDest(File dest) {
        this.dest = dest;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        while (true) {
            int len = in.read(buf);
            if (len < 0) {
                break;
            }
            out.write(buf, 0, len);
        }
    }

    private void close(OutputStream os) throws BuildException {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            throw new BuildException(new L10n("tool.io-problem").arg(e.getLocalizedMessage()).getString());
        }
    }
}
