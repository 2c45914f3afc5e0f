/*
 * Extends the assertion fields with error detail: a subcode, a hint, a stack trace and where the
 * error sits, as a document, XPointer, line and column. Three fill methods cover a located error,
 * an exception and a localized message; only the first sets the subcode, pointer and position, and
 * none of them sets the failed flag.
 */
package com.ixretia.policy.validation.listeners;

import com.ixretia.policy.util.ExceptionHelper;

import java.util.Map;

import javax.xml.namespace.QName;

import org.hp.ixretia.localization.L10n;
import org.ixretia.policy.validation.Resource;
import org.ixretia.xml.Position;
import org.ixretia.xml.XPointer;
import org.ixretia.xml.XPointerHelper;
import org.w3c.dom.Node;

/** Fields contains informations about assertion with error or exception.
 */
public class ErrorAssertionItem extends AssertionItem {

    private String subcodeNs;
    private String subcodeLocal;
    private String errorHint;
    private Resource errorDocument;
    private String errorXptr;
    private Integer errorLine, errorColumn;
    private String errorStacktrace;
    private boolean failed;



    public Integer getErrorColumn() {
        return errorColumn;
    }

    public void setErrorColumn(Integer errorColumn) {
        this.errorColumn = errorColumn;
    }

    public Resource getErrorDocument() {
        return errorDocument;
    }

    public void setErrorDocument(Resource errorDocument) {
        this.errorDocument = errorDocument;
    }

    public String getErrorHint() {
        return errorHint;
    }

    public void setErrorHint(String errorHint) {
        this.errorHint = errorHint;
    }

    public String getErrorStacktrace() {
        return errorStacktrace;
    }

    public void setErrorStacktrace(String errorStacktrace) {
        this.errorStacktrace = errorStacktrace;
    }

    public Integer getErrorLine() {
        return errorLine;
    }

    public void setErrorLine(Integer errorLine) {
        this.errorLine = errorLine;
    }

    public String getErrorXptr() {
        return errorXptr;
    }

    public void setErrorXptr(String errorXptr) {
        this.errorXptr = errorXptr;
    }

    public String getSubcodeLocal() {
        return subcodeLocal;
    }

    public void setSubcodeLocal(String subcode) {
        this.subcodeLocal = subcode;
    }

    public String getSubcodeNs() {
        return subcodeNs;
    }

    public void setSubcodeNs(String subcode) {
        this.subcodeNs = subcode;
    }

    public boolean getFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }


    /**
     * Sets only the fields whose sources are non-null, then records the location. A document whose
     * metadata names a BaseDocument and a LocationXPointer is replaced by that base document, with
     * the pointer rewritten against it; a negative line means unknown and triggers a lookup of the
     * pointed node's position in the document.
     */
    public void fillErrorAssertionFields(Resource document, QName errorCode, L10n hint,
                                  Throwable cause, String xpointer, int line, int column) {
        if (errorCode != null) {
            setSubcodeNs(errorCode.getNamespaceURI());
            setSubcodeLocal(errorCode.getLocalPart());
        }
        if (hint != null) {
            setErrorHint(hint.getString());
        }
        if (cause != null) {
            setErrorStacktrace(ExceptionHelper.toString(cause));
        }
        if (document != null) {
            Map<String, Object> meta = document.getMetadata();
            Resource base = (Resource) meta.get("BaseDocument");
            String baseXptr = (String) meta.get("LocationXPointer");
            // Any exception while rebasing or looking up the position is ignored, keeping whatever
            // document, pointer, line and column were set before it.
            try {
                if (base != null && baseXptr != null) {
                    if (xpointer != null) {
                        XPointer added = new XPointer(xpointer);
                        // The given pointer loses its first element and the rest is appended to
                        // the base pointer; with no given pointer the base pointer is used as is.
                        added.removeElement(0);
                        XPointer ptr = new XPointer(baseXptr);
                        ptr.addXPointer(added);
                        xpointer = ptr.toString();
                    } else {
                        xpointer = baseXptr;
                    }
                    document = base;
                }
                // A found position overwrites both line and column, so a column passed along with
                // a negative line is replaced.
                if (line < 0) {
                    Node node = XPointerHelper.getNode( document.getContentAsXML(), xpointer );
                    Position pos = document.getPosition(node);
                    if (pos != null) {
                        line = pos.getLine();
                        column = pos.getColumn();
                    }
                }
            } catch (Exception e) {
            }
        }
        setErrorDocument(document);
        setErrorXptr(xpointer);
        // Negative line and column values, including any the lookup left unresolved, are stored as
        // null.
        setErrorLine((line < 0) ? null : new Integer(line));
        setErrorColumn((column < 0) ? null : new Integer(column));
    }

    /**
     * Uses the exception's message as the hint and its ExceptionHelper text as the stack trace; a
     * null exception only sets the document.
     */
    public void fillErrorAssertionFields(Resource document, Throwable exception) {
        setErrorDocument(document);
        if (exception != null) {
            setErrorHint(exception.getMessage());
            setErrorStacktrace(ExceptionHelper.toString(exception));
        }
    }

    public void fillErrorAssertionFields(Resource document, L10n errorMessage) {
        setErrorDocument(document);
        if (errorMessage != null) {
            setErrorHint(errorMessage.getString());
        }
    }



}
