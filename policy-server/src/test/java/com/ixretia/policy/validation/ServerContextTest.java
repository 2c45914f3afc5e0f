package com.ixretia.policy.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.policy.validation.dbreport.DbReportingApiCache;
import com.ixretia.policy.validation.dbreport.DbReportingDao;
import com.ixretia.policy.validation.dbreport.persistence.mapping.Resources;

/**
 * The server part's Spring context starts on the platform stand-in, and its database layer keeps an execution.
 */
public class ServerContextTest extends PlatformTestSupport {

    @Test
    public void executionIsWrittenAndReadBack() throws Exception {
        // The path sits under this test's own folder, since PlatformTestSupport needs paths unused
        // before in the JVM.
        add("ServerContextTest/hello.wsdl", "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' name='hello'/>");
        assertTrue(platform.getContext().getBean("pm-validationApi") instanceof ValidationApi);
        final DbReportingDao dao = platform.getContext().getBean(DbReportingDao.class);
        final ValidationRequestImpl request = new ValidationRequestImpl(ValidationType.VALIDATE_RESOURCE_WITH_TPS);
        request.setSourceURI("ServerContextTest/hello.wsdl?acl&data&desc&meta");
        request.setTpURIs(new String[] {"ServerContextTest/policy.xml?acl&data&desc&meta"});
        request.setValidationTime(new Date());
        Object[] execution = SecurityContext.doAs(
            new SecurityContext("admin", Collections.singleton("PolicyValidator")), new Callable<Object[]>() {
                public Object[] call() {
                    return dao.startValidation(new DbReportingApiCache(), request, null);
                }
            });
        // Right after startValidation the stored status is expected to be the RUNNING
        // discriminator.
        assertEquals(ValidationStatus.RUNNING.getDiscriminator(), dao.getValidationStatus((Long) execution[0]));
    }

    @Test
    public void savedResourceIsFoundByAnUnsavedOneOfTheSameUrl() {
        Resources saved = new Resources();
        saved.setResourceUrl("ServerContextTest/hello.wsdl");
        saved.setId(1L);
        Resources unsaved = new Resources();
        unsaved.setResourceUrl("ServerContextTest/hello.wsdl");
        // The hashes match because Resources hashes by URL only. In equals, AbstractBaseEntity
        // passes since only one side has an id, equalsById is false, and the URLs compare equal.
        assertTrue(new HashSet<Resources>(Collections.singleton(saved)).contains(unsaved));
    }
}
