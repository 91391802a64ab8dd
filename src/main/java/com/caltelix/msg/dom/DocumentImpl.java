/*
 * Serves as the root node of the small DOM: it has no owner and no parent, and NodeImpl keeps its
 * children. Subclasses decide which element class each tag gets through createElement. Once
 * elements are appended, getDocumentElement and getElementsByTagName read the tree back by walking
 * those children. Every other create method, as well as import, adopt and rename, throws
 * NOT_SUPPORTED_ERR, and the remaining getters return fixed values rather than anything read from
 * input.
 */
package com.caltelix.msg.dom;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * The document of the small DOM: it makes the elements (createElement is given by the kind of
 * document) and holds the one document element.
 */
public abstract class DocumentImpl extends NodeImpl implements Document {

    /**
     * The document passes null as its owner, and getOwnerDocument below also answers null, as the
     * DOM requires for a document node.
     */
    protected DocumentImpl() {
        super(null);
    }

    /**
     * The returned element must extend NodeImpl, because appendChild casts every new child to
     * NodeImpl and would otherwise throw ClassCastException.
     */
    public abstract Element createElement(String tagName) throws DOMException;

    public String getNodeName() {
        return "#document";
    }

    public short getNodeType() {
        return Node.DOCUMENT_NODE;
    }

    @Override
    public Document getOwnerDocument() {
        return null;
    }

    /**
     * Returns the first Element among the document's direct children and skips any other node.
     * With no children it returns null, which SmilHelper.parse treats as a SMIL part without
     * elements.
     */
    public Element getDocumentElement() {
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Uses the same depth-first walk as ElementImpl, starting below the document, so the root
     * element itself is included when its tag matches, and "*" matches every element.
     */
    public NodeList getElementsByTagName(String tagname) {
        ArrayList<Node> found = new ArrayList<Node>();
        ElementImpl.collect(this, tagname, found);
        return new NodeListImpl(found);
    }

    public DocumentType getDoctype() {
        return null;
    }

    public DOMImplementation getImplementation() {
        return null;
    }

    /**
     * Only elements can be made by this document; text, comments, fragments, attributes and the
     * other node kinds each throw NOT_SUPPORTED_ERR.
     */
    public DocumentFragment createDocumentFragment() {
        throw notSupported();
    }

    public Text createTextNode(String data) {
        throw notSupported();
    }

    public Comment createComment(String data) {
        throw notSupported();
    }

    public CDATASection createCDATASection(String data) throws DOMException {
        throw notSupported();
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data)
            throws DOMException {
        throw notSupported();
    }

    public Attr createAttribute(String name) throws DOMException {
        throw notSupported();
    }

    public EntityReference createEntityReference(String name) throws DOMException {
        throw notSupported();
    }

    public Node importNode(Node importedNode, boolean deep) throws DOMException {
        throw notSupported();
    }

    public Element createElementNS(String namespaceURI, String qualifiedName)
            throws DOMException {
        throw notSupported();
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName)
            throws DOMException {
        throw notSupported();
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        throw notSupported();
    }

    public Element getElementById(String elementId) {
        throw notSupported();
    }

    /**
     * Encoding, document URI and configuration are not tracked, so these getters return null
     * whatever the input was.
     */
    public String getInputEncoding() {
        return null;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return false;
    }

    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
        throw notSupported();
    }

    /**
     * Fixed at "1.0" because the version of a parsed input is not recorded; setXmlVersion below
     * throws instead of changing it.
     */
    public String getXmlVersion() {
        return "1.0";
    }

    public void setXmlVersion(String xmlVersion) throws DOMException {
        throw notSupported();
    }

    /**
     * Strict checking is always reported as off, and setStrictErrorChecking ignores its argument.
     */
    public boolean getStrictErrorChecking() {
        return false;
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
    }

    public String getDocumentURI() {
        return null;
    }

    /**
     * setDocumentURI and normalizeDocument do nothing, so callers that expect them to change the
     * document see no effect.
     */
    public void setDocumentURI(String documentURI) {
    }

    public Node adoptNode(Node source) throws DOMException {
        throw notSupported();
    }

    public DOMConfiguration getDomConfig() {
        return null;
    }

    public void normalizeDocument() {
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName)
            throws DOMException {
        throw notSupported();
    }
}
