/*
 * Defines the table and column names, content URIs and URI codes that SpeedTestDBContentProvider
 * dispatches on. One static UriMatcher, built when the class is initialized, maps each table path
 * to a directory code in the 100s. Tables that have an item path "/#" map it to a code in the
 * 200s, a split the provider's "below 200" test relies on. The formatTemplate methods fill
 * positional format strings with a table's name and columns. ResultDetailJoinTable supplies a JOIN
 * clause and table-qualified column names for reading results together with their details.
 */
package ch.dorlavo.speedtest2.db;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import java.util.Locale;

/**
 *  Contract for the database separated in sub-classes so that we can easily differentiate between tables.
 *
 *  Helper class for:
 *   - the internal database scheme (tables, columns etc.),
 *   - an internal SpeedTestDB content provider,
 *   - and a table-level contract (how to query and interact with the databases).
 */
public class SpeedTestDBContract {

    /**
     * Read by the provider on every call, and only createUriMatcher registers paths in it.
     */
    public static final UriMatcher uriMatcher = createUriMatcher();

    /**
     * Creates the SpeedTestDB API content URI matcher (maps content URIs to codes), e.g. "/server" maps to ServerTable.uriCodeDir.
     * @return Matcher mapping content URIs to codes for the SpeedTestDB.
     */
    private static UriMatcher createUriMatcher() {
        // NO_MATCH (-1) is what match returns for any URI not added below, and the provider turns
        // that into an IllegalArgumentException.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The matcher recognizes only URIs with this authority. The contentUri fields are built
        // from SpeedTestConstants.dbProviderUri, so its authority must equal this string for those
        // URIs to match.
        final String authority = "ch.dorlavo.speedtest2.db.SpeedTestDBContentProvider";

        // Internal content for the SQLite AUTOINCREMENT values
        matcher.addURI(authority, BuildInSQLiteSequenceTable.name, BuildInSQLiteSequenceTable.uriCodeDir);

        // Servers
        matcher.addURI(authority, ServerTable.name, ServerTable.uriCodeDir);
        // '#' matches only a numeric segment, so server/7 maps to 202 while server/abc matches
        // nothing.
        matcher.addURI(authority, ServerTable.fullNameWildcard, ServerTable.uriCodeItem);

        // Test results
        matcher.addURI(authority, ResultTable.name, ResultTable.uriCodeDir);
        matcher.addURI(authority, ResultTable.fullNameWildcard, ResultTable.uriCodeItem);

        // Test result detail
        matcher.addURI(authority, ResultDetailTable.name, ResultDetailTable.uriCodeDir);
        matcher.addURI(authority, ResultDetailTable.fullNameWildcard, ResultDetailTable.uriCodeItem);

        // Joined table result detail
        matcher.addURI(authority, ResultDetailJoinTable.joinTableName, ResultDetailJoinTable.uriCodeDir);
        // The whole JOIN clause text is registered as the path, and joinPathPattern adds '/#'
        // after it for single rows.
        matcher.addURI(authority, ResultDetailJoinTable.joinPathPattern, ResultDetailJoinTable.uriCodeItem);

        // Nothing registers sqlite_sequence with an item path, so its rows cannot be addressed by
        // id.
        return matcher;
    }

    /**
     * Internal SQLite table holding the AUTOINCREMENT sequence values.
     */
    public abstract static class BuildInSQLiteSequenceTable {

        /**
         * SQLite keeps AUTOINCREMENT counters in this table, one row per table that uses
         * AUTOINCREMENT.
         */
        public static final String name = "sqlite_sequence";
        public static final Uri contentUri = SpeedTestConstants.dbProviderUri.buildUpon().appendPath(name).build();
        public static final int uriCodeDir = 101;

        public static class Cols implements BaseColumns {
        }
    }

    /**
     * Servers used for testing.
     */
    public abstract static class ServerTable {

        public static final String name = "server";
        public static final Uri contentUri = SpeedTestConstants.dbProviderUri.buildUpon().appendPath(name).build();
        public static final String fullNameWildcard = name + "/#";
        /**
         * Each item code is its directory code plus 100. The provider tells the two apart only by
         * whether the code is below 200.
         */
        public static final int uriCodeDir = 102;
        public static final int uriCodeItem = 202;

        /**
         * Extending BaseColumns supplies _ID ("_id"), the column that item URIs filter on.
         */
        public static class Cols implements BaseColumns {
            public static final String name = "name";
            public static final String hostname = "hostname";
            public static final String port = "port";
            public static final String active = "active";
            public static final String logo = "logo";
            public static final String city = "city";
            public static final String country = "country";
            public static final String country_code = "country_code";
            public static final String priority = "priority";
        }

        // Fills a format template with the table name and its column names
        public static String formatTemplate(String strFormat) {
            // Arguments are positional: %1$s is "server", %2$s "_id", %3$s "name" and so on up to
            // %11$s "priority". So formatTemplate("SELECT %3$s FROM %1$s") gives "SELECT name FROM
            // server".
            return String.format(
                    Locale.ENGLISH, strFormat,
                    name, Cols._ID, Cols.name, Cols.hostname, Cols.port, Cols.active, Cols.logo, Cols.city,
                    Cols.country, Cols.country_code, Cols.priority
            );
        }
    }

    /**
     * Table for test results.
     */
    public abstract static class ResultTable {

        public static final String name = "test_result";
        public static final Uri contentUri = SpeedTestConstants.dbProviderUri.buildUpon().appendPath(name).build();
        public static final String fullNameWildcard = name + "/#";
        public static final int uriCodeDir = 103;
        public static final int uriCodeItem = 203;

        /**
         * Also extends BaseColumns, so its _id is the key that the join clause matches detail rows
         * against.
         */
        public static class Cols implements BaseColumns {
            public static final String timestamp = "timestamp";
            public static final String series_id = "series_id";
            public static final String test_id = "test_id";
            public static final String speed_down = "speed_down";
            public static final String speed_up = "speed_up";
            public static final String speed_up_client = "speed_up_client";
            public static final String rtt = "rtt";
            public static final String connection = "connection";
            public static final String location = "location";
            public static final String server_name = "server_name";
            public static final String velocity = "velocity";
            public static final String success = "success";
            public static final String error_message = "error_message";
        }

        // Fills a format template with the table name and its column names
        public static String formatTemplate(String strFormat) {
            // Positions run %1$s "test_result", %2$s "_id", %3$s "timestamp" and so on up to %15$s
            // "error_message", following the argument order here.
            return String.format(
                    Locale.ENGLISH, strFormat,
                    name, Cols._ID, Cols.timestamp, Cols.series_id, Cols.test_id, Cols.speed_down, Cols.speed_up,
                    Cols.speed_up_client, Cols.rtt, Cols.connection, Cols.location, Cols.server_name, Cols.velocity,
                    Cols.success, Cols.error_message
            );
        }
    }

    /**
     * Table for test detail results.
     */
    public abstract static class ResultDetailTable {

        public static final String name = "test_result_detail";
        public static final Uri contentUri = SpeedTestConstants.dbProviderUri.buildUpon().appendPath(name).build();
        public static final String fullNameWildcard = name + "/#";
        public static final int uriCodeDir = 104;
        public static final int uriCodeItem = 204;

        /**
         * Does not extend BaseColumns, so no _ID is defined here. A detail row refers to its
         * result through the "id" column.
         */
        public static class Cols {
            public static final String id = "id";
            public static final String key = "key";
            public static final String type = "type";
            /**
             * These Java field names differ from their column names: strCol is "string", longCol
             * "long" and doubleCol "double".
             */
            public static final String strCol = "string";
            public static final String longCol = "long";
            public static final String doubleCol = "double";
        }

        // Fills a format template with the table name and its column names
        public static String formatTemplate(String strFormat) {
            // %1$s to %7$s are the table name and its six columns. %8$s and %9$s repeat "id" and
            // "key", so a template can name them again at later positions.
            return String.format(
                    Locale.ENGLISH, strFormat,
                    name, Cols.id, Cols.key, Cols.type, Cols.strCol, Cols.longCol, Cols.doubleCol,
                    Cols.id, Cols.key
            );
        }
    }

    /**
     * Join of the test results with their details.
     */
    public abstract static class ResultDetailJoinTable {

        /**
         * Evaluates to "test_result JOIN test_result_detail ON
         * (test_result._id=test_result_detail.id)", with %1$s and %2$s each used twice.
         */
        public static final String joinClause = String.format(
                Locale.ENGLISH, "%1$s JOIN %2$s ON (%1$s.%3$s=%2$s.%4$s)",
                ResultTable.name, ResultDetailTable.name, ResultTable.Cols._ID, ResultDetailTable.Cols.id
        );

        /**
         * The same string serves as the matcher path and, through the provider's buildQuery, as
         * the argument to SQLiteQueryBuilder.setTables.
         */
        public static final String joinTableName = joinClause;
        public static final String joinPathPattern = joinTableName + "/#";
        public static final Uri joinContentUri = SpeedTestConstants.dbProviderUri.buildUpon().appendPath(joinTableName).build();
        /**
         * The join codes keep the 100/200 split, but only the provider's query handles them;
         * delete, insert and update send them to their default branch and throw.
         */
        public static final int uriCodeDir = 105;
        public static final int uriCodeItem = 205;

        public static class Cols {
            /**
             * Each name is qualified as table.column, e.g. resultId is "test_result._id", so
             * columns that share a name stay unambiguous in the joined query.
             */
            public static final String resultId = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols._ID);
            public static final String resultTestId = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.test_id);
            public static final String resultSeriesId = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.series_id);
            public static final String resultTestIdAgain = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.test_id);

            public static final String resultSpeedDown = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.speed_down);
            public static final String resultSpeedUp = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.speed_up);
            public static final String resultSpeedUpClient = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.speed_up_client);
            public static final String resultRtt = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.rtt);
            public static final String resultConnection = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.connection);
            public static final String resultLocation = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.location);
            public static final String resultServerName = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.server_name);
            public static final String resultVelocity = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.velocity);
            public static final String resultSuccess = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.success);
            public static final String resultErrorMessage = String.format(Locale.ENGLISH, "%s.%s", ResultTable.name, ResultTable.Cols.error_message);

            /**
             * Detail columns are qualified with the detail table, e.g. detailLong is
             * "test_result_detail.long" and detailKey is "test_result_detail.key".
             */
            public static final String detailKey = String.format(Locale.ENGLISH, "%s.%s", ResultDetailTable.name, ResultDetailTable.Cols.key);
            public static final String detailType = String.format(Locale.ENGLISH, "%s.%s", ResultDetailTable.name, ResultDetailTable.Cols.type);
            public static final String detailString = String.format(Locale.ENGLISH, "%s.%s", ResultDetailTable.name, ResultDetailTable.Cols.strCol);
            public static final String detailLong = String.format(Locale.ENGLISH, "%s.%s", ResultDetailTable.name, ResultDetailTable.Cols.longCol);
            public static final String detailDouble = String.format(Locale.ENGLISH, "%s.%s", ResultDetailTable.name, ResultDetailTable.Cols.doubleCol);
        }
    }
}
