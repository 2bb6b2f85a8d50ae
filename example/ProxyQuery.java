/*
 * Registers the proxy driver, opens one connection whose URL is the proxy prefix followed by the
 * two given URLs joined by a semicolon, binds any trailing arguments as string parameters and
 * prints every result row.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.BasicConfigurator;

/**
 * Runs one query through the proxy driver and prints each row's columns separated by tabs.
 *
 * Usage: java ProxyQuery.java MAIN_URL UPDATE_URL QUERY [PARAMETER...]
 */
public class ProxyQuery {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println(
                    "usage: java ProxyQuery.java MAIN_URL UPDATE_URL QUERY [PARAMETER...]");
            // Exit status 2 marks a usage error, and stopping here keeps args[2] below from being
            // out of range.
            System.exit(2);
        }
        BasicConfigurator.configure();
        // The driver class has to be loaded before getConnection so that DriverManager can match
        // the proxy URL.
        Class.forName("com.elmerel.db.proxy.ConnectionProxyDriver");
        try (Connection conn = DriverManager.getConnection(
                "jdbc:britannica:proxy:" + args[0] + ";" + args[1]);
                PreparedStatement ps = conn.prepareStatement(args[2])) {
            for (int i = 3; i < args.length; i++) {
                // JDBC parameters count from 1, so args[3] fills the first placeholder; for
                // example, args[3] to args[5] go to indexes 1 to 3.
                ps.setString(i - 2, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int c = 1; c <= columns; c++) {
                        row.append(c > 1 ? "\t" : "").append(rs.getString(c));
                    }
                    System.out.println(row);
                }
            }
        }
    }
}
