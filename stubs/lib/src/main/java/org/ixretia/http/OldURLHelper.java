/*
 * Stand-in for the maker's HTTP library (org.ixretia.http): builder for the repository's
 * old-style REST URIs ("path?datetime=...&revision=n&meta&desc&data&acl&history&rss").
 */
package org.ixretia.http;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rewrites the query of old-style REST URIs: revision, point in time and the parts to fetch.
 */
public final class OldURLHelper {

    /** Timestamp sentinel (compared by identity): keep the {@code datetime} parameter of the URI. */
    public static final Date LEAVE_TIMESTAMP = new Date(Long.MIN_VALUE);

    /** Timestamp sentinel (compared by identity): remove the {@code datetime} parameter. */
    public static final Date CLEAR_TIMESTAMP = new Date(Long.MIN_VALUE + 1);

    /** Part bit: metadata. */
    private static final int META = 1;

    /** Part bit: description. */
    private static final int DESC = 2;

    /** Part bit: data (content). */
    private static final int DATA = 4;

    /** Part bit: access control list. */
    private static final int ACL = 8;

    /** Part bit: revision history. */
    private static final int HISTORY = 16;

    /** Part bit: RSS feed. */
    private static final int RSS = 256;

    /** Part bits in the order their parameters are written. */
    private static final int[] MASKS = {ACL, DATA, DESC, META, HISTORY, RSS};

    private static final String[] PARAMS = {"acl", "data", "desc", "meta", "history", "rss"};

    private static final String REVISION = "revision";

    private static final String DATETIME = "datetime";

    private OldURLHelper() {
    }

    /**
     * Rewrites the query of an old-style REST URI. Other query parameters and the fragment are kept.
     *
     * @param uri the URI (may be null)
     * @param revision -1 keeps the {@code revision} parameter, 0 removes it (head), a positive number sets it
     * @param timestamp {@link #LEAVE_TIMESTAMP} keeps {@code datetime}, {@link #CLEAR_TIMESTAMP} or null
     *        removes it, any other date sets it (UTC, xsd:dateTime)
     * @param partsMask -1 keeps the part parameters, otherwise the bits (1 meta, 2 desc, 4 data, 8 acl,
     *        16 history, 256 rss) of the part parameters to write; other bits are ignored
     * @return the rewritten URI; null for null
     */
    public static String createRestURI(String uri, int revision, Date timestamp, int partsMask) {
        if (uri == null) {
            return null;
        }
        String fragment = "";
        int hash = uri.indexOf('#');
        if (hash >= 0) {
            fragment = uri.substring(hash);
            uri = uri.substring(0, hash);
        }
        String query = "";
        int q = uri.indexOf('?');
        if (q >= 0) {
            query = uri.substring(q + 1);
            uri = uri.substring(0, q);
        }

        List<String> others = new ArrayList<String>();
        String oldRevision = null;
        String oldDatetime = null;
        int oldParts = 0;
        for (String param : query.split("&")) {
            if (param.length() == 0) {
                continue;
            }
            int eq = param.indexOf('=');
            String name = eq < 0 ? param : param.substring(0, eq);
            if (REVISION.equals(name)) {
                oldRevision = param;
            } else if (DATETIME.equals(name)) {
                oldDatetime = param;
            } else {
                int bit = partBit(name);
                if (bit == 0) {
                    others.add(param);
                } else {
                    oldParts |= bit;
                }
            }
        }

        List<String> params = new ArrayList<String>(others);
        if (timestamp == LEAVE_TIMESTAMP) {
            if (oldDatetime != null) {
                params.add(oldDatetime);
            }
        } else if (timestamp != null && timestamp != CLEAR_TIMESTAMP) {
            params.add(DATETIME + "=" + formatDateTime(timestamp));
        }
        if (revision < 0) {
            if (oldRevision != null) {
                params.add(oldRevision);
            }
        } else if (revision > 0) {
            params.add(REVISION + "=" + revision);
        }
        int parts = partsMask == -1 ? oldParts : partsMask;
        for (int i = 0; i < MASKS.length; i++) {
            if ((parts & MASKS[i]) != 0) {
                params.add(PARAMS[i]);
            }
        }

        StringBuilder sb = new StringBuilder(uri.length() + 64);
        sb.append(uri);
        for (int i = 0; i < params.size(); i++) {
            sb.append(i == 0 ? '?' : '&').append(params.get(i));
        }
        return sb.append(fragment).toString();
    }

    private static int partBit(String name) {
        for (int i = 0; i < PARAMS.length; i++) {
            if (PARAMS[i].equals(name)) {
                return MASKS[i];
            }
        }
        return 0;
    }

    /**
     * Formats a time as canonical UTC xsd:dateTime (milliseconds only when not zero).
     *
     * @param date the time
     * @return e.g. {@code 2007-10-01T12:30:00Z} or {@code 2007-10-01T12:30:00.25Z}
     */
    private static String formatDateTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder(format.format(date));
        long millis = ((date.getTime() % 1000) + 1000) % 1000;
        if (millis != 0) {
            String fraction = String.valueOf(1000 + millis).substring(1);
            while (fraction.endsWith("0")) {
                fraction = fraction.substring(0, fraction.length() - 1);
            }
            sb.append('.').append(fraction);
        }
        return sb.append('Z').toString();
    }
}
