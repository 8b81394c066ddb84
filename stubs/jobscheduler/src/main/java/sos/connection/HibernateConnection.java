// Stand-in part of the job scheduler's database tools (see SOSConnectionFileProcessor): opens the
// JDBC connection a hibernate configuration file names (driver class, URL, user, password).
package sos.connection;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HibernateConnection {

    public static Connection open(File hibernateFile) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = factory.newDocumentBuilder().parse(hibernateFile);
        NodeList properties = document.getElementsByTagName("property");
        String driver = null, url = null, user = null, password = null;
        for (int i = 0; i < properties.getLength(); i++) {
            Element property = (Element) properties.item(i);
            String value = property.getTextContent().trim();
            switch (property.getAttribute("name")) {
            case "hibernate.connection.driver_class":
                driver = value;
                break;
            case "hibernate.connection.url":
                url = value;
                break;
            case "hibernate.connection.username":
                user = value;
                break;
            case "hibernate.connection.password":
                password = value;
                break;
            default:
                break;
            }
        }
        Class.forName(driver);
        return DriverManager.getConnection(url, user, password);
    }
}
