/*
 * Represents one element of the small DOM: a tag name fixed at construction and a map of attribute
 * strings, stored without Attr nodes. Children and parent come from NodeImpl. getElementsByTagName
 * walks them through the static collect, which DocumentImpl also calls for document-wide searches.
 * The attribute methods read and write the map directly, and every Attr- or namespace-based
 * variant throws NOT_SUPPORTED_ERR.
 */
package com.caltelix.msg.dom;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * An element of the small DOM: its tag name and its attributes as plain name/value strings
 * (no Attr nodes, no namespaces).
 */
public class ElementImpl extends NodeImpl implements Element {
    private final String mTagName;
    /**
     * Insertion order is kept, so attributes stay in the order they were first set, which for a
     * parsed part is the source order. Setting an existing name again replaces its value but keeps
     * its position.
     */
    private final LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();

    /**
     * The tag name is stored exactly as given. SmilDocumentImpl lowercases it before calling, and
     * tag lookups in collect compare case-sensitively, so searches must use lowercase names.
     */
    protected ElementImpl(DocumentImpl owner, String tagName) {
        super(owner);
        mTagName = tagName;
    }

    public String getTagName() {
        return mTagName;
    }

    public String getNodeName() {
        return mTagName;
    }

    public short getNodeType() {
        return Node.ELEMENT_NODE;
    }

    /** The value, or "" when the attribute is not set (as the DOM says). */
    public String getAttribute(String name) {
        String value = mAttributes.get(name);
        return value == null ? "" : value;
    }

    /**
     * A null value is stored as given; hasAttribute then returns true while getAttribute returns
     * "".
     */
    public void setAttribute(String name, String value) throws DOMException {
        mAttributes.put(name, value);
    }

    public void removeAttribute(String name) throws DOMException {
        mAttributes.remove(name);
    }

    /**
     * Unlike getAttribute, which returns "" for both a missing and an empty attribute, this tells
     * the two cases apart.
     */
    public boolean hasAttribute(String name) {
        return mAttributes.containsKey(name);
    }

    @Override
    public boolean hasAttributes() {
        return !mAttributes.isEmpty();
    }

    /** The descendant elements of this tag name ("*" for all), in document order. */
    public NodeList getElementsByTagName(String name) {
        ArrayList<Node> found = new ArrayList<Node>();
        collect(this, name, found);
        return new NodeListImpl(found);
    }

    /**
     * Walks depth-first in document order, adding a matching element before its descendants and
     * descending into every child, matched or not. The starting node is never tested itself, so a
     * document search can include the root element while an element search excludes the element it
     * is called on. For example, on <a><b/><c><b/></c></a> with "b", calling from a yields the
     * outer b, then the b inside c. A null name other than "*" throws NullPointerException at the
     * first element child.
     */
    static void collect(Node parent, String name, ArrayList<Node> found) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element
                    && ("*".equals(name) || name.equals(((Element) child).getTagName()))) {
                found.add(child);
            }
            collect(child, name, found);
        }
    }

    public Attr getAttributeNode(String name) {
        throw notSupported();
    }

    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        throw notSupported();
    }

    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        throw notSupported();
    }

    public String getAttributeNS(String namespaceURI, String localName) {
        throw notSupported();
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value)
            throws DOMException {
        throw notSupported();
    }

    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        throw notSupported();
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) {
        throw notSupported();
    }

    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
        throw notSupported();
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        throw notSupported();
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) {
        throw notSupported();
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) throws DOMException {
        throw notSupported();
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
            throws DOMException {
        throw notSupported();
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
        throw notSupported();
    }
}
