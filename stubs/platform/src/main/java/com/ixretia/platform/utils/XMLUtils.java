/*
 * Stand-in for the platform's REST repository internals (com.ixretia.platform.utils).
 */
package com.ixretia.platform.utils;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * xsd:dateTime conversions.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    public static Date stringXMLToDate(String dateTime) {
        return factory().newXMLGregorianCalendar(dateTime).toGregorianCalendar().getTime();
    }

    public static String dateToStringXML(Date date) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return factory().newXMLGregorianCalendar(calendar).toXMLFormat();
    }

    private static DatatypeFactory factory() {
        try {
            return DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
