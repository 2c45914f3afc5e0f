/*
 * Stand-in for the platform's persistence library (com.hp.ixretia.persistence.spring.dao.hibernate).
 */
package com.hp.ixretia.persistence.spring.dao.hibernate;

import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Base of the DAOs: Spring's Hibernate support and a bulk update with named parameters.
 */
public class BasicHibernateDao extends HibernateDaoSupport {

    /**
     * Runs an HQL UPDATE or DELETE.
     *
     * @return the number of rows changed
     */
    public int executeUpdate(final String hql, final String[] paramNames, final Object[] values) {
        return getHibernateTemplate().execute(new HibernateCallback<Integer>() {
            public Integer doInHibernate(Session session) throws HibernateException, SQLException {
                Query query = session.createQuery(hql);
                for (int i = 0; i < paramNames.length; i++) {
                    query.setParameter(paramNames[i], values[i]);
                }
                return query.executeUpdate();
            }
        });
    }
}
