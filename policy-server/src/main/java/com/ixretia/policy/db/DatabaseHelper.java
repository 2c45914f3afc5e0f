package com.ixretia.policy.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.policy.localization.L10n;

/**
 * Static helpers for turning ID arrays into comma separated strings and back, and for reading text
 * out of Clob fields.
 */
public class DatabaseHelper {
    private static final Log cat = LogFactory.getLog(DatabaseHelper.class);

    private DatabaseHelper() {}

    /**
     * Defines the average length of the ID. It's used for string buffer instantiating, we do not have to specify the length
     * every time we convert a list.
     */
    private static final int AVERAGE_ID_LENGTH = 12;

    /**
     * Provides a list of IDs as comma separated string of IDs
     *
     * @param    sortedIds  list of IDs
     * @return String list of IDs, comma separated
     */
    public static String getAsIdList(Long[] sortedIds) {
        if (sortedIds == null) {
            return null;
        }

        // Only an initial capacity: three IDs reserve 36 characters, and the buffer grows if the
        // IDs are longer.
        StringBuffer sb = new StringBuffer(sortedIds.length*AVERAGE_ID_LENGTH);
        for (Long sortedId : sortedIds) {
            // A null element is appended as the text null.
            sb.append(sortedId);
            sb.append(',');
        }
        // Every ID is followed by a comma, so the last one is cut off: {3,1,2} gives "3,1,2". An
        // empty array gives an empty string and a null array gives null.
        if (sb.length() > 0) {
            return sb.substring(0, sb.length()-1);
        } else {
            return "";
        }
    }

    /**
     * Provides a list of IDs as comma separated string of IDs.
     *
     * @param    notSortedIds  list of IDs as input
     * @param    doSort  specifies if the IDs should be sorted first
     * @return String list of IDs, comma separated
     **/
    public static String getAsIdList(Long[] notSortedIds, boolean doSort) {
        if (notSortedIds == null) {
            return null;
        }

        if (doSort) {
            // Sorts the caller's array in place, so the caller sees the new order. A null element
            // makes the sort throw.
            Arrays.sort(notSortedIds);
        }

        return getAsIdList(notSortedIds);
    }

    /**
     * Parses the comma separated ID list.
     *
     * @param    idsCsv  string that contains separated IDs
     * @return List of IDs
     **/
    public static Long[] getAsIdList(String idsCsv) {
        // Empty tokens are skipped, so "1,,2" and "1,2," both give [1, 2], and "" gives an empty
        // array. Tokens are not trimmed, so "1, 2" fails with NumberFormatException.
        StringTokenizer tokenizer = new StringTokenizer(idsCsv, ",");
        List<Long> result = new ArrayList<Long>();
        while (tokenizer.hasMoreTokens()) {
            result.add(Long.parseLong(tokenizer.nextToken()));
        }
        return result.toArray(new Long[0]);
    }
    /**
     * Parses the comma separated ID list.
     *
     * @param    idsCsv  string that contains separated IDs
     * @return List of IDs
     **/
    public static List<Long> getAsIdLongList(String idsCsv) {
        // Same parsing rules as getAsIdList(String). The returned list can be modified.
        StringTokenizer tokenizer = new StringTokenizer(idsCsv, ",");
        List<Long> result = new ArrayList<Long>();
        while (tokenizer.hasMoreTokens()) {
            result.add(Long.parseLong(tokenizer.nextToken()));
        }
        return result;
    }

    /**
     * Converts date to milliseconds
     *
     * @param date  Date instance
     * @return date in milliseconds, or null for null date
     **/
    public static Long getDateValue(Date date) {
        return (date == null)? null: new Long(date.getTime());
    }

    /**
     * Returns current time
     *
     * @return current time in milliseconds
     **/
    public static Long getCurrentTime() {
        return new Long(new Date().getTime());
    }

    /**
     * Extracts string value from database Clob field. Takes care about case when the Clob is null.
     *
     * @param clob database Clob field
     * @return extracted string
     */
    public static String getStringFromClob(Clob clob) throws DatabaseException {
        return getStringFromClob(clob, -1);
    }

    /**
     * Extracts string value from database Clob field. Takes care about case when the Clob is null.
     *
     * The user can specify how many characters of the Clob need to be read. Rest of the string is then thrown away.
     *
     * @param clob database Clob field
     * @param size maximum number of string characters that needs to be returned
     * @return extracted string
     */
    public static String getStringFromClob(Clob clob, int size) throws DatabaseException {
        // A null Clob gives null, while an empty Clob gives an empty string.
        if (clob == null) {
            return null;
        }

        StringBuffer strOut = new StringBuffer();
        BufferedReader br = null;
        try {
            char[] buffer = new char[1024];
            br = new BufferedReader(clob.getCharacterStream());
            int readCount;
            // Reads chunks of up to 1024 characters until the stream ends or at least size
            // characters are held. A size of zero or less reads everything.
            do {
                if ((readCount = br.read(buffer)) == -1) {
                    break;
                }

                strOut.append(buffer, 0, readCount);
            } while (size <= 0 || strOut.length() < size);
        } catch (SQLException e) {
            throw new DatabaseException(new L10n("db.error.read_clob_failed"), e);
        } catch (IOException e) {
            throw new DatabaseException(new L10n("db.error.read_clob_failed"), e);
        } finally {
            // Runs on success and on failure, so the reader is closed on every path.
            IOUtils.closeQuietly(br);
        }

        String result = strOut.toString();
        // The last chunk can overshoot: with size 1500, two full reads hold 2048 characters, which
        // are cut here to 1500.
        if (size > 0 && result.length() >= size) {
            result = result.substring(0, size);
        }

        return result;
    }
}
