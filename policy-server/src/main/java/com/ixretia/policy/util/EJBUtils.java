/*
 * Wraps container services looked up through JNDI: it obtains the user transaction, sends request
 * objects as persistent JMS object messages, and maps a request priority to a queue name.
 * jmsSendMessages packs large lists into JMSValidationBatchRequest batches and passes every batch
 * or single request to jmsSendMessage. jmsSendMessage opens a fresh connection and session for
 * each attempt and retries for a bounded time. Queue names, priorities, batch size and message
 * lifetime are read from Configuration once, when the class loads.
 */
package com.ixretia.policy.util;

import com.ixretia.policy.Configuration;
import com.ixretia.policy.validation.AbstractJMSRequest;
import com.ixretia.policy.validation.JMSValidationBatchRequest;

import java.util.Iterator;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.policy.localization.L10n;

public class EJBUtils {
	
	private static final Log cat = LogFactory.getLog(EJBUtils.class);

	private static final String USER_TRANSACTION_JNDI_NAME = "java:comp/UserTransaction";
	private static final String CONNECTION_FACTORY_JNDI_NAME = "java:comp/env/jms/ConnectionFactory";
	/**
	 * The configured lifetime is scaled by 1000 into the milliseconds that QueueSender.send takes
	 * for time-to-live.
	 */
	private static final long MESSAGE_TTL = Configuration.getJmsMessageTtl() * 1000L;
	private static final int MESSAGE_BATCH_SIZE = Configuration.getJmsMessageBatchSize();
    /**
     * The total time allowed for send attempts of one message, and the pause after each failed
     * attempt, both in milliseconds.
     */
    private static final long SEND_RETRY_MAX_TIME = 15000;
    private static final long SEND_RETRY_SLEEP_TIME = 1000;
	public static final String QUEUE_PREFIX_NAME = "java:comp/env/";
	
	/**
	 * These are parallel arrays: getQueueName returns the name at the index of the best matching
	 * priority, so the name list must be at least as long as the priority list.
	 */
	private static final String[] QUEUE_NAME_LIST = Configuration.getQueueNames();
	private static final Integer[] QUEUE_PRIORITY_LIST = Configuration.getQueuePriorities();
	
	   /**
     * Lookup for User transaction
     * @return User transaction
     * @throws NamingException if JNDI not found or error occured
     */
    public static UserTransaction lookupUserTransaction() throws NamingException{
        UserTransaction tx = (UserTransaction)getContext().lookup(USER_TRANSACTION_JNDI_NAME);
        if (tx == null) {
            throw new NamingException(new L10n("ejb.jndi.transaction-missing").getString());
        }
        try {
            // When a transaction is already active, the returned wrapper's begin and commit do
            // nothing, and its rollback only marks the outer transaction rollback-only. Callers
            // running their own begin/commit sequence therefore join the active transaction
            // instead of starting or ending it.
            if (tx != null && tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                final UserTransaction origTx = tx;
                tx = new UserTransaction() {

                    public void setTransactionTimeout(int i) throws SystemException {
                        origTx.setTransactionTimeout(i);
                    }

                    public void setRollbackOnly() throws IllegalStateException, SystemException {
                        origTx.setRollbackOnly();
                    }

                    public void rollback() throws IllegalStateException, SecurityException, SystemException {
                        setRollbackOnly();
                    }

                    public int getStatus() throws SystemException {
                        return origTx.getStatus();
                    }

                    public void commit() throws HeuristicMixedException, HeuristicRollbackException, IllegalStateException, RollbackException, SecurityException, SystemException {}
                    
                    public void begin() throws NotSupportedException, SystemException {}
                };
            }     
            return tx;
        }catch(SystemException se) {
            throw new RuntimeException(se);
        }
    }

    public static Context getContext() throws NamingException {
        return new InitialContext();
    }
    
	/**
	 * Lists shorter than the batch size are sent one by one, each with its own priority. Otherwise
	 * the largest multiple of the batch size goes out in batches carrying batchPriority, and the
	 * remainder is sent singly. With a batch size of 10 and 25 messages, lastBatchIndex is 20,
	 * batches go out at i = 10 and i = 20, and messages 21 to 25 are sent individually.
	 */
	public static void jmsSendMessages(String queueName, int batchPriority, List<? extends AbstractJMSRequest> messages) throws NamingException, JMSException {
		//for smaller amount of messages batch isnt built
		if (messages.size() < MESSAGE_BATCH_SIZE) {
			for (AbstractJMSRequest msg : messages) {
				jmsSendMessage(queueName, msg.getPriority(), msg);
			}
		}
		// for larger amount some part of messages is sent in bathes, the rest is sent standard way
		else {
			int msgCount = messages.size();
			int lastBatchIndex = msgCount - (msgCount % MESSAGE_BATCH_SIZE);
			JMSValidationBatchRequest batchMsg = new JMSValidationBatchRequest(batchPriority);
			// i counts from 1 so that i % MESSAGE_BATCH_SIZE == 0 marks the last member of a full
			// batch.
			int i = 1;
			Iterator<? extends AbstractJMSRequest> iter = messages.iterator();
			while (i<=msgCount) {
				AbstractJMSRequest msg = iter.next();
				if (i <= lastBatchIndex) {
					batchMsg.addRequest(msg);
					if (i % MESSAGE_BATCH_SIZE == 0) {
						jmsSendMessage(queueName, batchMsg.getPriority(), batchMsg);
						batchMsg = new JMSValidationBatchRequest(batchPriority);					
					}
				} else {
					jmsSendMessage(queueName, msg.getPriority(), msg);
				}
				i++;
			}
		}
	}

	/**
	 * Sends the message to the queue, retrying on failure until the retry time runs out.
	 */
	public static void jmsSendMessage(String queueName, int priority, AbstractJMSRequest message) throws NamingException, JMSException {
		
		long startTime = System.currentTimeMillis();
		int i=0;
		boolean messageSent = false;
		Throwable ex = null;
		
		// Every attempt redoes the lookups and connection setup, so any failing step is retried
		// from scratch. The loop ends on success, on interrupt, or once 15 seconds have passed
		// since the first attempt.
		while (System.currentTimeMillis() - startTime < SEND_RETRY_MAX_TIME) {
	        QueueConnection qc = null;
	        QueueSession qs = null;
	        
	        if (cat.isDebugEnabled() && i > 0) {
	        	cat.debug("(" + i + ") Trying to resend JMS message failed with error: " + (ex == null ? null : ex.getMessage()));
	        }
	        
	        try {
	            final Context namingContext = EJBUtils.getContext();
	            final Queue q = (Queue) namingContext.lookup(queueName);
	            final QueueConnectionFactory cf = (QueueConnectionFactory) namingContext.lookup(CONNECTION_FACTORY_JNDI_NAME);
	            qc = cf.createQueueConnection();
	            qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	            final QueueSender sender = qs.createSender(q);
	            final ObjectMessage msg = qs.createObjectMessage(message);
	            sender.send(msg, DeliveryMode.PERSISTENT, priority, MESSAGE_TTL);
	            sender.close();
	            messageSent = true;
				if (cat.isDebugEnabled()) {
					cat.debug("Sent message " + msg.getJMSMessageID() + " for " + message);
				}
	            
	            //success
	            break;
	            
	        } catch(NamingException e) {
	        	cat.debug("NamingException: " + e.getMessage());
	            ex = e;
	        } catch(JMSException e) {
	        	cat.debug("JMSException: " + e.getMessage());
	            ex = e;
	        } finally {
	            // A null here means creation failed earlier in this attempt.
	            if (qs != null) {
	            	qs.close();
	            }
	            if (qc != null) {
	            	qc.close();
	            }
	        }

	        // This pause is reached only after a failure, since success breaks out before it.
	        try {
				Thread.sleep(SEND_RETRY_SLEEP_TIME);
			} catch (InterruptedException e) {
				// interrupted: stop retrying, the last failure is thrown below
				Thread.currentThread().interrupt();
				break;
			}
	        
	        i++;
		}
		//if message wasnt sent in retry limit, exception is thrown and error logged
		if (!messageSent && ex != null) {
			cat.error(new L10n("ejb-utils.failed-send-jms-message").arg(message).getString(), ex);
		
			// The last failure is rethrown with its own checked type, so callers see the same
			// exception a single attempt would give.
			if (ex instanceof NamingException) {
				throw (NamingException) ex;
			}
			else if (ex instanceof JMSException) {
				throw (JMSException) ex;
			}
			else {
				throw new RuntimeException(ex);
			}
		}
	}

	
	/**
	 * @param priority
	 * @return queue Name
	 */
	public static String getQueueName(Integer priority) {
		
		// default queue for low priorities and unspecified
		String queueName = Configuration.getQueueDefault();		
		
		// Picks the queue whose configured priority is the highest value not above the requested
		// one. Because the comparison is strict, ties keep the earlier entry, and configured
		// priorities of zero or below are never chosen. With priorities {3, 7}, a request of 5
		// gets the first queue, 8 gets the second, and 2 keeps the default. The argument must be
		// non-null, since it is unboxed.
		int selectedPriority = 0;
		int iterQueue;
		for (iterQueue = 0; iterQueue < QUEUE_PRIORITY_LIST.length; iterQueue++) {
			Integer queuePriority = QUEUE_PRIORITY_LIST[iterQueue];
			if ((priority.intValue() >= queuePriority.intValue()) && (queuePriority.intValue() > selectedPriority)) {
				queueName = QUEUE_NAME_LIST[iterQueue];
				selectedPriority = queuePriority.intValue();
			}
		}
		
		return QUEUE_PREFIX_NAME + queueName;
	}
	
}
