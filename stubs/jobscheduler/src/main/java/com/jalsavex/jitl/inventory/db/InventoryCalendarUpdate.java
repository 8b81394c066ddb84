// Stand-in for the job scheduler's calendar update (part of the product the installer installs, not
// of this project): checks that the Reporting database of the hibernate configuration answers and
// reports on stderr. Args: <hibernate.cfg.xml> [-execute-from-setup]
package com.jalsavex.jitl.inventory.db;

import sos.connection.HibernateConnection;

import java.io.File;
import java.sql.Connection;

public class InventoryCalendarUpdate {

    public static void main(String[] args) {
        try (Connection connection = HibernateConnection.open(new File(args[0]))) {
            System.err.println("calendar usage checked on " + connection.getMetaData().getURL());
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
    }
}
