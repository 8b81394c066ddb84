package com.jalsavex.izpack.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a hibernate configuration XML (session-factory properties): the connection driver class,
 * dialect, URL, user and password elements, the DBMS named by the dialect, and adds c3p0
 * properties.
 */
public class XmlInfo {
    private static final String PROPERTY = "/hibernate-configuration/session-factory/property[@name='%1$s']";
    private final Document document;
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public XmlInfo(String hibernateFile) throws ParserConfigurationException, SAXException, IOException {
        this(new File(hibernateFile));
    }

    public XmlInfo(File hibernateFile) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        document = builder.parse(hibernateFile);
    }

    public Document getDocument() {
        return document;
    }

    private Element getProperty(String name) {
        try {
            return (Element) xpath.evaluate(String.format(PROPERTY, name), document, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            return null;
        }
    }

    public Element getDBDriverClass() {
        return getProperty("hibernate.connection.driver_class");
    }

    public Element getDBDialect() {
        return getProperty("hibernate.dialect");
    }

    public Element getDBUrl() {
        return getProperty("hibernate.connection.url");
    }

    public Element getDBUser() {
        return getProperty("hibernate.connection.username");
    }

    public Element getDBPassword() {
        return getProperty("hibernate.connection.password");
    }

    /**
     * The installer's DBMS key (mysql, oracle, pgsql, db2, mssql, sybase, fbsql) named by the
     * dialect; "" for a dialect of another DBMS, null without a dialect.
     */
    public String getDbmsFromDBDialect() {
        Element dialect = getDBDialect();
        if (dialect == null) {
            return null;
        }
        String d = dialect.getTextContent().toLowerCase();
        if (d.contains("mysql") || d.contains("mariadb")) {
            return "mysql";
        } else if (d.contains("oracle")) {
            return "oracle";
        } else if (d.contains("postgres")) {
            return "pgsql";
        } else if (d.contains("db2")) {
            return "db2";
        } else if (d.contains("sqlserver")) {
            return "mssql";
        } else if (d.contains("sybase")) {
            return "sybase";
        } else if (d.contains("firebird")) {
            return "fbsql";
        }
        return "";
    }

    /**
     * Sets the property hibernate.c3p0.&lt;key&gt;. Returns null if it already has the value,
     * true if it was added, false if its value was changed. withTextNode puts a line break before
     * the added element, setting the c3p0 block apart from the properties before it.
     */
    public Boolean addC3p0Element(String key, Integer value, boolean withTextNode) throws XPathExpressionException {
        String name = "hibernate.c3p0." + key;
        Element property = getProperty(name);
        if (property != null) {
            if (String.valueOf(value).equals(property.getTextContent().trim())) {
                return null;
            }
            property.setTextContent(String.valueOf(value));
            return false;
        }
        Element sessionFactory = (Element) xpath.evaluate("/hibernate-configuration/session-factory", document, XPathConstants.NODE);
        if (sessionFactory == null) {
            throw new XPathExpressionException("session-factory element not found");
        }
        if (withTextNode) {
            sessionFactory.appendChild(document.createTextNode("\n"));
        }
        property = document.createElement("property");
        property.setAttribute("name", name);
        property.setTextContent(String.valueOf(value));
        sessionFactory.appendChild(property);
        return true;
    }
}
