package norvivex.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;

import norvivex.WorkingDirectoryManager;
import norvivex.dc.common.ExceptionUtils;

/**
 * Settings provider that stores settings in database
 *
 */
public class H2SettingsProvider implements ISettingsProvider {

    private Connection dbConnection;

    public H2SettingsProvider() {
        init();
    }

    @Override
    public String getApplicationSetting(String key) {
        try {
            // Returns null both for an absent key and on an SQL error.
            PreparedStatement st = dbConnection.prepareStatement("select value from application_settings where key = ?");
            st.setString(1, key);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                return rs.getString("value");
            }

            return null;
        } catch (SQLException ex) {
            LogManager.getLogger(H2SettingsProvider.class.getName()).error(ex);
            System.err.println(ex);
            return null;
        }
    }

    @Override
    public void putApplicationSetting(String key, String value) {
        try {
            // The table has no unique key on key, so this check decides between update and insert
            // to keep one row per key.
            PreparedStatement st = dbConnection.prepareStatement("select value from application_settings where key = ?");
            st.setString(1, key);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                PreparedStatement update = dbConnection.prepareStatement("UPDATE application_settings SET value = ? WHERE key = ?");
                update.setString(1, value);
                update.setString(2, key);
                update.executeUpdate();
            }
            else {
                PreparedStatement insert = dbConnection.prepareStatement("insert into application_settings values(?,?)");
                insert.setString(1, key);
                insert.setString(2, value);
                insert.executeUpdate();
            }
        } catch (SQLException ex) {
            LogManager.getLogger(H2SettingsProvider.class.getName()).error(ex);
            System.err.println(ex);
        }
    }

    private void init() {
        try {
            this.dbConnection = getConnection();
            if (!this.schemaExists(this.dbConnection)) {
                createSchema(dbConnection);
            }
        } catch (ClassNotFoundException | SQLException ex) {
            LogManager.getLogger(H2SettingsProvider.class.getName()).error(ex);
            // A failed connection or schema creation shuts down the JavaFX platform.
            Platform.exit();
        }

    }

    private Connection getConnection() throws ClassNotFoundException, SQLException {
        try {
            return DriverManager.getConnection(String.format("jdbc:h2:%s/settings", WorkingDirectoryManager.getInstance().getPath()), "sa", "");
        }
        catch (Exception exception) {
            // On this exception back up and remove the broken db and create new one
            if (exception.getMessage().equals("org.h2.jdbc.JdbcSQLException: File corrupted while reading record: null. Possible solution: use the recovery tool [90030-196]")) {
                // The broken files are zipped under a timestamped name and removed before a single
                // retry. A failing retry propagates to init.
                backupAndRemoveOldDatabase();

                return DriverManager.getConnection(String.format("jdbc:h2:%s/settings", WorkingDirectoryManager.getInstance().getPath()), "sa", "");
            }
            else {
                throw exception;
            }
        }
    }

    private void backupAndRemoveOldDatabase() {
        // The timestamp keeps earlier backups from being overwritten.
        String zipFile = WorkingDirectoryManager.getInstance().getPath() + "/settings" + "-" + System.currentTimeMillis() + ".zip";
        String[] srcFiles = {WorkingDirectoryManager.getInstance().getPath() + "/settings.mv.db", WorkingDirectoryManager.getInstance().getPath() + "/settings.trace.db"};

        try {
            byte[] buffer = new byte[1024];
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zos = new ZipOutputStream(fos);

            for (int i = 0; i < srcFiles.length; i++) {
                File srcFile = new File(srcFiles[i]);
                FileInputStream fis = new FileInputStream(srcFile);

                zos.putNextEntry(new ZipEntry(srcFile.getName()));

                int length;

                // A read of 0 or less ends the copy; FileInputStream returns -1 at end of file.
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }

                zos.closeEntry();
                fis.close();
            }
            zos.close();

            // Deletion runs only after the zip closed without error. Any earlier failure, such as
            // a missing trace file, leaves both database files in place.
            Files.deleteIfExists((new File(WorkingDirectoryManager.getInstance().getPath() + "/settings.mv.db")).toPath());
            Files.deleteIfExists((new File(WorkingDirectoryManager.getInstance().getPath() + "/settings.trace.db")).toPath());
        }
        catch (Exception exception) {
            LogManager.getLogger(H2SettingsProvider.class.getName()).error(ExceptionUtils.buildStackTrace(exception));
        }
    }

    /**
     * Any SQL error, not only a missing table, is taken to mean the schema is absent.
     */
    private boolean schemaExists(Connection con) {
        try {
            Statement st = con.createStatement();
            st.executeQuery("select count(*) from application_settings");

            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    private void createSchema(Connection con) throws SQLException {
        // Create application_settings table
        Statement st = con.createStatement();
        // Values are clob so long settings fit; keys are limited to 255 characters.
        String table = "create table application_settings(key varchar(255), value clob)";

        st.executeUpdate(table);
      
    }
    
}
