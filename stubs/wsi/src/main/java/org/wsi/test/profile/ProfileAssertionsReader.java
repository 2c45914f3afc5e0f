/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.profile.ProfileAssertionsReader.
 */
package org.wsi.test.profile;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.wsi.WSIException;
import org.xml.sax.InputSource;

/**
 * Reads the stand-in's plain form of a test assertion document:
 * <pre>
 * &lt;profileAssertions name="..."&gt;
 *     &lt;artifact type="description"&gt;
 *         &lt;testAssertion id="BP2402"&gt;failure message&lt;/testAssertion&gt;
 *     &lt;/artifact&gt;
 * &lt;/profileAssertions&gt;
 * </pre>
 */
public class ProfileAssertionsReader {

    /**
     * @param reader the document
     * @return the test assertions
     * @throws WSIException if the document cannot be read
     */
    public ProfileAssertions readProfileAssertions(Reader reader) throws WSIException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(reader)).getDocumentElement();
        } catch (Exception e) {
            throw new WSIException(e.getMessage(), e);
        }
        ProfileAssertions assertions = new ProfileAssertions(root.getAttribute("name"));
        NodeList artifacts = root.getElementsByTagName("artifact");
        for (int i = 0; i < artifacts.getLength(); i++) {
            Element a = (Element) artifacts.item(i);
            ProfileArtifact artifact = new ProfileArtifact();
            NodeList tas = a.getElementsByTagName("testAssertion");
            for (int j = 0; j < tas.getLength(); j++) {
                Element ta = (Element) tas.item(j);
                artifact.add(new TestAssertion(ta.getAttribute("id"), ta.getTextContent().trim()));
            }
            assertions.addArtifact(a.getAttribute("type"), artifact);
        }
        return assertions;
    }
}
