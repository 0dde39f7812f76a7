/*
 * Helpers for XML documents. copyNode rebuilds a DOM node inside a target document: it creates a
 * node of the same kind there, then calls itself on each child so the whole subtree is copied.
 * xmlEncode and xmlDecode turn the five XML special characters into entity references and back.
 * XMLdomMessageImpl.setDocument uses copyNode to move a foreign document into its own document
 * type.
 */
package progress.message.jclient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import progress.message.client.prAccessor;
import progress.message.resources.prMessageFormat;

public final class XMLUtils{
	
	/**
     * Copy a DOM node into another document.
     */
    public static Node copyNode(Document doc, Node srcNode){
    	// This stays null only if the switch assigns nothing; every listed case assigns it and the
    	// default case throws.
    	Node destNode = null;
        switch(srcNode.getNodeType()){
            case Node.ENTITY_REFERENCE_NODE:
                {
                    destNode = doc.createEntityReference(srcNode.getNodeName());
                    break;
                }
            case Node.CDATA_SECTION_NODE:
                {
                    destNode = doc.createCDATASection(srcNode.getNodeValue());
                    break;
                }
            case Node.COMMENT_NODE:
                {
                    destNode = doc.createComment(srcNode.getNodeValue());
                    break;
                }
            case Node.DOCUMENT_NODE:
                {
                    destNode = srcNode;
                    break;
                }
            case Node.TEXT_NODE:
                {
                    destNode = doc.createTextNode(srcNode.getNodeValue());
                    break;
                }
            case Node.ATTRIBUTE_NODE:
                {
                    destNode = doc.createAttribute(srcNode.getNodeName());
                    doc.appendChild(destNode);
                    break;
                }
            case Node.ELEMENT_NODE:
                {
                    // Each attribute is copied by name and string value only, so the new element
                    // gets plain string attributes.
                    destNode = doc.createElement(srcNode.getNodeName());
                    NamedNodeMap nnm = srcNode.getAttributes();
                    Node node;
                    for (int i =0;i<nnm.getLength();i++) {
                      node = nnm.item(i);
                      ((Element)destNode).setAttribute(node.getNodeName(), node.getNodeValue());
                    }
                    
                    break;
                }
            case Node.PROCESSING_INSTRUCTION_NODE:
                {
                    destNode = doc.createProcessingInstruction(srcNode.getNodeName(),
                        srcNode.getNodeValue());
                    break;
                }
            default:
                {
                    // Node types with no case above, such as a document type or document fragment
                    // node, stop the whole copy with this exception, which carries the numeric
                    // node type.
                    throw new RuntimeException(
                        prMessageFormat.format(
                            prAccessor.getString("XMLUTIL_UNKNOWN_NODE"),
                                new Object[] { Integer.toString(srcNode.getNodeType()) }));
                }
        }
        // copy the children recursively.
        if ((destNode != null) && (srcNode.hasChildNodes())) {
            for (Node child = srcNode.getFirstChild(); child != null;
                child = child.getNextSibling()) {
                // Inserting before null appends at the end, so the children keep their order;
                // recursion goes as deep as the source tree.
                destNode.insertBefore(copyNode(doc, child), null);
            }
        }
        return destNode;
    }

    /**
     * @param encoded the string to decode.
     * @return the decoded string.
     */
    public static String xmlDecode(String encoded) {
        // Null input gives null, while xmlEncode turns null into an empty string.
        if (encoded == null) {
            return (null);
        }
        char single;
        String next;
        int size = encoded.length();
        // The output is never longer than the input, because each entity becomes a single
        // character.
        StringBuffer buffer = new StringBuffer(size);
        for (int i = 0; i < size; i++) {
            single = encoded.charAt(i);
            if (single == '&') {
                // The index skip equals the entity length minus one, because the loop adds one
                // more; "&lt;" is 4 characters, so i advances 3.
                next = encoded.substring(i).toLowerCase();
                if (next.startsWith("&lt;")) {
                    single = '<';
                    i = i + 3;
                } else if (next.startsWith("&gt;")) {
                    single = '>';
                    i = i + 3;
                } else if (next.startsWith("&amp;")) {
                    single = '&';
                    i = i + 4;
                } else if (next.startsWith("&quot;")) {
                    single = '"';
                    i = i + 5;
                } else if (next.startsWith("&apos;")) {
                    single = '\'';
                    i = i + 5;
                }
            }
            buffer.append(single);
        }
        return buffer.toString();
    }

    /**
     * @param data the string to process
     * @return the string with &, <, >, ' and " encoded as entities.
     */
    static public String xmlEncode(String data) {
        if (data == null) {
            return "";
        }
        int size = data.length();
        StringBuffer buffer = new StringBuffer(size);
        for (int i = 0; i < size; i++) {
            // For example "a<b" becomes "a&lt;b". Because '&' is itself encoded, xmlDecode gives
            // back the original for any non-null input.
            switch (data.charAt(i)) {
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '&':
                buffer.append("&amp;");
                break;
            case '\'':
                buffer.append("&apos;");
                break;
            case '"':
                buffer.append("&quot;");
                break;
            default:
                buffer.append(data.charAt(i));
                break;
            }
        }
        return buffer.toString();
    }
}
