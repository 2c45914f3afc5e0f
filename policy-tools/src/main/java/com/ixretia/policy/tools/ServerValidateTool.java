/*
 * Validates one source against one policy on a remote validation server from the command line. The
 * constructor registers server, login and priority options beside the credentials option from
 * ValidateToolBase. process resolves the server address, adds the login to the inherited
 * credentials list, requires exactly two positional arguments, normalises both through checkURI
 * and sends one request through ValidationClient. The record's view URI is printed, or the record
 * goes to a Listener when one was given, which lets an Ant task read it instead of standard
 * output.
 */
package com.ixretia.policy.tools;

import com.ixretia.policy.Configuration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.NoSuchElementException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import org.hp.ixretia.http.BasicCredentials;
import org.ixretia.policy.client.ValidationClient;
import org.ixretia.policy.localization.L10n;

public class ServerValidateTool extends ValidateToolBase {

    /**
     * Receives the record of a finished validation; when a listener is set, nothing is printed and
     * the record goes to it instead.
     */
    public static interface Listener {
        public void setValidationRecord(ValidationClient.ValidationRecord validationRecord);
    }

    private Listener listener;

    public ServerValidateTool() {
        super("validate");

        shortDescription = new L10n("tool.validate.short-description-business").getString();
        syntax = "validate [OPTION] [POLICY_URI] [SOURCE_URI | SOURCE_FILE]";
        description = new L10n("tool.validate.description-business").getString();

        Option option;

        option = new Option("s", "server", true, new L10n("tool.validate.server-url").getString());
        option.setArgName("url");
        options.addOption(option);

        options.addOption("u", "username", true, new L10n("tool.validate.username").getString());
        options.addOption("p", "password", true, new L10n("tool.validate.password").getString());

        option = new Option("w", "low-priority", false, new L10n("tool.validate.request").getString());
        options.addOption(option);
    }

    public ServerValidateTool(Listener listener) {
        this();
        this.listener = listener;
    }

    protected void process(CommandLine line) throws Exception {
        super.process(line);

        String serverURI = line.getOptionValue("s");
        if (serverURI == null) {
            // Without -s the server is the shared URI with "policymgr/" appended directly, so the
            // shared URI needs a trailing slash for the path to come out as a separate segment.
            serverURI = Configuration.getSharedURI() + "policymgr" + "/";
        }
        
        if (serverURI == null) {
            throw new ParseException(new L10n("tool.validate.missing-server-uri").getString());
        }

        ValidationClient client = ValidationClient.getInstance(serverURI);

        String username = null;
        String password = null;

        if (line.hasOption("u")) {
            username = line.getOptionValue("u");
        }

        if (line.hasOption("p")) {
            password = line.getOptionValue("p");
        }

        // Both login values are required; giving only one of them, or neither, stops with the same
        // localized error.
        if (username == null || password == null) {
            throw new ParseException(new L10n("tool.validate.missing-username-or-password").getString());

        }

        // The login is scoped to the server URI and joins whatever the inherited credentials list
        // already holds; the whole list goes with the request.
        credentials.addCredentials(new BasicCredentials(serverURI, username, password));

        int priority;

        if (line.hasOption('w')) {
            priority = 0; // low-priority
        } else {
            priority = 1; // high-priority
        }


        // The positional arguments must be exactly policy, then source: zero or one argument names
        // the missing one, and three or more are rejected.
        String[] params = line.getArgs();

        switch (params.length) {
            case 0:
                throw new ParseException(new L10n("tool.validate.missing-policy-uri").getString());

            case 1:
                throw new ParseException(new L10n("tool.validate.missing-source-uri").getString());

            case 2:
                String policyURI = checkURI(params[0]);
                String sourceURI = checkURI(params[1]);

                // The single policy is wrapped in a one-element array, and the request carries the
                // merged credentials and the priority chosen above.
                ValidationClient.ValidationRecord validationRecord = client.validate(sourceURI, new String[]{policyURI}, credentials, priority);

                if (listener == null) {
                    System.out.println("");
                    System.out.println(new L10n("tool.validation-result-uri").arg(validationRecord.getViewURI()).getString());
                } else {
                    listener.setValidationRecord(validationRecord);
                }
                break;

            default:
                throw new ParseException(new L10n("tool.too-many-options").getString());
        }

    }

    /**
     * Relative URIs are resolved against the repository URI and returned at once, so they skip the
     * file-scheme check. Absolute file: URIs are refused, and other absolute URIs come back
     * unchanged. A string that java.net.URI cannot parse becomes a ParseException carrying the
     * parser's message.
     */
    private String checkURI(String uri) throws ParseException {
        try {
            URI u = new URI(uri);
            
            if (!u.isAbsolute()) {
                uri = URI.create(Configuration.getRepositoryURI()).resolve(u).toString();
                return uri;
            }
            
            if ("file".equals(u.getScheme())) {
                throw new ParseException(new L10n("tool.validate.file-scheme").arg(uri).getString());
            }
        } catch (URISyntaxException e) {
            throw new ParseException(new L10n("tool.validate.malformed-uri").arg(uri).arg(e.getMessage()).getString());

        } catch (NoSuchElementException e) {
            throw new ParseException(new L10n("tool.validate.relative-uri").arg(uri).getString());
        }

        return uri;
    }

    public static void main(String[] args) {
        new ServerValidateTool().mainImpl(args);
    }
}
