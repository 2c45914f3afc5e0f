package com.ixretia.policy.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.type.Type;

/**
 * This class contains utils for generating HQL queries with IN clauses.
 * Solves following two problems: 
 * <ol> 
 *  <li> unlimited IN(...) may lead to errors because 
 *     of limited number of values in IN clause
 *  <li> IN(:param) and setParameterList(int, value) may lead to 
 *     having too many parameters in generated SQL 
 * </ol>
 */
public class HqlUtils {
    /**
     * Each generated IN list holds at most this many values: 2500 values become three lists of
     * 1000, 1000 and 500.
     */
    private static final int MAX_IN_LENGTH = 1000;
    private static final String GENERATED_PARAM_PREFIX = "__generatedParam";
    
    /**
     * Shared by all queries. Only the synchronized generateParamName changes it, so concurrent
     * calls get distinct names.
     */
    private static int nextGeneratedParamId = 0;

    private HqlUtils() {
        
    }
    
    /**
     * Describes one IN condition: the HQL expression tested, the values, an optional Hibernate
     * type for binding, and whether it is NOT IN.
     */
    public static class InData {
        private final String parameterExpression;
        private final List<?> paramList;
        private final Type type;
        private final boolean notIn;
        public InData(String parameterExpression, List<?> paramList, Type type) {
            this.parameterExpression = parameterExpression;
            this.paramList = paramList;
            this.type = type;
            this.notIn = false;
        }
        public InData(String parameterExpression, List<?> paramList, Type type, boolean notInClause) {
            this.parameterExpression = parameterExpression;
            this.paramList = paramList;
            this.type = type;
            this.notIn = notInClause;
        }
	}
	
	/**
	 * Creates query with IN clauses having parameters count limited
	 * by {@link this#MAX_IN_LENGTH} (by OR concatenation of IN clauses and
	 * sub-lists of parameters).
	 * 
	 * @param session Hibernate session. 
	 * @param hqlQuery Original HQL query with placeholders.
	 * @param placeholder Placeholder in the original query to be replaced.
	 * @param inData IN data for the query.
	 * @return Hibernate query with fixed parameter list size.
	 */
    public static Query createHQLQueryWithIns(Session session, String hqlQuery, String placeholder, InData inData) {
        Map<String, InData> inDatas = new HashMap<String, InData>();
        inDatas.put(placeholder, inData);
        return createHQLQueryWithIns(session, hqlQuery, inDatas);
    }
    
	/**
	 * Creates query with IN clauses having parameters count limited
	 * by {@link this#MAX_IN_LENGTH} (by OR concatenation of IN clauses and
	 * sub-lists of parameters). 
	 * The query uses setParameterList(String, List), these parameters
	 * are fixed. The original query hasn't to have ':param' fixed parameters. 
	 * 
	 * @param session Hibernate session.
	 * @param hqlQuery Original HQL query with parameter for IN clause(s). Parameter list size is fixed.
	 * @param inDatas Placeholders and their IN data to be replaced.
	 * @return Hibernate query with fixed parameter list size.
	 */
	public static Query createHQLQueryWithIns(Session session, String hqlQuery, Map<String, InData> inDatas) {
		Map<String, String> replacementMap = new HashMap<String, String>();
		Map<String, Map<String, List<?>>> sublistMap = new HashMap<String, Map<String,List<?>>>();
		for (Map.Entry<String, InData> entry: inDatas.entrySet()) {
			String placeholder = entry.getKey();
			InData inData = entry.getValue();
			processInData(placeholder, inData, replacementMap, sublistMap);
		}
		//substitute all placeholders in original HQL by IN clauses
		String patchedHql = createHqlWithIns(hqlQuery, replacementMap);
		
		// Placeholders must be replaced before createQuery, since the HQL text is fixed once it is
		// parsed.
		Query query = session.createQuery(patchedHql);
        for (Map.Entry<String, Map<String, List<?>>> entry: sublistMap.entrySet()) {
            String placeholder = entry.getKey();
            // A null type leaves the choice of type to Hibernate.
            Type type = inDatas.get(placeholder).type;
            Map<String, List<?>> sublists = entry.getValue();
            for (Map.Entry<String, List<?>> sublistEntry: sublists.entrySet()) {
                String paramName = sublistEntry.getKey();
                List<?> paramValue = sublistEntry.getValue();
                
                if (type != null) {
                    query.setParameterList(paramName, paramValue, type);
                }
                else {
                    query.setParameterList(paramName, paramValue);
                }
            }
        }
		
		return query;
	}
	
	/**
	 * Substitute all placeholders in original HQL by IN clauses
	 * @return HQL with substituted IN clauses
	 */
	private static String createHqlWithIns(String hqlQuery,
			Map<String, String> replacementMap) {
		// Without placeholders the query is returned unchanged.
		if (replacementMap.isEmpty()) {
			return hqlQuery;
		}
		else {
			String pattern = "";
			for (String placeholder: replacementMap.keySet()) {
				if (pattern.length() > 0) {
					pattern += '|';
				}
				// The word boundary keeps :id from matching the start of :idList. Placeholder
				// names enter the regex as they are, so they should contain only word characters.
				pattern += ':' + placeholder + "\\b";
			}
			Matcher matcher = Pattern.compile(pattern).matcher(hqlQuery);
			StringBuffer result = new StringBuffer();
			int start;
			// Every occurrence is replaced, repeated ones included. Text between matches is copied
			// unchanged.
			for (start = 0; matcher.find(start); start = matcher.end()) {
				result.append(hqlQuery.subSequence(start, matcher.start()));
				// Drops the leading colon to get the map key.
				String matchedPlaceholder = matcher.group().substring(1);
				result.append(replacementMap.get(matchedPlaceholder));
			}
			result.append(hqlQuery.substring(start));
			return result.toString();
		}
		
	}
	
	/**
	 * Generates replacement for placeholder and saves it to replacementMap.
	 * Prepares sub-list parameters and stores them to sublistMap (for binding
	 * at appropriate time).
	 */
	private static void processInData(String placeholder, InData inData,
			Map<String, String> replacementMap,
			Map<String, Map<String, List<?>>> sublistMap) {
		int paramListSize = inData.paramList.size();
		// An empty list yields a condition that is always true, for IN as well as NOT IN, so it
		// filters nothing.
		if (paramListSize == 0) {
			replacementMap.put(placeholder, "(1=1)");
			return;
		}
		
		Map<String, List<?>> sublists = new HashMap<String, List<?>>();
		StringBuffer replacement = new StringBuffer();
		replacement.append('(');
		// Chunks of IN are joined with OR and chunks of NOT IN with AND, so the result equals one
		// condition over the whole list, e.g. (x NOT IN (:p0) AND x NOT IN (:p1)).
		for (int fromIndex = 0, toIndex; fromIndex < paramListSize; fromIndex = toIndex) {
			if (fromIndex > 0) {
				replacement.append(inData.notIn ? " AND " : " OR ");
			}
			String paramName = generateParamName();
			replacement.append(inData.parameterExpression);
			if (inData.notIn) {
				replacement.append(" NOT IN (:");
			}
			else {
				replacement.append(" IN (:");
			}
			replacement.append(paramName);
			replacement.append(')');
			toIndex = Math.min(fromIndex + MAX_IN_LENGTH, paramListSize);
			// A view backed by paramList, not a copy.
			List<?> sublist = inData.paramList.subList(fromIndex, toIndex);
			sublists.put(paramName, sublist);
		}
		replacement.append(')');
		replacementMap.put(placeholder, replacement.toString());
		sublistMap.put(placeholder, sublists);
	}

	private static synchronized String generateParamName() {
		return GENERATED_PARAM_PREFIX + (nextGeneratedParamId++);
	}
	
}
