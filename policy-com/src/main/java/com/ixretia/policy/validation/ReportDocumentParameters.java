/*
 * Collects report request parameters in five groups (execution, report, rendering, per-user ACL
 * and per-group ACL) and flattens them into one map with a prefix per group, or rebuilds them from
 * such a map. Plain parameters keep the last value set for a name, while ACL entries accumulate
 * permission bits stored as decimal strings. toParameterMap() and fromParameterMap() use the same
 * prefixes, so the output of one can be fed to the other.
 */
package com.ixretia.policy.validation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReportDocumentParameters {
	
	// Types of parameters
	
	public static final short RENDERING_TYPE = 1;
	public static final short REPORT_TYPE = 2;
	public static final short EXECUTION_TYPE = 3;
	public static final short ACL_TYPE = 4;
    
    // Types of ACL entries

    public static final short PRINCIPAL_TYPE_USER = 1;
    public static final short PRINCIPAL_TYPE_GROUP = 2;

    // ACL permission bitmask constants

    public static final int PERMISSION_READ = 1;
    /**
     * The permissions are distinct bits, so they combine with OR: READ|WRITE is 3.
     */
    public static final int PERMISSION_WRITE = 2;
    
	// Prefixes used when translating to parameter map
	
	private static final String PARAMETER_PREFIX_RENDERING = "rendering_";
	private static final String PARAMETER_PREFIX_REPORT = "report_";
	private static final String PARAMETER_PREFIX_EXECUTION = "execution_";
	private static final String PARAMETER_PREFIX_ACL_USER = "acl_u_";
	private static final String PARAMETER_PREFIX_ACL_GROUP = "acl_g_";
    
    // Member data
	
    private Map executionParams = new HashMap(2);
    /**
     * Like the other four maps, this one maps a name to a String; in the two ACL maps the String
     * holds the permission bitmask in decimal.
     */
    private Map reportParams = new HashMap(2); 
    private Map renderingParams = new HashMap(2);
	private Map userAclParams = new HashMap(2);
	private Map groupAclParams = new HashMap(2);

    public void addExecutionParameter(String name, String value) {
        // A repeated name overwrites the earlier value.
        executionParams.put(name, value);
    }

    public void addReportParameter(String name, String value) {
        reportParams.put(name, value);
    }

    public void addRenderingParameter(String name, String value) {
        renderingParams.put(name, value);
    }
    
    public void addUserAcl(String userName, int permissions) {
    	// Existing bits are parsed back from the stored string and OR-ed with the new ones; adding
    	// READ (1) and then WRITE (2) for one user stores "1" and then "3", while adding the same
    	// bit twice leaves the value unchanged.
    	String v = (String)userAclParams.get(userName);
    	if (v != null) {
    		userAclParams.put(userName, String.valueOf(Integer.parseInt(v) | permissions));
    	} else {
    		userAclParams.put(userName, String.valueOf(permissions));
    	}
    }
    
    public void addGroupAcl(String groupName, int permissions) {
    	String v = (String)groupAclParams.get(groupName);
    	if (v != null) {
    		groupAclParams.put(groupName, String.valueOf(Integer.parseInt(v) | permissions));
    	} else {
    		groupAclParams.put(groupName, String.valueOf(permissions));
    	}
    }
        
    protected Map getExecutionParameters() {
        // Read-only views over the live maps, so later add calls show through them.
        return Collections.unmodifiableMap(executionParams);
    }

    protected Map getReportParameters() {
        return Collections.unmodifiableMap(reportParams);
    }

    protected Map getRenderingParameters() {
        return Collections.unmodifiableMap(renderingParams);
    }
    
	protected Map getUserAclParameters() {
		return Collections.unmodifiableMap(userAclParams);
	}

	protected Map getGroupAclParameters() {
		return Collections.unmodifiableMap(groupAclParams);
	}
	
	public boolean isEmpty() {
		// True only when all five groups are empty.
		return executionParams.isEmpty() && reportParams.isEmpty() && renderingParams.isEmpty() && userAclParams.isEmpty() && groupAclParams.isEmpty();
	}
	
	// Convert internal data structure to a flat Map with prefixed parameter names
	public Map toParameterMap() {
		// The prefixes differ, so entries from different groups cannot collide in the result;
		// execution parameter timeout becomes execution_timeout, and ACL user admin with 3 becomes
		// acl_u_admin mapped to "3".
		Map map = new HashMap();
		if (!executionParams.isEmpty()) {
			for (Iterator iter = executionParams.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                map.put(PARAMETER_PREFIX_EXECUTION + entry.getKey(), entry.getValue());
			}
		}
        
        if (!renderingParams.isEmpty()) {
            for (Iterator iter = renderingParams.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                map.put(PARAMETER_PREFIX_RENDERING + entry.getKey(), entry.getValue());
            }
        }
        
        if (!reportParams.isEmpty()) {
            for (Iterator iter = reportParams.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                map.put(PARAMETER_PREFIX_REPORT + entry.getKey(), entry.getValue());
            }
        }
        
        if (!userAclParams.isEmpty()) {
        	for (Iterator iter = userAclParams.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                map.put(PARAMETER_PREFIX_ACL_USER + entry.getKey(), entry.getValue());
        	}
        }
        
        if (!groupAclParams.isEmpty()) {
        	for (Iterator iter = groupAclParams.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                map.put(PARAMETER_PREFIX_ACL_GROUP + entry.getKey(), entry.getValue());
        	}
        }
		return map;
	}
	
	// Translate back Map to internal data structure. Input map may not correspond
    // exactly to map produced with toParameterMap(), but other properties should
    // be ignored 
	public void fromParameterMap(Map parameterMap) {
		
        // A null map leaves the object unchanged; otherwise entries are added to what is already
        // held rather than replacing it, and ACL bits are OR-ed with existing ones.
        if (parameterMap == null) return;
        for (Iterator iter = parameterMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
            
			// Keys are cast to String, so a non-String key throws ClassCastException.
			String key = (String)entry.getKey();
			
			final String value;
			// Values are turned into a String: null and an empty array become empty strings, a
			// String[] contributes only its first element, and any other object contributes its
			// toString().
			Object v = entry.getValue();
			// convert object of unknown type to string
			if (v == null) {
			    value = "";
			} else if (v instanceof String) {
				value = (String)v;
			} else if (v instanceof String[]) {
				String[] stringArray = (String[])v;
				if (stringArray.length > 0) {
				    value = stringArray[0];
				} else {
				    value = ""; 
				}
			} else {
				value = v.toString();
			}
			
			// The prefix tests run in this order, but no prefix begins with another, so the order
			// does not change which group a key lands in; keys matching no prefix are ignored.
			if (key.startsWith(PARAMETER_PREFIX_EXECUTION)) {
				addExecutionParameter(key.substring(PARAMETER_PREFIX_EXECUTION.length()), value);			
			} else if (key.startsWith(PARAMETER_PREFIX_REPORT)) {
				addReportParameter(key.substring(PARAMETER_PREFIX_REPORT.length()), value);			
			} else if (key.startsWith(PARAMETER_PREFIX_RENDERING)) {
				addRenderingParameter(key.substring(PARAMETER_PREFIX_RENDERING.length()), value);			
			} else if (key.startsWith(PARAMETER_PREFIX_ACL_USER)) {
				// ACL values must parse as decimal integers; otherwise NumberFormatException
				// propagates, and entries already handled in this call stay added.
				addUserAcl(key.substring(PARAMETER_PREFIX_ACL_USER.length()), Integer.parseInt(value));
			} else if (key.startsWith(PARAMETER_PREFIX_ACL_GROUP)) {
				addGroupAcl(key.substring(PARAMETER_PREFIX_ACL_GROUP.length()), Integer.parseInt(value));
			}			
		}
		
	}	
}
