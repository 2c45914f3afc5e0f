/*
 * Builds an XML validation report as a DOM tree from a shared list of Source records, the
 * resource/role pairs of a ResourceLocatorImpl, and the assertion outcomes and statistics reached
 * through the superclass. getReportAsDocument and getReportAsString build the tree once, through
 * getDocument: it writes the root attributes and resource entries, then one result element with
 * its assertion entries. The sources list is both read and extended while the report is built,
 * because validated resources not yet listed get a generated "r" id and are appended, so later
 * lookups by uri, name or id find them. Static helpers look up, add and sort Source entries by
 * xlink, name, id and role, always comparing case-insensitively.
 */
package com.ixretia.policy.validation.listeners;

import com.ixretia.policy.Configuration;
import com.ixretia.policy.validation.ResourceLocatorImpl;
import com.ixretia.policy.validation.Result;
import com.ixretia.policy.validation.ValidationEngine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.namespace.QName;

import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the report under construction in document and resources; the caller's sources list is
 * mutated in place rather than copied.
 */
public class XmlValidationListener extends ValidationCacheListener {
    
    /**
     * Prefix for generated ids, which are this prefix plus a counter starting at 1000 plus an
     * offset, e.g. "r1003"; the field is public and not final, so changing it changes every later
     * generated id.
     */
    public static String ID_PREFIX  = "r";
    public static String XLINK_HREF = "xlink:href";
    public static String resourceName = "ResourceName";
    
    /**
     * Both prefixes are matched case-sensitively at the start of a uri by getRelativeSource to
     * pick the local assertion or technical policy store.
     */
    public static String ASSERTION_PREFIX = "assertion";
    public static String TP_PREFIX = "hpsoaTechnicalPolicy";
    
    

    /**
     * Null until the first report call; getReportAsDocument and getReportAsString use null as the
     * sign that the report has not been built yet.
     */
    private Document document;
    /**
     * The resources element that writeSourcesToXML appends to, so that method works only after
     * getDocument has created it.
     */
    private Element resources;
    
    /**
     * Null until getDocument runs; it is then both the end time and the last modification time of
     * the report.
     */
    private Date endTime;

    protected List<Source> sources;
    protected ResourceLocatorImpl locator;
    protected String sourceId;
    protected String validationType;
    
    /**
     * Set at construction, so the reported duration covers the time from creating the listener to
     * building the report.
     */
    protected Date startTime = new Date();
    
    /**
     * Ids of the resources written as validated sources; they feed the sourceRef attribute of the
     * result element.
     */
    private List<String> validatedSources = new LinkedList<String>();
    
    private boolean child = false;
    
    /**
     * The sources list is kept by reference and later grows, and the validation type starts as
     * "ADHOC" until setValidationType changes it.
     */
    public XmlValidationListener(List<Source> sources, ResourceLocatorImpl locator, String sourceURI) {
        super();
        okAssertions = new LinkedList();
        errorAssertions = new LinkedList();
        this.sources = sources;
        this.locator = locator;
        this.sourceId = sourceURI;
        this.validationType = "ADHOC";
    }
    
    
    public List<Source> getSources() {
        return sources;
    }
    public void setSources(List<Source> sources) {
        this.sources = sources;
    }
    public String getValidationType() {
        return validationType;
    }
    public void setValidationType(String type) {
        this.validationType = type;
    }
    
    public boolean isChild() {
        return child;
    }
    public void setChild(boolean child) {
        this.child = child;
    }
    
    
    public Date getStartTime() {
        return startTime;
    }
    
    
    public Date getEndTime() {
        return endTime;
    }

    
    /**
     * Creates a new document on each call and fills it in a fixed order: root attributes, the
     * filtered locator resources (appending any new ones to sources), the remaining sources, TP
     * and assertion entries, then the result element. The order matters, because new sources must
     * be in the list before sourceRef is resolved, and resources must exist before
     * writeSourcesToXML is called.
     */
    private Document getDocument() {
        document = DOMHelper.createEmptyDocument();

        Element root = DOMHelper.createElement(document, null, PolicyConstants.Element.REP_VALIDATION);
		root.setAttributeNS(javax.xml.XMLConstants.XMLNS_ATTRIBUTE_NS_URI,"xmlns:xlink","http://www.w3.org/1999/xlink");
        root.setAttribute("type", validationType);
        root.setAttribute("child", DOMHelper.boolean2xml(child));
        resources =  DOMHelper.createElement(document, root, PolicyConstants.Element.REP_RESOURCES);
        Element results = DOMHelper.createElement(document, root, PolicyConstants.Element.REP_RESULTS);

        root.setAttribute("startTime", DOMHelper.date2xml(startTime));
        // The end time is fixed here, once, so the duration, end time and last modification time
        // agree on the root and on the result element.
        endTime = new Date();
        root.setAttribute("endTime", DOMHelper.date2xml(endTime));
        root.setAttribute("lastModificationTime", DOMHelper.date2xml(endTime));

        root.setAttribute("duration", computeDuration(startTime, endTime));
        // Passing no flag lists only TP sources that are not referenced, as a space-separated list
        // of ids sorted case-insensitively.
        root.setAttribute("tpRefs", createXsdList(getAllTpSources(sources).iterator()));
        
        // The source id is resolved first by xlink with role SOURCE, then by name; if both fail,
        // the raw value itself is written as sourceRefs.
        if (sourceId != null && sourceId.length() > 0)  {
            Source storedSource = getSource(sources, sourceId,"SOURCE");
            if (storedSource == null) {
                storedSource = getSourceByName(sources, sourceId, "SOURCE");
            }
            if (storedSource == null) {
                root.setAttribute("sourceRefs", sourceId);
            } else {
                root.setAttribute("sourceRefs", storedSource.getId());
            }
        }
        

        
        ResourceLocatorImpl.ResourceAndRole[] sourcesroles = locator.getResourceRoles();
        List<ResourceLocatorImpl.ResourceAndRole> tmpSources = new LinkedList<ResourceLocatorImpl.ResourceAndRole>();
        
        // Keeps every pair with a specified role, and keeps an UNSPECIFIED pair only if the same
        // Resource object (compared by identity) has no specified role elsewhere. For example, if
        // resource A appears as UNSPECIFIED and as VALIDATED_SOURCE, only the VALIDATED_SOURCE
        // pair stays; if B appears only as UNSPECIFIED, it stays.
        if (sourcesroles.length > 0) {
            for (int i = 0; i < sourcesroles.length; i++) {
                if (sourcesroles[i].getRole() != ResourceRole.UNSPECIFIED || 
                        (sourcesroles[i].getRole() == ResourceRole.UNSPECIFIED && isNoOtherRole(sourcesroles, sourcesroles[i]))) {
                    tmpSources.add(sourcesroles[i]);
                }
            }
            sourcesroles = tmpSources.toArray(new ResourceLocatorImpl.ResourceAndRole[tmpSources.size()]);
        }
        
        
        for (int i = 0; i < sourcesroles.length; i++) {
            
            Resource source = sourcesroles[i].getResource();
            Element resource =  DOMHelper.createElement(document, resources, PolicyConstants.Element.REP_RESOURCE);
            
            String name = "";
			// The name stays empty unless the metadata holds a non-null "ResourceName"; the empty
			// name also feeds the href encoding below.
			if ( source.getMetadata().containsKey(resourceName)  && source.getMetadata().get(resourceName) != null) {
                name = source.getMetadata().get(resourceName).toString();
                resource.setAttribute("name", name);
            }
            // Candidate id is 1000 plus the loop index plus the current list size; with 3 sources
            // and i = 0 it is r1003, and if that id is taken (case-insensitively) it becomes r1004
            // and so on. The list grows inside this loop, so later candidates shift further.
            int idCount = 1000 + i + sources.size();
            String id = ID_PREFIX + Integer.toString(idCount);
            while (hasSourceId(sources, id)) {
                id = ID_PREFIX + Integer.toString(++idCount);
            }
            
            // A SOURCE entry already listed with the same uri keeps its own id, so the generated
            // id is dropped, and its modification time is filled in only when it was missing.
            Source storedSource = getSource(sources, source.getURI(), "SOURCE");
            
            if (storedSource != null) {
                id = storedSource.getId();
                if (storedSource.getModificationTime() == null  && 
                        source.getLastModifiedTime() != null) {
                    storedSource.setModificationTime(source.getLastModifiedTime());
                }
            } 
            
            resource.setAttribute("id",id);
            // getAttribute returns an empty string for an absent attribute, so when no sourceRefs
            // was set above, the first resource id becomes the root's sourceRefs.
            if (root.getAttribute("sourceRefs").length() < 1) {
                root.setAttribute("sourceRefs", id);
            }
            
			try {
				// URLEncoder turns spaces into "+", so they are changed to "%20"; then each
				// occurrence of the raw name in the URL text is replaced by its encoded form, e.g.
				// a name "my file.xml" becomes "my%20file.xml" inside the href.
				String nameEncoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
				String urlEncoded = new URL(source.getURI()).toExternalForm().replace(name, nameEncoded);
				resource.setAttribute(XLINK_HREF, urlEncoded);
            } catch (MalformedURLException e) {
				resource.setAttribute(XLINK_HREF, source.getURI());
            } catch (UnsupportedEncodingException e) {
				resource.setAttribute(XLINK_HREF, source.getURI());
			}
            
            // Every resource written here is recorded and labelled SOURCE, whatever role the
            // locator gave it.
            validatedSources.add(id);
            resource.setAttribute("role", "SOURCE");
            resource.setAttribute("modificationTime", DOMHelper.date2xml(source.getLastModifiedTime()));
            
            
            // Appending the new entry makes it visible to hasSourceId in later iterations and to
            // the sourceRef lookup below.
            if (storedSource == null) {
                storedSource = new Source(id);
                storedSource.setXlink(source.getURI());
                storedSource.setRole("SOURCE");
                storedSource.setModificationTime(source.getLastModifiedTime());
                if ( source.getMetadata().containsKey(resourceName)  && source.getMetadata().get(resourceName) != null) {
                    storedSource.setName((String)source.getMetadata().get(resourceName));
                }
                sources.add(storedSource);
            }

        }
        
        // Write all validated source to the report
        if (sourcesroles.length < 1 && sources.size() > 1) {
        	// Runs only when no locator resource survived the filter and the list has more than
        	// one source; it writes every non-TP, non-ASSERTION source that has an id, and
        	// getAllValidationSources also records those ids in validatedSources.
        	writeSourcesToXML(getAllValidationSources().iterator());
        }
        
        // Write all TP to the report
        writeSourcesToXML(getAllTpSources(sources, true).iterator());
        // Write all Assertions to the report
        writeSourcesToXML(getAllAssertionSources().iterator());
        
       	// The statistics decide one result code, which is written as the same localized text on
       	// both the result element and the root; any code not listed falls back to the "unknown"
       	// text.
       	Result  result = ValidationEngine.evaluateResult(getStatistics()); 
        Element xmlResult =  DOMHelper.createElement(document, results, PolicyConstants.Element.REP_RESULT);
        switch (result.getResultCode()) {
        	 case Result.RESULT_CODE_FATAL_ERROR:
             	xmlResult.setAttribute("code", new L10n("tool.validate.result.error").toString());
             	root.setAttribute("code", new L10n("tool.validate.result.error").toString());
        		break;
        	 case Result.RESULT_CODE_NOT_COMPLIANT:
              	xmlResult.setAttribute("code", new L10n("tool.validate.result.fail").toString());
              	root.setAttribute("code", new L10n("tool.validate.result.fail").toString());
        		 break;
        	 case Result.RESULT_CODE_COMPLIANT:
               	xmlResult.setAttribute("code", new L10n("tool.validate.result.ok").toString());
              	root.setAttribute("code", new L10n("tool.validate.result.ok").toString());
        		break;
			case Result.RESULT_CODE_NOT_APPLICABLE:
               	xmlResult.setAttribute("code", new L10n("tool.validate.result.na").toString());
              	root.setAttribute("code", new L10n("tool.validate.result.na").toString());
			    break;
        	default:
               	xmlResult.setAttribute("code", new L10n("tool.validate.result.unknown").toString());
              	root.setAttribute("code", new L10n("tool.validate.result.unknown").toString());
        }
        
        // With a source id given, sourceRef is the stored id whose id or xlink matches it, or else
        // the list of all validated ids. Without one, a single validated id is used directly, and
        // any other count gives the list, which is an empty string when nothing was validated.
        if (sourceId != null) 
        {
        	String id = getSourceId(sources, sourceId);
        	if (id != null) {
        		xmlResult.setAttribute("sourceRef", id);
        	} else {
        		xmlResult.setAttribute("sourceRef", createXsdList(validatedSources.listIterator()));
        	}
        } 
        else 
        {
            if (validatedSources.size() == 1) {
                // The element is a String, so getSourceId returns it unchanged, and the null check
                // only skips a null entry.
                String id = getSourceId(validatedSources.get(0));
                if (id != null) {
                    xmlResult.setAttribute("sourceRef", id);
                }
            } else {
                xmlResult.setAttribute("sourceRef", createXsdList(validatedSources.listIterator()));
            }
        }
        
        
        // Same unreferenced-only TP list as on the root.
        xmlResult.setAttribute("tpRefs", createXsdList(getAllTpSources(sources).iterator()));

        
        xmlResult.setAttribute("startTime", DOMHelper.date2xml(startTime));
        xmlResult.setAttribute("endTime", DOMHelper.date2xml(endTime));
        xmlResult.setAttribute("lastModificationTime", DOMHelper.date2xml(endTime));

        
        xmlResult.setAttribute("duration", computeDuration(startTime, endTime));
        
        // The hint text goes into the report namespace twice, under the result element and under
        // the root.
        if (result.getErrorHint() != null) {
            DOMHelper.createTextElement(document, xmlResult, new QName("http://ixretia.com/2007/10/soa/policy/report", "hint"), result.getErrorHint());
            DOMHelper.createTextElement(document, root, new QName("http://ixretia.com/2007/10/soa/policy/report", "hint"), result.getErrorHint());
        }

        ValidatedAssertionItems assertions = getValidatedAssertionItems();
        // The assertions element is created only when at least one item exists, and failed items
        // are written before passed ones.
        if (assertions.getErrorAssertionItems().isEmpty() == false || assertions.getOkAssertionItems().isEmpty() == false) {
        	Element xmlAssertions = DOMHelper.createElement(document, xmlResult, PolicyConstants.Element.REP_ASSERTIONS);
            
            // Write error
            Iterator iter = assertions.getErrorAssertionItems().iterator();
            while (iter.hasNext()) {
                ErrorAssertionItem item = (ErrorAssertionItem)iter.next();
            	Element xmlAssertion = DOMHelper.createElement(document, xmlAssertions, PolicyConstants.Element.REP_ASSERTION);
                xmlAssertion.setAttribute("code", new L10n("tool.validate.result.fail").toString());
                Source source = getAssertionSource(sources, item);
                if (source != null) {
                    xmlAssertion.setAttribute("definitionRef", source.getId());
                }
                source = getTechnicalPolicySource(sources, item);
                if (source != null) {
                    xmlAssertion.setAttribute("policyRef", source.getId());
                }
                // Assertions instances ID
                if (item.getAssertionID() != null) {
                    xmlAssertion.setAttribute("instanceID", item.getAssertionID());
                }
                
                // A severity of -1 means none; any other value is used as an index into the
                // configured severity labels, so it must lie within that array.
                if (item.getSeverity() != -1) {
                	xmlAssertion.setAttribute("severity",  Integer.toString(item.getSeverity()));
                	xmlAssertion.setAttribute("severityName", Configuration.getSeverityLabels()[item.getSeverity()]);
                }
                if (item.getSubcodeLocal() != null) {
                    // The subcode is written only when its local part is set, serialized as a
                    // prefixed name relative to this assertion element.
                    xmlAssertion.setAttribute("subcode", DOMHelper.qname2xml(new QName(item.getSubcodeNs(), item.getSubcodeLocal()), xmlAssertion));
                }
                if (item.getErrorHint() != null) {
                    DOMHelper.createTextElement(document, xmlAssertion, new QName("http://ixretia.com/2007/10/soa/policy/report", "hint"), item.getErrorHint());
                }
                if (item.getErrorStacktrace() != null) {
                    DOMHelper.createTextElement(document, xmlAssertion, new QName("http://ixretia.com/2007/10/soa/policy/report", "stackTrace"), item.getErrorStacktrace());
                }
                if (item.getErrorDocument() != null) {
                    Resource res = item.getErrorDocument(); 
                    source = getSource(sources, res.getURI(), "SOURCE");
                    // The location is the last step of the loop, so continue only skips the
                    // location when the error document is not a listed SOURCE.
                    if (source == null) continue;
                    Element xmlLocation = DOMHelper.createElement(document, xmlAssertion, new QName("http://ixretia.com/2007/10/soa/policy/report", "location")); 
                    xmlLocation.setAttribute("documentRef", source.getId() );
                    if (item.getErrorXptr() != null) {
                    	xmlLocation.setAttribute("xpointer", item.getErrorXptr() );
                    }
                    if (item.getErrorLine() != null) {
                    	xmlLocation.setAttribute("line", item.getErrorLine().toString() );
                    }
                    if (item.getErrorColumn() != null) {
                    	xmlLocation.setAttribute("column", item.getErrorColumn().toString());
                    }
                }
            }
            
            // Write ok
            iter = assertions.getOkAssertionItems().iterator();
            while (iter.hasNext()) {
                OkAssertionItem item = (OkAssertionItem)iter.next();
            	Element xmlAssertion = DOMHelper.createElement(document, xmlAssertions, PolicyConstants.Element.REP_ASSERTION);
                xmlAssertion.setAttribute("code", new L10n("tool.validate.result.ok").toString());
                Source source = getAssertionSource(sources, item);
                if (source != null) {
                    xmlAssertion.setAttribute("definitionRef", source.getId());
                }
                source = getTechnicalPolicySource(sources, item);
                if (source != null) {
                    xmlAssertion.setAttribute("policyRef", source.getId());
                }
                if (item.getSeverity() != -1) {
                	xmlAssertion.setAttribute("severity",  Integer.toString(item.getSeverity()));
                	xmlAssertion.setAttribute("severityName", Configuration.getSeverityLabels()[item.getSeverity()]);
                }
                // Assertions instances ID
                if (item.getAssertionID() != null) {
                    xmlAssertion.setAttribute("instanceID", item.getAssertionID());
                }
            }
            
            
        }
        
        return document;
    }
    
    
    /**
     * The gap in milliseconds becomes an XML Schema duration string, e.g. 1500 ms is a duration of
     * 1.5 seconds. It returns null when the DatatypeFactory cannot be created, and a negative gap
     * gives a negative duration.
     */
    public static String computeDuration(Date startTime, Date endTime) {
        try {
            long time = endTime.getTime() - startTime.getTime(); 
            Duration duration = DatatypeFactory.newInstance().newDuration(time);
            return duration.toString();
        } catch (DatatypeConfigurationException e) {
        }
       return null; 
        
    }
    
    /**
     * Returns false as soon as another pair (by identity) holds the same Resource object with a
     * specified role, and true if none does, including for a single-element array.
     */
    private boolean isNoOtherRole(ResourceLocatorImpl.ResourceAndRole[] sourcesroles, ResourceLocatorImpl.ResourceAndRole sourcesrole) {
        for (int i = 0; i < sourcesroles.length; i++) {
            if (sourcesroles[i] != sourcesrole && 
                    sourcesroles[i].getResource() == sourcesrole.getResource() && 
                    sourcesroles[i].getRole() != ResourceRole.UNSPECIFIED) {
                return false;
            }
        }        
        return true;
    }
    
    /**
     * The TP source is found by xlink with role TP, then by the policy name, then by mapping the
     * uri into the local technical policy store; the result is null if all three fail.
     */
    private Source getTechnicalPolicySource(List<Source> sources, AssertionItem item) {
        Source source = getSource(sources, item.getTechnicalPolicyMetadata().getURI(), "TP");
        if (source == null) {
            source = getSourceByName(sources, item.getTechnicalPolicyMetadata().getName(), "TP");
        }
        if (source == null) {
            source = getRelativeSource(sources, item.getTechnicalPolicyMetadata().getURI(),"TP");
        }
        return source;
    }

    /**
     * Same three-step lookup as for policies, using the assertion URL, the item name and the role
     * ASSERTION.
     */
    private Source getAssertionSource(List<Source> sources, AssertionItem item) {
        Source source = getSource(sources, item.getAssertionURL(), "ASSERTION");
        if (source == null) {
            source = getSourceByName(sources, item.getName(), "ASSERTION");
        }
        if (source == null) {
            source = getRelativeSource(sources, item.getAssertionURL(), "ASSERTION");
        }
        return source;
    }

    /**
     * Joins the ids of Source or String elements with single spaces; other elements and null ids
     * are skipped, and the trailing space is cut. E.g. a Source r1000 and the string "r1001" give
     * "r1000 r1001", and no ids give "".
     */
    public static String createXsdList(Iterator iter) {
        StringBuffer sourceList = new StringBuffer();
        while (iter.hasNext()) {
            String id = getSourceId(iter.next());
            if (id != null) {
                sourceList.append(id);
                sourceList.append(" ");
            }
        }
        if (sourceList.length() > 0) {
            return sourceList.substring(0, sourceList.length() -1);
        } else {
            return "";
        }

    }

    /**
     * A Source yields its id, a String is returned as is, and anything else, including null,
     * yields null.
     */
    public static String getSourceId(Object id) {
        if (Source.class.isInstance(id)) {
            Source source = (Source)id;
            return source.getId();
        }
        if (String.class.isInstance(id)) {
            return (String)id;
        }
        return null;
    }
    /**
     * Matches the given value against each id or xlink, ignoring case, and returns the stored id
     * in its stored casing. Entries with a null id are skipped even if their xlink matches.
     */
    private String getSourceId(List sources, String id) {
    	Iterator iter = sources.iterator();
    	while (iter.hasNext()) {
    		Source source = (Source)iter.next();
			if (source.getId() != null) {
    			if (source.getId().equalsIgnoreCase(id)) {
    				return source.getId();
    			}
    			if (source.getXlink() != null && source.getXlink().equalsIgnoreCase(id)) {
    				return source.getId();
    			}
    		}
    	}
    	return null;
    }

    /**
     * With references set, every TP source is kept; otherwise referenced ones are dropped. The new
     * list is sorted by id before it is returned.
     */
    public static List<Source> getAllTpSources(List sources, boolean references) {
        List<Source> tpSources = new ArrayList<Source>();
        Iterator iter = sources.iterator();
        while (iter.hasNext()) {
            Source source = (Source)iter.next();
            if ("TP".equalsIgnoreCase(source.getRole())) {
                if (references || !source.isReferenced()) {
                    tpSources.add(source);
                }
            }
        }
        return sortSources(tpSources);
    }
    public static List getAllTpSources(List sources) {
        return getAllTpSources(sources, false);
    }
    /**
     * Collects sources whose role is ASSERTION in any case, sorted by id.
     */
    private List<Source> getAllAssertionSources() {
        List<Source> assertionSources = new ArrayList<Source>();
        Iterator iter = sources.iterator();
        while (iter.hasNext()) {
            Source source = (Source)iter.next();
            if ("ASSERTION".equalsIgnoreCase(source.getRole())) {
                assertionSources.add(source);
            }
        }
        return sortSources(assertionSources);
    }
    
    /**
     * Besides returning the non-TP, non-ASSERTION sources with an id, it appends each of those ids
     * to validatedSources, so calling it changes the result's sourceRef.
     */
    private List getAllValidationSources() {
    	List<Source> valSources = new ArrayList<Source>();
    	Iterator iter = sources.iterator();
    	while (iter.hasNext()) {
    		Source source = (Source)iter.next();
    		if (!("ASSERTION".equalsIgnoreCase(source.getRole()) ||
    			"TP".equalsIgnoreCase(source.getRole()))) {
    			if (source.getId() != null) {
    				valSources.add(source);
    				validatedSources.add(source.getId());    				
    			}
    		}
    	}
    	return sortSources(valSources);
    }

    /**
     * Sorts the given list in place and returns that same list, ordering ids case-insensitively,
     * so "r1002" comes before "R1010". Every id must be non-null or compare throws.
     */
    public static List<Source> sortSources(List<Source> sourceList) {
        
        Collections.sort(sourceList, new Comparator<Source>() {
            public int compare(Source o1, Source o2)  {
                return o1.getId().compareToIgnoreCase(o2.getId());
            }
        });
        return sourceList;
    }    
    

    
    /**
     * Writes one resource element per source under the resources element, so it needs getDocument
     * to have set document and resources. Name, path, artifact and revision are written only when
     * non-null.
     */
    private void writeSourcesToXML(Iterator iter) {
        while (iter.hasNext()) {
            Source source = (Source) iter.next();
            Element resource =  DOMHelper.createElement(document, resources, PolicyConstants.Element.REP_RESOURCE);
            resource.setAttribute("id",source.getId());
            resource.setAttribute("xlink:href", source.getXlink());
            resource.setAttribute("role", source.getRole());
            resource.setAttribute("modificationTime", source.getModificationTime());
            
            if (source.getName() != null) {
                resource.setAttribute("name", source.getName());
            }
            if (source.getPath() != null) {
                resource.setAttribute("path", source.getPath());
            }
            if (source.getArtifact() != null) {
                resource.setAttribute("artifact", source.getArtifact());
            }
            if (source.getRevision() != null) {
                resource.setAttribute("revision", source.getRevision());
            }
        }
    }
    
    /**
     * The report is built only on the first call; later calls return the same tree with the same
     * end time, even if more results arrive.
     */
    public Document getReportAsDocument() throws MalformedURLException {
    	if (document == null) {
    		getDocument();
    	}
    	return document;
    }
    /**
     * Builds the report if needed, then serializes the cached tree.
     */
    public String getReportAsString() throws XMLException, MalformedURLException {
    	if (document == null) {
    		getDocument();
    	}
        return  DOMHelper.serialize(document, true, true);
    }
    
	/**
	 * POLICY_REPORT, TECHNICAL_POLICY and VALIDATED_SOURCE map to "BP", "TP" and "SOURCE"; every
	 * other role, UNSPECIFIED included, maps to "ASSERTION".
	 */
	public static String getSourceRole(ResourceRole role) {
	    if (ResourceRole.POLICY_REPORT == role) {
	        return "BP";
	    } else if (ResourceRole.TECHNICAL_POLICY == role) {
	        return "TP";
	    } else if (ResourceRole.VALIDATED_SOURCE == role) {
	        return "SOURCE";
	    } else {
	        return "ASSERTION";
	    }
	}
	

	/**
	 * Adds a soucre to the list, if the souce still dont exist
	 * @param sources - actual list of source
	 * @param newSource - source to be add
	 * @return - true if the source was added, otherwise false
	 */
	public static boolean addSource(List<Source> sources, Source newSource) {
	    // Rejects a source lacking xlink or role, and one whose xlink and role already appear
	    // together. A missing or clashing id is replaced from 1000 plus the list size upward, e.g.
	    // with ids r1000 and r1002 in a two-entry list, r1002 is taken, so r1003 is used.
	    if (newSource.getXlink() != null && newSource.getRole() != null) {
	        if (! hasSource(sources, newSource)) {
	            if (newSource.getId() == null || hasSourceId(sources, newSource.getId())) {
	                int idCount = 1000 + sources.size();
	                String id = ID_PREFIX + Integer.toString(idCount);
	                while (hasSourceId(sources, id)) {
	                    id = ID_PREFIX + Integer.toString(++idCount);
	                }
	                newSource.setId(id);
	            }
	            sources.add(newSource);
	            return true;
	        } else {
	            return false;
	        }
	    } else {
	        return false;
	    }
	}


	    
	
	/**
	 * Determites, if the list contains the source with the same xlink and role.
	 * @param sources list to be search
	 * @param newSource source to be check
	 * @return - true/false
	 */
	public static boolean hasSource(List sources, Source newSource) {
	    
	    // Null arguments yield false; otherwise the xlink and role of newSource must be non-null,
	    // since they are called on directly.
	    if (sources == null || newSource == null) {
	        return false;
	    }
	    Iterator iter = sources.iterator();
	    while (iter.hasNext()) {
	        Source source = (Source)iter.next();
	        if (newSource.getXlink().equalsIgnoreCase(source.getXlink()) && 
	                newSource.getRole().equalsIgnoreCase(source.getRole())) {
	            return true;
	        }
	    }
	    return false;
	}
	/**
	 * Returns true if a source with the sam source id exists in the list
	 * @param sources actual list of source
	 * @param id - id to be check
	 * @return id the actual is in the list
	 */
	public static boolean hasSourceId(List sources, String id) {
	    // Null arguments yield false, and entries with a null id never match.
	    if (sources == null || id == null) {
	        return false;
	    }
	    Iterator iter = sources.iterator();
	    while (iter.hasNext()) {
	        Source source = (Source)iter.next();
	        if (id.equalsIgnoreCase(source.getId())) {
	            return true;
	        }
	    }
	    return false;
	}

	    /**
	     * Returns the first founded source with give xlink.
	     * Role is optonal: in case that you set <code>null</code> 
	     * it is ignored.
	     * @param sources list of sources to be searh
	     * @param uri - uri to be searh
	     * @param role - optional parammeter
	     * @return the matching source, or null if none was found
	     */
	    public static Source getSource(List sources, String uri, String role) {
	        // Tries an exact case-insensitive xlink match first (with a role filter unless role is
	        // null), and if none matches, retries once with the query string removed, e.g.
	        // "store/a.xml?v=2" is retried as "store/a.xml". The stripped uri holds no "?", so the
	        // recursion is one level deep.
	        if (sources == null || uri == null) {
	            return null;
	        }
	        Iterator iter = sources.iterator();
	        while (iter.hasNext()) {
	            Source source = (Source)iter.next();
	            if (uri.equalsIgnoreCase(source.getXlink())) {
	                if (role == null) {
	                    return source;
	                } else if (role.equalsIgnoreCase(source.getRole())) {
	                    return source;
	                }
	            }
	        }
	        Source source = null;
	        if (uri != null && uri.indexOf("?") != -1) {
	            uri = uri.substring(0, uri.indexOf("?"));
	            source = getSource(sources, uri, role);
	        }

	        return source;
	    }
	    /**
	     * Returns the first founded source with give name.
	     * Role is optonal: in case that you set <code>null</code> 
	     * it is ignored.
	     * @param sources list of sources to be searched
	     * @param name - name to be searched
	     * @param role - optional parammeter
	     * @return the matching source, or null if none was found
	     */
	public static Source getSourceByName(List<Source> sources, String name, String role) {
		// Entries without a name are skipped; a null list or name yields null.
		if (sources == null || name == null) {
			return null;
		}
		Iterator<Source> iter = sources.iterator();
		while (iter.hasNext()) {
			Source source = iter.next();
			if (source.getName() != null && (name.equalsIgnoreCase(source.getName()))) {
				if (role == null) {
					return source;
				} else if (role.equalsIgnoreCase(source.getRole())) {
					return source;
				}
			}
		}
		return null;
	}
	/**
	 * The uri must be non-null. After dropping any query, a uri starting with one of the two
	 * prefixes is rebuilt as the matching local store URI plus the text after the prefix and two
	 * further characters, with ".xml" added if missing. E.g. "assertion:/foo" becomes the
	 * assertion store URI followed by "foo.xml"; a uri starting with neither prefix yields null.
	 */
	public static Source getRelativeSource(List sources, String uri, String role) {
			if (uri.indexOf("?") != -1) {
				//remove the query params
				uri = uri.substring(0, uri.indexOf("?"));
				
			}
			StringBuffer buffer = new StringBuffer();
			if (uri.startsWith(ASSERTION_PREFIX)) {
				buffer.append(Configuration.getLocalAssertionStoreURI());
				buffer.append(uri.substring(ASSERTION_PREFIX.length()+2));
			} else if (uri.startsWith(TP_PREFIX)) {
				buffer.append(Configuration.getLocalTechnicalPolicyStoreURI());
				buffer.append(uri.substring(TP_PREFIX.length()+2));
			} 
			if (buffer.length() > 0) {
				if (!buffer.toString().endsWith(".xml")) {
					buffer.append(".xml");
				}
				Source source = getSource(sources, buffer.toString(), role);
				if (source != null) {
					return source;
				}
			}
		return null;
	}

	    /**
	     * Returns all sources that matches givet xlink.
	     * @param sources list of sources to be searched
	     * @param uri - xlink to be searched
	     * @return - an empty list if none was found, otherwise the list.
	     */
	    public static List<Source> getSources(List<Source> sources, String uri) {
	        // Always returns a new list, empty for null arguments, holding every entry whose xlink
	        // matches in any case, whatever its role.
	        List<Source> noRoles = new LinkedList<Source>();
	        if (sources == null || uri == null) {
	            return noRoles;
	        }
	        for (Source source : sources) {
	            if (uri.equalsIgnoreCase(source.getXlink())) {
	                noRoles.add(source);
	            }
	        }
	        return noRoles;
	    }






}
