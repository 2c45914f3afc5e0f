/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.search): saved searches as XML.
 */
package com.hp.ixretia.sc.search;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.hp.ixretia.repository.RepositoryService;
import com.hp.ixretia.sc.datasource.DataSource;
import com.hp.ixretia.sc.datasource.Filter;
import com.hp.ixretia.sc.datasource.filter.CustomFilterDescriptor;
import com.hp.ixretia.sc.datasource.filter.ValueCondition;

/**
 * Writes and reads saved searches:
 * <pre>
 * &lt;savedSearch&gt;&lt;filter name="artifactType"&gt;&lt;value&gt;wsdlArtifact&lt;/value&gt;&lt;/filter&gt;&lt;/savedSearch&gt;
 * </pre>
 */
public class SavedSearchService {

    private RepositoryService repositoryService;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public DataSource newDataSource() {
        return new DataSource(repositoryService);
    }

    public String saveDataSourceToString(DataSource dataSource) {
        StringBuilder xml = new StringBuilder("<savedSearch>");
        for (Filter<String> filter : dataSource.getFilters()) {
            xml.append("<filter name=\"").append(StringEscapeUtils.escapeXml(filter.getDescriptor().getName())).append("\">");
            for (ValueCondition<String> value : filter.getValues()) {
                xml.append("<value>").append(StringEscapeUtils.escapeXml(value.getValue())).append("</value>");
            }
            xml.append("</filter>");
        }
        return xml.append("</savedSearch>").toString();
    }

    public InputStream saveDataSourceToStream(DataSource dataSource) {
        return new ByteArrayInputStream(saveDataSourceToString(dataSource).getBytes(StandardCharsets.UTF_8));
    }

    public DataSource loadDataSourceFromString(String savedSearch) {
        return load(new InputSource(new StringReader(savedSearch)));
    }

    public DataSource loadDataSourceFromStream(InputStream savedSearch) {
        return load(new InputSource(savedSearch));
    }

    private DataSource load(InputSource savedSearch) {
        DataSource dataSource = newDataSource();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(savedSearch).getDocumentElement();
            if (!"savedSearch".equals(root.getNodeName())) {
                throw new IllegalArgumentException(root.getNodeName());
            }
            NodeList filters = root.getElementsByTagName("filter");
            for (int i = 0; i < filters.getLength(); i++) {
                Element element = (Element) filters.item(i);
                CustomFilterDescriptor descriptor = (CustomFilterDescriptor) dataSource.createFilterDescriptor("custom");
                descriptor.setName(element.getAttribute("name"));
                Filter<String> filter = dataSource.createFilter(descriptor);
                NodeList values = element.getElementsByTagName("value");
                for (int j = 0; j < values.getLength(); j++) {
                    ValueCondition<String> value = filter.getValues().newValue();
                    value.setValue(values.item(j).getTextContent());
                    filter.getValues().add(value);
                }
                dataSource.addFilter(filter);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("not a saved search", e);
        }
        return dataSource;
    }
}
