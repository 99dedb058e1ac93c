/*
 * Parses an RSS-style book search response into a BookSearchResult. parse wraps the XML string for
 * the shared DocumentBuilder, and parseDocument builds the DOM. parseChannel then walks the DOM:
 * an rss element is searched by recursion, each item under a channel becomes a Book through
 * parseItem, and a total element sets the result's total. One instance is created lazily and
 * reused; its factory is asked to reject documents that carry a DOCTYPE declaration.
 */
package net.dranotro.reading_diary.application.database;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.common.data.BookSearchResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RssBookParser {

    private static RssBookParser instance;

    private DocumentBuilder builder;
    /**
     * Holds the most recently parsed document and is replaced on every parse.
     */
    private Document document;

    public static RssBookParser getInstance() {
        if (instance == null) {
            instance = new RssBookParser();
        }

        return instance;
    }

    private RssBookParser() {
        // XML Parser 생성 및 초기화
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // refuse DOCTYPE declarations so no external entities get resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * item 부분 파싱하여 Book에 담아 리턴
     */
    private Book parseItem(Node node) {
        // Text is taken from each element child. With a single child node, that node's value is
        // used directly; otherwise the values of all child nodes are joined, as when text is split
        // around a CDATA section. An element with no children gives an empty string.
        NodeList children = node.getChildNodes();
        int length = children.getLength();

        String imageUrl = "";
        String title = "";
        String author = "";

        for (int i = 0; i < length; i++) {
            Node currentNode = children.item(i);
            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String name = currentNode.getNodeName().trim();
            String value = "";

            NodeList childNodes = currentNode.getChildNodes();
            int len = childNodes.getLength();

            if (len == 1) {
                value = currentNode.getChildNodes().item(0).getNodeValue();
            } else {
                StringBuffer buf = new StringBuffer("");
                for (int k = 0; k < len; k++) {
                    buf.append(childNodes.item(k).getNodeValue());
                }
                value = buf.toString();
            }

            // Only image, title and author are kept. Other elements are ignored, and a missing one
            // stays an empty string.
            if (name.equals("image")) {
                imageUrl = value;
            } else if (name.equals("title")) {
                title = value;
            } else if (name.equals("author")) {
                author = value;
            }
        }

        // The book gets the current time as its insert timestamp, and its remaining numeric fields
        // are zero.
        long insertTs = Calendar.getInstance().getTimeInMillis();
        return new Book(imageUrl, title, author, 0, 0, 0, 0, insertTs, 0, 0f);
    }

    private BookSearchResult parseDocument(InputSource is) throws IOException, SAXException {
        document = builder.parse(is);
        return parseChannel(document);
    }

    /**
     * XML Document를 파싱하여 BookSearchResult에 저장
     */
    private BookSearchResult parseChannel(Node node) {
        // Starting from the Document node, an rss root is searched again by recursion, and the
        // result built from its channel replaces this empty one. A channel root is read directly.
        BookSearchResult searchResult = new BookSearchResult();

        NodeList children = node.getChildNodes();
        int length = children.getLength();
        for (int i = 0; i < length; i++) {
            Node currentNode = children.item(i);
            if (currentNode.getNodeType() != Node.ELEMENT_NODE)
                continue;

            String nodeName = currentNode.getNodeName().trim();
            if (nodeName.equals("rss")) {
                searchResult = parseChannel(currentNode);
            } else if (nodeName.equals("channel")) {
                NodeList childNodes = currentNode.getChildNodes();
                int len = childNodes.getLength();
                // Only direct children of channel are read, so items nested deeper are skipped.
                for (int k = 0; k < len; k++) {
                    Node itemNode = childNodes.item(k);
                    if (itemNode.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }

                    String name = itemNode.getNodeName().trim();
                    if (name.equals("item")) {
                        Book book = parseItem(itemNode);
                        searchResult.addBook(book);
                    } else if (name.equals("total")) {
                        // total is read from its first child node. Text that is not an int makes
                        // parseInt throw NumberFormatException out of parse.
                        String value = itemNode.getChildNodes().item(0).getNodeValue();
                        searchResult.setTotal(Integer.parseInt(value));
                    }
                }
            }
        }

        return searchResult;
    }

    /**
     * RSS 검색 결과를 파싱하여 BookSearchResult에 담아 리턴
     */
    public BookSearchResult parse(String xml) throws IOException, SAXException {
        // The XML is read as characters from the string, so its encoding declaration is not used
        // to decode bytes.
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(xml));

        return parseDocument(is);
    }
}
