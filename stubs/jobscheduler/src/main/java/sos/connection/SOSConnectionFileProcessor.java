// Stand-in for the job scheduler's SQL file processor (part of the product the installer installs,
// not of this project). Runs one SQL script of a db/<dbms> folder against the database a hibernate
// configuration names and reports on stderr, as InstallDbTables expects.
// Args: <hibernate.cfg.xml> <db folder> <script.sql> <flag> [-execute-from-setup]
package sos.connection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

public class SOSConnectionFileProcessor {

    public static void main(String[] args) {
        try (Connection connection = HibernateConnection.open(new File(args[0]));
                Statement statement = connection.createStatement()) {
            File script = new File(args[1], args[2]);
            int count = 0;
            for (String sql : new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                String trimmed = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!trimmed.isEmpty()) {
                    statement.execute(trimmed);
                    count++;
                }
            }
            System.err.println(script.getName() + " processed (" + count + " statements)");
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
    }
}
