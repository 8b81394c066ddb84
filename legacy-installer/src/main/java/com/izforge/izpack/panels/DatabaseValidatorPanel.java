/*
 * Reads the chosen database type and its connection settings from installer variables, builds a
 * vendor-specific JDBC driver class name and URL, then loads that driver and tries to open and
 * close one connection. The result is passed to setError as a message, and setWorked(true) is
 * called only when the connection opens.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseValidatorPanel extends ValidatorPanel
{


    public DatabaseValidatorPanel(InstallerFrame parent, InstallData idata)
    {
        super("Checking Database Settings", parent, idata);
    }

    public void panelActivate()
    {
        String databaseSelection = installdata.getVariable("databaseSelection");
        String hostname = installdata.getVariable("database.hostname");
        String database = installdata.getVariable("database.database");
        String username = installdata.getVariable("database.username");
        String password = installdata.getVariable("database.password");

        String jdbcDriver = "";
        String jdbcUrl = "";
        String errorMessage = "";
        // Any selection other than postgresql, mysql or mssql falls through to the Oracle branch.
        if(databaseSelection.equals("postgresql"))
        {
            jdbcDriver = "org.postgresql.Driver";
            jdbcUrl = "jdbc:postgresql://" + hostname + "/" + database;
        }
        else if(databaseSelection.equals("mysql"))
        {
            jdbcDriver = "com.mysql.jdbc.Driver";
            jdbcUrl = "jdbc:mysql://" + hostname + "/" + database;
        }
        else if(databaseSelection.equals("mssql"))
        {
            jdbcDriver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
            jdbcUrl = "jdbc:microsoft:sqlserver://" + hostname + ":1433;Databasename=" + database;
        }
        else
        {
            jdbcDriver = "oracle.jdbc.driver.OracleDriver";
            // The port is fixed at 1521, and the database value follows it after a colon.
            jdbcUrl = "jdbc:oracle:thin:@" + hostname + ":1521:" + database;
        }

        try
        {
            // Loading the driver class lets it register with DriverManager, and any failure here
            // is reported as a driver-loading error.
            Class.forName(jdbcDriver).newInstance();
            try
            {
                Connection connection = DriverManager.getConnection(jdbcUrl, username, password);
                worked = true;
                connection.close();
            }
            catch(SQLException e)
            {
                errorMessage = "Could not make a connection.\nPlease check your settings"; 
                e.printStackTrace();
            }
        }
        catch(Exception e)
        {
            errorMessage = "Could not load the JDBC driver";
            e.printStackTrace();
        }

        if(worked)
        {
            setError("Your connection to the database succeeded");
            setWorked(true);
        }
        else
        {
            // errorMessage holds whichever of the two failure messages was set, and setWorked is
            // not called.
            setError(errorMessage);
        }
    }
}
