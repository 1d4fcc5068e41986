/*
 * Stand-in for the host platform's DB. It runs only the statement form
 * "update <table> set fa = ?, fb = ? where fid = ?" on the stand-in store: the table's entity is
 * found in tables.properties, and each column is the property named without its leading f.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DB {

    private static final Pattern UPDATE = Pattern.compile(
            "\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+fid\\s*=\\s*\\?\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

    private static final Properties TABLES = tables();

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Matcher matcher = UPDATE.matcher(sql);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported statement: " + sql);
        }
        String entity = TABLES.getProperty(matcher.group(1).toLowerCase());
        if (entity == null) {
            throw new IllegalArgumentException("unknown table: " + matcher.group(1));
        }
        String[] columns = matcher.group(2).split(",");
        for (Object[] param : params) {
            DynamicObject row = BusinessDataServiceHelper.table(entity).get(((Number) param[columns.length]).longValue());
            for (int i = 0; row != null && i < columns.length; i++) {
                row.set(columns[i].split("=")[0].trim().toLowerCase().substring(1), param[i]);
            }
        }
    }

    private static Properties tables() {
        Properties tables = new Properties();
        try (InputStream in = DB.class.getResourceAsStream("/tables.properties")) {
            if (in != null) {
                tables.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return tables;
    }
}
