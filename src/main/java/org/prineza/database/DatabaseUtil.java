/*
 * Runs one parameterized update statement and reports whether it changed any row.
 */
package org.prineza.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseUtil {
    public static boolean executeSql(Connection connection,String sql, Object... data) throws SQLException {
        boolean success = false;
        try (PreparedStatement statement = connection.prepareStatement(sql)){
            for (int i=1;i<=data.length;i++){
                Object d = data[i-1];
                // Binds values in order to placeholders 1..n by runtime type; values of any other
                // type, including null, are not bound.
                if(d instanceof Integer) statement.setInt(i, (Integer)d);
                else if(d instanceof String) statement.setString(i,(String)d);
                else if(d instanceof Long) statement.setLong(i,(Long)d);
                else if(d instanceof Boolean) statement.setBoolean(i,(Boolean)d);
            }

            int result = statement.executeUpdate();
            // True when the statement reports one or more affected rows.
            success = result != 0;
        }

        return success;
    }
}
