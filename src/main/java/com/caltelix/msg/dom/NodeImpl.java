/*
 * Supplies the tree structure shared by the document and element classes: each node keeps its
 * parent, its owner document and an ordered list of children. appendChild, insertBefore,
 * removeChild and replaceChild edit that list and set the child's parent pointer. The sibling
 * getters find a node's position by searching its parent's list. Lists handed out are wrapped in
 * NodeListImpl, and features the small DOM does not model return null or false, or throw
 * NOT_SUPPORTED_ERR through notSupported.
 */
package com.caltelix.msg.dom;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * A node of the small in-memory DOM that SMIL documents are built on: a parent, ordered
 * children and the owner document. Namespaces, user data and comparisons are not supported.
 */
public abstract class NodeImpl implements Node {
    /**
     * Set only by the child-editing methods below through setParentNode. The sibling getters
     * depend on it to reach the list this node sits in.
     */
    private Node mParentNode;
    /**
     * The single record of child order; the first, last, sibling and text getters all read this
     * list.
     */
    private final ArrayList<Node> mChildNodes = new ArrayList<Node>();
    private DocumentImpl mOwnerDocument;

    protected NodeImpl(DocumentImpl owner) {
        mOwnerDocument = owner;
    }

    /**
     * Returns the exception instead of throwing it, so unsupported methods can write throw
     * notSupported() and still compile where a return value is required.
     */
    protected static DOMException notSupported() {
        return new DOMException(DOMException.NOT_SUPPORTED_ERR, "not supported");
    }

    /**
     * newChild must extend NodeImpl, or the cast throws ClassCastException. Removing it first
     * means that appending a node that is already a child moves it to the end instead of listing
     * it twice.
     */
    public Node appendChild(Node newChild) throws DOMException {
        ((NodeImpl) newChild).setParentNode(this);
        mChildNodes.remove(newChild);
        mChildNodes.add(newChild);
        return newChild;
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        if (refChild == null) {
            return appendChild(newChild);
        }
        // refChild's index is checked before anything changes, so a refChild that is not a child
        // throws NOT_FOUND_ERR and leaves the list as it was.
        int index = mChildNodes.indexOf(refChild);
        if (index < 0) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "refChild is no child");
        }
        mChildNodes.remove(newChild);
        ((NodeImpl) newChild).setParentNode(this);
        // The index is looked up again because removing newChild can shift refChild. With children
        // [A, B, C], insertBefore(A, C) first finds C at 2; the removal leaves [B, C] with C at 1,
        // and the insert gives [B, A, C].
        mChildNodes.add(mChildNodes.indexOf(refChild), newChild);
        return newChild;
    }

    public Node removeChild(Node oldChild) throws DOMException {
        // List.remove reports whether the node was listed, so one call both checks membership and
        // removes it.
        if (!mChildNodes.remove(oldChild)) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "oldChild is no child");
        }
        ((NodeImpl) oldChild).setParentNode(null);
        return oldChild;
    }

    /**
     * Inserting first means an oldChild that is not a child throws NOT_FOUND_ERR from insertBefore
     * before anything is removed. The removed oldChild is returned, as the DOM specifies.
     */
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        insertBefore(newChild, oldChild);
        return removeChild(oldChild);
    }

    public NodeList getChildNodes() {
        // Copies the list, so the returned NodeList does not change when children are added or
        // removed later.
        return new NodeListImpl(new ArrayList<Node>(mChildNodes));
    }

    public Node getFirstChild() {
        return mChildNodes.isEmpty() ? null : mChildNodes.get(0);
    }

    public Node getLastChild() {
        return mChildNodes.isEmpty() ? null : mChildNodes.get(mChildNodes.size() - 1);
    }

    /**
     * Looks up this node's index in the parent's list on every call, so walking n children through
     * getNextSibling costs time quadratic in n. A parent that is not a NodeImpl, or a node absent
     * from its parent's list, yields null.
     */
    public Node getNextSibling() {
        if (mParentNode instanceof NodeImpl) {
            ArrayList<Node> siblings = ((NodeImpl) mParentNode).mChildNodes;
            int index = siblings.indexOf(this);
            if (index >= 0 && index + 1 < siblings.size()) {
                return siblings.get(index + 1);
            }
        }
        return null;
    }

    public Node getPreviousSibling() {
        if (mParentNode instanceof NodeImpl) {
            ArrayList<Node> siblings = ((NodeImpl) mParentNode).mChildNodes;
            int index = siblings.indexOf(this);
            // Requiring index > 0 covers both the first child and a node that is not found (index
            // -1).
            if (index > 0) {
                return siblings.get(index - 1);
            }
        }
        return null;
    }

    public Node getParentNode() {
        return mParentNode;
    }

    /**
     * This method is private, but methods of this class can call it on other NodeImpl instances,
     * which is how the child-editing methods set a child's parent.
     */
    private void setParentNode(Node parentNode) {
        mParentNode = parentNode;
    }

    public Document getOwnerDocument() {
        return mOwnerDocument;
    }

    public boolean hasChildNodes() {
        return !mChildNodes.isEmpty();
    }

    public NamedNodeMap getAttributes() {
        return null;
    }

    public boolean hasAttributes() {
        return false;
    }

    public String getNodeValue() throws DOMException {
        return null;
    }

    public void setNodeValue(String nodeValue) throws DOMException {
    }

    /**
     * Concatenates each child's text in child order and skips null results, so a node with no
     * children gives "" rather than null.
     */
    public String getTextContent() throws DOMException {
        StringBuilder text = new StringBuilder();
        for (Node child : mChildNodes) {
            String childText = child.getTextContent();
            if (childText != null) {
                text.append(childText);
            }
        }
        return text.toString();
    }

    public void setTextContent(String textContent) throws DOMException {
        throw notSupported();
    }

    public Node cloneNode(boolean deep) {
        throw notSupported();
    }

    public void normalize() {
    }

    public boolean isSupported(String feature, String version) {
        return false;
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    public void setPrefix(String prefix) throws DOMException {
        throw notSupported();
    }

    public String getLocalName() {
        return null;
    }

    public String getBaseURI() {
        return null;
    }

    public short compareDocumentPosition(Node other) throws DOMException {
        throw notSupported();
    }

    public boolean isSameNode(Node other) {
        return this == other;
    }

    public String lookupPrefix(String namespaceURI) {
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        return false;
    }

    public String lookupNamespaceURI(String prefix) {
        return null;
    }

    /**
     * Compares identity only, so two separately built trees with the same tags and attributes are
     * not equal.
     */
    public boolean isEqualNode(Node arg) {
        return this == arg;
    }

    public Object getFeature(String feature, String version) {
        return null;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
        throw notSupported();
    }

    public Object getUserData(String key) {
        return null;
    }

    /** A fixed list of nodes. */
    static class NodeListImpl implements NodeList {
        /**
         * Holds the given list without copying it; each caller in this package passes a freshly
         * built list. item returns null for any index outside 0 to getLength() - 1.
         */
        private final ArrayList<Node> mNodes;

        NodeListImpl(ArrayList<Node> nodes) {
            mNodes = nodes;
        }

        public Node item(int index) {
            return index >= 0 && index < mNodes.size() ? mNodes.get(index) : null;
        }

        public int getLength() {
            return mNodes.size();
        }
    }
}
