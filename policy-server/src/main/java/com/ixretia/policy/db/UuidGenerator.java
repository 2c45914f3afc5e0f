/*
 * Hibernate identifier generator that gives each new entity the string form of a freshly made
 * UUID.
 */
package com.ixretia.policy.db;

import com.hp.ixretia.repository.util.PropertiesUtil;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * Generator of UUID to store as String to DB.
 *
 */
public class UuidGenerator implements IdentifierGenerator {
    public Serializable generate(SessionImplementor sessionImplementor, Object o) throws HibernateException {
        // Ignores the session and entity; the id is the toString of PropertiesUtil.newUuid.
        return PropertiesUtil.newUuid().toString();
    }
}
