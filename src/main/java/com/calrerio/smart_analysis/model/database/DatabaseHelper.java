/*
 * Defines the schema of one local SQLite file, main_database.db, as string constants for table
 * names, column names and full CREATE TABLE statements, and hands out one shared helper that opens
 * that file. The first call to getInstance builds the helper on the application context. openDb
 * then asks the SQLiteOpenHelper base for the writable connection, and the base runs onCreate when
 * the file is new or onUpgrade when the stored schema version is below the one passed to the base
 * constructor. onCreate runs the CREATE statements one by one, adding the delta E references table
 * only when ConstantsAndUtils.NEW_COLOR_ANALYSIS is true. onUpgrade drops the tables and calls
 * onCreate again, so changing a statement here affects only files created afterwards unless the
 * version number is raised as well.
 */
package com.calrerio.smart_analysis.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

/**
 * SQLiteOpenHelper subclass with a private constructor, so it is obtained only through getInstance
 * and exists once per process in the static field. The base class opens nothing when it is
 * constructed; the file is created or opened only when a database is first requested.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /* STATIC CONSTANT VALUES        //////////////////////////////////////////////////////////// */
    // DATABASE CONSTANTS
    public static final String DATABASE_NAME = "main_database.db";

    // SINGLETON
    private static DatabaseHelper instance;

    // DATA
    private Context context;

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //  ANALYSIS RESULTS COLUMNS //
    public static final String COL_USER_ID = "user_id";
    /**
     * Text column for the analysis type, declared in both experiments_results and
     * table_calibration.
     */
    public static final String COL_ANALYSIS_TYPE = "analysis_type";
    /**
     * Holds the same string as COL_ANALYSIS_TYPE, so either constant names the same column in
     * queries.
     */
    public static final String ANALYSIS_TYPE = "analysis_type";

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //  DIAGNOSTICS TABLE COLUMNS //
    public static final String LAMBDAS_COEFFICIENTS = "lambdas_coefficients";
    /**
     * The stored column name is the string value, not the constant name. Status is INTEGER, while
     * temperature and threshold are VARCHAR(500), which SQLite gives text affinity, so those two
     * come back as strings even when numbers are written.
     */
    public static final String THERMOSTATION_STATUS = "thermostatation_status";
    public static final String THERMOSTATION_TEMPERATURE = "thermostatation_temperature";
    public static final String THERMOSTATION_THRESHOLD = "thermostatation_threshold";
    /**
     * All three firmware versions are VARCHAR(500) NOT NULL, so an insert must supply a string for
     * each or it fails.
     */
    public static final String WIFI_FIRMWARE_VERSION = "wifi_firmware_version";
    public static final String HOST_FIRMWARE_VERSION = "host_firmware_version";
    public static final String BLE_FIRMWARE_VERSION = "ble_firmware_version";
    public static final String DARK = "dark";
    /**
     * The constant is LEDS_PWMS, but the column it names is "pwms".
     */
    public static final String LEDS_PWMS = "pwms";
    public static final String DEVICE_ID = "device_id";
    /**
     * LAMBDAS and LAMBDAS_COEFFICIENTS are TEXT NOT NULL, so whatever they hold is kept as a
     * single string per row.
     */
    public static final String LAMBDAS = "lambdas";
    /**
     * EXPOSITION is REAL, while FILTER, AVERAGE and GAIN are INTEGER, and all four are NOT NULL.
     */
    public static final String EXPOSITION = "exposition";
    public static final String FILTER = "filter";
    public static final String AVERAGE = "average";
    public static final String GAIN = "gain";
    /**
     * The two serials and the two MAC columns are TEXT NOT NULL in diagnostics.
     */
    public static final String PRODUCT_SERIAL = "product_serial";
    public static final String SENSOR_SERIAL = "sensor_serial";
    public static final String BLE_MAC = "ble_mac";
    public static final String WIFI_MAC = "wifi_mac";
    /**
     * This is the last diagnostics column, so its definition in the CREATE statement closes
     * without a trailing comma; a column added after it needs one.
     */
    public static final String INTERNAL_PING_INTERVAL = "internal_ping_interval";

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //  EXPERIMENTS RESULTS TABLE COLUMNS //
    public static final String COL_ID = "id";
    /**
     * COL_CREATED_AT appears in users, session, composer_experiments and experiments_results.
     * SQLite has no DATETIME type: columns declared that way get NUMERIC affinity and store
     * whatever value is written, whether text or a number.
     */
    public static final String COL_CREATED_AT = "created_at";
    public static final String COL_STEP_RESULTS = "step_results";
    public static final String COL_EXPERIMENT_ID = "experiment_id";
    /**
     * Both composer_experiments and experiments_results declare these two columns as TEXT NOT
     * NULL.
     */
    public static final String COL_CURRENT_ANALYSIS_TYPES = "current_analysis_types";
    public static final String COL_EXPERIMENT_NAME = "experiment_name";
    public static final String COL_COMPOSED_EXPERIMENT = "composed_experiment";
    /**
     * The stored name is camel case, "experimentMethodId". SQLite matches column names
     * case-insensitively, so any casing in a query finds it.
     */
    public static final String EXPERIMENT_METHOD_ID = "experimentMethodId";
    /**
     * DIAGNOSTICS_ID is INTEGER NOT NULL in experiments_results but has no foreign key, so SQLite
     * does not tie it to any diagnostics row.
     */
    public static final String DIAGNOSTICS_ID = "diagnostics_id";
    public static final String LOCATION_DESCRIPTION = "location_description";
    /**
     * Latitude and longitude are REAL NOT NULL, so a result row must carry numbers here even when
     * no position is known.
     */
    public static final String LOCATION_LATITUDE = "location_latitude";
    public static final String LOCATION_LONGITUDE = "location_longitude";
    public static final String KIT_TYPE = "kit_type";
    public static final String BATCH = "batch";
    public static final String REF = "ref";
    public static final String BOX = "box";
    public static final String BEST_BEFORE = "best_before";
    /**
     * Together with experiment_id and measure_unit, the calibration grade, parameters and version
     * are the only nullable columns of experiments_results; every other column there is NOT NULL.
     */
    public static final String CALIBRATION_FUNCTION_GRADE = "calibration_function_grade";
    public static final String CALIBRATION_FUNCTION_VERSION = "calibration_function_version";
    public static final String CALIBRATION_FUNCTION_PARAMETERS = "calibration_function_parameters";
    public static final String MEASURE_UNIT = "measure_unit";
    /**
     * Both thresholds are REAL NOT NULL in experiments_results.
     */
    public static final String LOWER_THRESHOLD = "lower_threshold";
    public static final String UPPER_THRESHOLD = "upper_threshold";
    /**
     * SQLite has no boolean type; this INTEGER column and the other INTEGER flags hold whatever
     * integer is written.
     */
    public static final String ANALYSIS_IS_OVER = "analysis_is_over";
    public static final String ANALYSIS_FILES_FOLDER = "analysis_files_folder";
    public static final String ANALYSIS_STEPS_STATE_FOR_BACKUP = "analysis_steps_state_for_backup";
    public static final String ANALYSIS_NAME_PROVIDED_BY_THE_USER =
            "analysis_name_provided_by_the_user";
    public static final String NUMERICAL_ANALYSIS_JSON = "numerical_analysis_json";
    public static final String QR_CODE_CONTENT = "qr_code_content";
    public static final String COL_CLOUD_RESULT_ID = "cloud_results_id";
    /**
     * These three belong to table_calibration and are separate from the CALIBRATION_FUNCTION_*
     * columns of experiments_results.
     */
    public static final String FUNCTION_GRADE = "function_grade";
    public static final String FUNCTION_PARAMETERS = "function_parameters";
    public static final String VERSION = "version";
    public static final String COL_FINAL_RESULTS = "final_results";
    /**
     * Both kinetics columns are INTEGER NOT NULL in experiments_results.
     */
    public static final String COL_KINETICS_ANALYSIS_TIME_INTERVAL = "kinetics_analysis_time_interval";
    public static final String COL_KINETICS_ANALYSIS_TOTAL_DURATION = "kinetics_analysis_total_duration";
    /**
     * The constant is COL_EXECUTION, but the column it names is "execution_mode".
     */
    public static final String COL_EXECUTION = "execution_mode";
    public static final String COL_FORMAT = "format";
    /**
     * Every container and content column is TEXT NOT NULL except container_volume, which is
     * VARCHAR(500). Both declarations get text affinity in SQLite, so all of them behave alike.
     */
    public static final String COL_CONTAINER_NAME = "container_name";
    public static final String COL_CONTAINER_KIND = "container_kind";
    public static final String COL_CONTAINER_VOLUME = "container_volume";
    public static final String COL_CONTAINER_MATERIAL = "container_material";
    public static final String COL_CONTAINER_FILLING_DATE = "container_filling_date";
    public static final String COL_CONTENT_STATE = "content_state";
    public static final String COL_CONTENT_COLOR = "content_color";
    public static final String COL_CONTENT_KIND = "content_kind";
    public static final String COL_CONTENT_VARIETY = "content_variety";
    public static final String COL_CONTENT_QUANTITY = "content_quantity";
    public static final String COL_CONTENT_YEAR = "content_year";
    public static final String COL_VINEYARD = "vineyard";
    public static final String COL_DEPARTMENT = "department";
    public static final String COL_FARM = "farm";
    public static final String COL_WAREHOUSE = "warehouse";
    public static final String COL_FREE_SO2_US_RESULTS = "free_so2_us_results";
    /**
     * This id column is TEXT NOT NULL, while its companion
     * UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE is INTEGER NOT NULL.
     */
    public static final String ID_IN_DATABASE_BACKUP_MICROSERVICE =
            "id_in_database_backup_microservice";
    public static final String UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE =
            "update_result_in_database_backup_microservice";
    /** New color analysis BEGIN **/
    public static final String SMART_RING_TEST_QR_CODE_CONTENT =
            "smart_ring_test_qr_code_content";
    /** New color analysis END **/

    /** Color lab begin **/
    public static final String L = "l";
    /**
     * With L, these name the columns "a" and "b" of table_delta_e_references. All three are
     * VARCHAR(500) NOT NULL, so values come back as text.
     */
    public static final String A = "a";
    public static final String B = "b";
    /** Color lab end **/

    /** Reports not uploaded BEGIN **/
    public static final String JSON = "json";
    /**
     * JSON and TYPE are the only columns besides id in reports_not_uploaded, and both are TEXT NOT
     * NULL.
     */
    public static final String TYPE = "type";
    /** Reports not uploaded END **/

    // Notifications
    public static final String RECEIVED_TIMESTAMP = "received_timestamp";
    /**
     * The notification column names are short strings such as "title", "content", "data" and
     * "opened". The constants that name them are longer, so queries should use the constants
     * rather than retype the strings.
     */
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_CONTENT = "content";
    public static final String NOTIFICATION_DATA = "data";
    public static final String NOTIFICATION_HAS_BEEN_OPENED = "opened";
    /**
     * Like "opened", this column is INTEGER NOT NULL in table_notifications.
     */
    public static final String NOTIFICATION_OPENED_SENT_TO_MS = "notification_opened_sent_to_ms";

    /**
     * A TEXT NOT NULL column of users, so every user insert must supply a string for it.
     */
    public static final String COL_DELETED_RESULTS_WHILE_OFFLINE = "deleted_results_while_offline";

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //  USER LICENSES TABLE COLUMNS //
    public static final String COL_LICENSE_NAME = "col_license_name";
    /**
     * The stored license column names keep the "col_" prefix. Start, end and last check are
     * DATETIME, and the check result is INTEGER.
     */
    public static final String COL_LICENSE_START_DATE = "col_license_start_date";
    public static final String COL_LICENSE_END_DATE = "col_license_end_date";
    public static final String COL_LAST_CHECK_ON_CLOUD = "col_last_check_on_cloud";
    public static final String COL_LAST_CHECK_ON_CLOUD_RESULT = "col_last_check_on_cloud_result";


    /**
     * Each table name has its own CREATE statement below and a DROP in onUpgrade. Users and
     * composer_experiments are also targets of foreign keys.
     */
    public static final String TABLE_SESSION = "session";
    public static final String TABLE_EXPERIMENTS_RESULTS = "experiments_results";
    public static final String TABLE_CALIBRATION = "table_calibration";
    public static final String TABLE_USERS = "users";
    public static final String TABLE_USER_LICENSES = "user_licenses";
    public static final String TABLE_DIAGNOSTICS = "diagnostics";
    public static final String TABLE_COMPOSER_EXPERIMENTS = "composer_experiments";
    public static final String TABLE_REPORTS_NOT_UPLOADED = "reports_not_uploaded";
    public static final String TABLE_NOTIFICATIONS = "table_notifications";

    /** New color analysis BEGIN **/
    public static final String TABLE_DELTA_E_REFERENCES = "table_delta_e_references";
    /**
     * SESSION_ID_IN_DB is INTEGER NOT NULL in table_delta_e_references with no foreign key, so no
     * link to the session table is enforced.
     */
    public static final String SESSION_ID_IN_DB = "session_id_in_db";
    public static final String SESSION_NAME = "session_name";
    public static final String SESSION_DATE = "session_date";
    public static final String SAMPLE_NAME = "sample_name";
    public static final String USER_PROVIDED_SAMPLE_ID = "user_provided_sample_id";
    /**
     * These three and the intensity, tone, chroma and hue columns below are all VARCHAR(500) NOT
     * NULL, so their values are stored and read as text.
     */
    public static final String A420 = "a420";
    public static final String A520 = "a520";
    public static final String A620 = "a620";
    public static final String INTENSITY = "intensity";
    public static final String TONE = "tone";
    public static final String CHROMA = "chroma";
    public static final String HUE = "hue";
    public static final String DESCRIPTION = "description";
    /** New color analysis END **/

    public static final String COL_ACCEPTED_CONDITIONS = "accepted_conditions";
    /**
     * COL_LAMBDA is REAL NOT NULL in experiments_results.
     */
    public static final String COL_LAMBDA = "lambda";

    /**
     * All of the composer_experiments descriptive columns are TEXT NOT NULL, including the
     * duration.
     */
    public static final String COL_COMPOSED_EXPERIMENT_NAME = "composed_experiment_name";
    public static final String COL_COMPOSED_EXPERIMENT_ICON = "composed_experiment_icon";
    public static final String COL_COMPOSED_EXPERIMENT_DESCRIPTION =
            "composed_experiment_description";
    public static final String COL_COMPOSED_EXPERIMENT_DURATION = "composed_experiment_duration";
    /**
     * Declared with DEFAULT 0, so an insert that omits it stores 0.
     */
    public static final String COL_IS_A_PREDEFINED_EXPERIMENT = "is_a_predefined_experiment";

    /**
     * Username and email are also UNIQUE in users. A second row that repeats either value breaks
     * the constraint, and SQLite rejects that insert.
     */
    public static final String COL_USERNAME = "username";
    public static final String COL_FIRST_NAME = "first_name";
    public static final String COL_LAST_NAME = "last_name";
    /**
     * Institution is the only nullable column of users.
     */
    public static final String COL_INSTITUTION = "institution";
    public static final String COL_EMAIL = "email";
    public static final String COL_PHONE_NUMBER = "phone_number";
    public static final String COL_PASSWORD = "password";
    public static final String COL_PROFILE_IMAGE_PATH = "profile_image_path";
    public static final String COL_USER_ID_FOR_MESSAGES = "user_id_for_messages";
    public static final String COL_UUID = "uuid";

    /**
     * COL_LAST_MODIFIED appears only in composer_experiments.
     */
    public static final String COL_LAST_MODIFIED = "last_modified";
    /**
     * The token columns belong to the session table. COL_TOKEN_EXPIRES is INTEGER, while the
     * token, type, scope and refresh columns are TEXT.
     */
    public static final String COL_TOKEN = "col_token";
    public static final String COL_TOKEN_TYPE = "col_token_type";
    public static final String COL_TOKEN_SCOPE = "col_token_scope";
    public static final String COL_TOKEN_REFRESH = "col_token_refresh";
    public static final String COL_TOKEN_EXPIRES = "col_token_expires";
    /**
     * Cloud user id, role, settings and country are TEXT NOT NULL in users.
     */
    public static final String COL_CLOUD_USER_ID = "cloud_user_id";
    public static final String COL_ROLE = "role";
    public static final String COL_SETTINGS = "settings";
    public static final String COL_COUNTRY = "country";


    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // QUERIES TO CREATE DATABASE TABLES /
    public static final String CREATE_TABLE_DIAGNOSTICS =
            "CREATE TABLE " + TABLE_DIAGNOSTICS + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    LAMBDAS_COEFFICIENTS + " TEXT NOT NULL, " +
                    THERMOSTATION_STATUS + " INTEGER NOT NULL, " +
                    THERMOSTATION_TEMPERATURE + " VARCHAR(500) NOT NULL, " +
                    THERMOSTATION_THRESHOLD + " VARCHAR(500) NOT NULL, " +
                    WIFI_FIRMWARE_VERSION + " VARCHAR(500) NOT NULL, " +
                    HOST_FIRMWARE_VERSION + " VARCHAR(500) NOT NULL, " +
                    BLE_FIRMWARE_VERSION + " VARCHAR(500) NOT NULL, " +
                    DARK + " TEXT NOT NULL, " +
                    LEDS_PWMS + " VARCHAR(500) NOT NULL, " +
                    DEVICE_ID + " VARCHAR(500) NOT NULL, " +
                    LAMBDAS + " TEXT NOT NULL, " +
                    EXPOSITION + " REAL NOT NULL, " +
                    FILTER + " INTEGER NOT NULL, " +
                    AVERAGE + " INTEGER NOT NULL, " +
                    GAIN + " INTEGER NOT NULL, " +
                    PRODUCT_SERIAL + " TEXT NOT NULL, " +
                    SENSOR_SERIAL + " TEXT NOT NULL, " +
                    BLE_MAC + " TEXT NOT NULL, " +
                    WIFI_MAC + " TEXT NOT NULL, " +
                    INTERNAL_PING_INTERVAL + " TEXT NOT NULL" +
                    ");";

    /**
     * reports_not_uploaded has no user column, so its rows are not tied to any user.
     */
    public static final String CREATE_TABLE_REPORTS_NOT_UPLOADED =
            "CREATE TABLE " + TABLE_REPORTS_NOT_UPLOADED + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    JSON + " TEXT NOT NULL, " +
                    TYPE + " TEXT NOT NULL" + ");";

    /**
     * Each session row declares a foreign key to users.id. SQLite checks such keys only when
     * foreign key support is switched on for the connection, and this class does not switch it on.
     */
    public static final String CREATE_TABLE_SESSION =
            "CREATE TABLE " + TABLE_SESSION + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_USER_ID + " INTEGER NOT NULL, " +
                    COL_CREATED_AT + " DATETIME NOT NULL, " +
                    COL_TOKEN + " TEXT NOT NULL, " +
                    COL_TOKEN_EXPIRES + " INTEGER NOT NULL, " +
                    COL_TOKEN_TYPE + " TEXT NOT NULL, " +
                    COL_TOKEN_SCOPE + " TEXT NOT NULL, " +
                    COL_TOKEN_REFRESH + " TEXT NOT NULL, " +
                    "FOREIGN KEY (" + COL_USER_ID + ") REFERENCES " + TABLE_USERS + "(" + COL_ID + ")" +
                    ");";

    /**
     * Every column of users is NOT NULL except institution, so an insert must supply all the
     * others.
     */
    public static final String CREATE_TABLE_USERS =
            "CREATE TABLE " + TABLE_USERS + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_FIRST_NAME + " VARCHAR(500) NOT NULL, " +
                    COL_LAST_NAME + " VARCHAR(500) NOT NULL, " +
                    COL_USERNAME + " VARCHAR(500) NOT NULL UNIQUE, " +
                    COL_INSTITUTION + " VARCHAR(500), " +
                    COL_EMAIL + " VARCHAR(500) NOT NULL UNIQUE, " +
                    COL_PASSWORD + " VARCHAR(500) NOT NULL, " +
                    COL_CREATED_AT + " DATETIME NOT NULL, " +
                    COL_USER_ID_FOR_MESSAGES + " VARCHAR(500) NOT NULL, " +
                    COL_PROFILE_IMAGE_PATH + " TEXT NOT NULL, " +
                    COL_CLOUD_USER_ID + " TEXT NOT NULL, " +
                    COL_ROLE + " TEXT NOT NULL, " +
                    COL_ACCEPTED_CONDITIONS + " TEXT NOT NULL, " +
                    COL_COUNTRY + " TEXT NOT NULL, " +
                    COL_SETTINGS + " TEXT NOT NULL, " +
                    COL_UUID + " TEXT NOT NULL, " +
                    COL_DELETED_RESULTS_WHILE_OFFLINE + " TEXT NOT NULL, " +
                    COL_PHONE_NUMBER + " VARCHAR(500) NOT NULL" +
                    ");";

    /**
     * Each license row declares a foreign key from user_id to users.id.
     */
    public static final String CREATE_TABLE_USER_LICENSES =
            "CREATE TABLE " + TABLE_USER_LICENSES + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_USER_ID + " INTEGER NOT NULL, " +
                    COL_LICENSE_NAME + " TEXT NOT NULL, " +
                    COL_LICENSE_START_DATE + " DATETIME NOT NULL, " +
                    COL_LICENSE_END_DATE + " DATETIME NOT NULL, " +
                    COL_LAST_CHECK_ON_CLOUD + " DATETIME NOT NULL, " +
                    COL_LAST_CHECK_ON_CLOUD_RESULT + " INTEGER NOT NULL, " +
                    "FOREIGN KEY (" + COL_USER_ID + ") REFERENCES " + TABLE_USERS + "(" + COL_ID + ")" +
                    ");";

    /**
     * experiment_id here is NOT NULL DEFAULT 1, so an insert that omits it stores 1. In
     * experiments_results the same column name is nullable.
     */
    public static final String CREATE_TABLE_COMPOSER_EXPERIMENTS =
            "CREATE TABLE " + TABLE_COMPOSER_EXPERIMENTS + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_USER_ID + " INTEGER NOT NULL, " +
                    COL_CREATED_AT + " DATETIME NOT NULL, " +
                    COL_LAST_MODIFIED + " DATETIME NOT NULL, " +
                    COL_COMPOSED_EXPERIMENT + " TEXT NOT NULL, " +
                    COL_COMPOSED_EXPERIMENT_NAME + " TEXT NOT NULL, " +
                    COL_COMPOSED_EXPERIMENT_ICON + " TEXT NOT NULL, " +
                    COL_COMPOSED_EXPERIMENT_DESCRIPTION + " TEXT NOT NULL, " +
                    COL_COMPOSED_EXPERIMENT_DURATION + " TEXT NOT NULL, " +
                    COL_EXPERIMENT_ID + " INTEGER NOT NULL DEFAULT 1, " +
                    COL_CURRENT_ANALYSIS_TYPES + " TEXT NOT NULL, " +
                    COL_IS_A_PREDEFINED_EXPERIMENT + " INTEGER NOT NULL DEFAULT 0, " +
                    EXPERIMENT_METHOD_ID + " TEXT NOT NULL, " +
                    "FOREIGN KEY (" + COL_USER_ID + ") REFERENCES " + TABLE_USERS + "(" + COL_ID + ")" +
                    ");";

    /**
     * table_calibration has no user column, no foreign key and no unique constraint, so several
     * rows may share the same analysis type and version.
     */
    public static final String CREATE_TABLE_CALIBRATION =
            "CREATE TABLE " + TABLE_CALIBRATION + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_ANALYSIS_TYPE + " TEXT NOT NULL, " +
                    FUNCTION_GRADE + " INTEGER NOT NULL, " +
                    FUNCTION_PARAMETERS + " TEXT NOT NULL, " +
                    VERSION + " INTEGER NOT NULL" +
                    ");";

    /**
     * The widest table. Its two foreign keys tie user_id to users and experiment_id to
     * composer_experiments. SQLite requires these table constraints to follow every column
     * definition, so a new column must go before the first FOREIGN KEY clause.
     */
    public static final String CREATE_TABLE_EXPERIMENTS_RESULTS =
            "CREATE TABLE " + TABLE_EXPERIMENTS_RESULTS + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_CREATED_AT + " DATETIME NOT NULL, " +
                    COL_USER_ID + " INTEGER NOT NULL, " +
                    COL_ANALYSIS_TYPE + " VARCHAR(500) NOT NULL, " +
                    COL_STEP_RESULTS + " TEXT NOT NULL, " +
                    COL_EXPERIMENT_ID + " INTEGER, " +
                    COL_EXPERIMENT_NAME + " VARCHAR(500) NOT NULL, " +
                    COL_COMPOSED_EXPERIMENT + " TEXT NOT NULL, " +
                    COL_CURRENT_ANALYSIS_TYPES + " TEXT NOT NULL, " +
                    COL_LAMBDA + " REAL NOT NULL, " +
                    EXPERIMENT_METHOD_ID + " TEXT NOT NULL, " +
                    DIAGNOSTICS_ID + " INTEGER NOT NULL, " +
                    LOCATION_DESCRIPTION + " TEXT NOT NULL, " +
                    LOCATION_LATITUDE + " REAL NOT NULL, " +
                    LOCATION_LONGITUDE + " REAL NOT NULL, " +
                    KIT_TYPE + " VARCHAR(500) NOT NULL, " +
                    BATCH + " VARCHAR(500) NOT NULL, " +
                    REF + " TEXT NOT NULL, " +
                    BOX + " VARCHAR(500) NOT NULL, " +
                    BEST_BEFORE + " VARCHAR(500) NOT NULL, " +
                    CALIBRATION_FUNCTION_GRADE + " INTEGER, " +
                    CALIBRATION_FUNCTION_PARAMETERS + " VARCHAR(500), " +
                    MEASURE_UNIT + " VARCHAR(500), " +
                    LOWER_THRESHOLD + " REAL NOT NULL, " +
                    UPPER_THRESHOLD + " REAL NOT NULL, " +
                    ANALYSIS_IS_OVER + " INTEGER NOT NULL, " +
                    ANALYSIS_FILES_FOLDER + " TEXT NOT NULL, " +
                    ANALYSIS_STEPS_STATE_FOR_BACKUP + " TEXT NOT NULL, " +
                    ANALYSIS_NAME_PROVIDED_BY_THE_USER + " TEXT NOT NULL, " +
                    NUMERICAL_ANALYSIS_JSON + " TEXT NOT NULL, " +
                    QR_CODE_CONTENT + " TEXT NOT NULL, " +
                    COL_CLOUD_RESULT_ID + " TEXT NOT NULL, " +
                    COL_FINAL_RESULTS + " TEXT NOT NULL, " +
                    COL_KINETICS_ANALYSIS_TIME_INTERVAL + " INTEGER NOT NULL, " +
                    COL_KINETICS_ANALYSIS_TOTAL_DURATION + " INTEGER NOT NULL, " +
                    COL_EXECUTION + " VARCHAR(500) NOT NULL, " +
                    COL_FORMAT + " VARCHAR(500) NOT NULL, " +
                    COL_CONTAINER_NAME + " TEXT NOT NULL, " +
                    COL_CONTAINER_KIND + " TEXT NOT NULL, " +
                    COL_CONTAINER_VOLUME + " VARCHAR(500) NOT NULL, " +
                    COL_CONTAINER_MATERIAL + " TEXT NOT NULL, " +
                    COL_CONTAINER_FILLING_DATE + " TEXT NOT NULL, " +
                    COL_CONTENT_STATE + " TEXT NOT NULL, " +
                    COL_CONTENT_COLOR + " TEXT NOT NULL, " +
                    COL_CONTENT_KIND + " TEXT NOT NULL, " +
                    COL_CONTENT_VARIETY + " TEXT NOT NULL, " +
                    COL_CONTENT_QUANTITY + " TEXT NOT NULL, " +
                    COL_CONTENT_YEAR + " TEXT NOT NULL, " +
                    COL_VINEYARD + " TEXT NOT NULL, " +
                    COL_DEPARTMENT + " TEXT NOT NULL, " +
                    COL_FARM + " TEXT NOT NULL, " +
                    COL_WAREHOUSE + " TEXT NOT NULL, " +
                    CALIBRATION_FUNCTION_VERSION + " INTEGER, " +
                    COL_FREE_SO2_US_RESULTS + " TEXT NOT NULL, " +
                    ID_IN_DATABASE_BACKUP_MICROSERVICE + " TEXT NOT NULL, " +
                    UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE + " INTEGER NOT NULL, " +
                    SMART_RING_TEST_QR_CODE_CONTENT + " TEXT NOT NULL, " +
                    "FOREIGN KEY (" + COL_USER_ID + ") " +
                    "REFERENCES " + TABLE_USERS + "(" + COL_ID + "), " +
                    "FOREIGN KEY (" + COL_EXPERIMENT_ID + ") " +
                    "REFERENCES " + TABLE_COMPOSER_EXPERIMENTS + "(" + COL_ID + ")" +
                    ");";

    /**
     * table_notifications has a user_id column but no foreign key to users.
     */
    public static final String CREATE_TABLE_NOTIFICATIONS =
            "CREATE TABLE " + TABLE_NOTIFICATIONS + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_USER_ID + " INTEGER NOT NULL, " +
                    RECEIVED_TIMESTAMP + " DATETIME NOT NULL, " +
                    NOTIFICATION_TITLE + " TEXT NOT NULL, " +
                    NOTIFICATION_CONTENT + " TEXT NOT NULL, " +
                    NOTIFICATION_DATA + " TEXT NOT NULL, " +
                    NOTIFICATION_HAS_BEEN_OPENED + " INTEGER NOT NULL, " +
                    NOTIFICATION_OPENED_SENT_TO_MS + " INTEGER NOT NULL" +
                    ");";

    /** New color analysis BEGIN **/
    public static final String CREATE_TABLE_DELTA_E_REFERENCES =
            "CREATE TABLE " + TABLE_DELTA_E_REFERENCES + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COL_USER_ID + " INTEGER NOT NULL, " +
                    SESSION_ID_IN_DB + " INTEGER NOT NULL, " +
                    SESSION_NAME + " TEXT NOT NULL, " +
                    SESSION_DATE + " DATETIME NOT NULL, " +
                    SAMPLE_NAME + " TEXT NOT NULL, " +
                    A420 + " VARCHAR(500) NOT NULL, " +
                    A520 + " VARCHAR(500) NOT NULL, " +
                    A620 + " VARCHAR(500) NOT NULL, " +
                    INTENSITY + " VARCHAR(500) NOT NULL, " +
                    TONE + " VARCHAR(500) NOT NULL, " +
                    CHROMA + " VARCHAR(500) NOT NULL, " +
                    HUE + " VARCHAR(500) NOT NULL, " +
                    L + " VARCHAR(500) NOT NULL, " +
                    A + " VARCHAR(500) NOT NULL, " +
                    B + " VARCHAR(500) NOT NULL, " +
                    DESCRIPTION + " TEXT NOT NULL," +
                    USER_PROVIDED_SAMPLE_ID + " TEXT NOT NULL" +
                    ");";
    /** New color analysis END **/

    /**
     * Constructor.
     *
     * @param context Context.
     */
    private DatabaseHelper(Context context) {
        // se si aggiorna la struttura del db si deve cambiare il numero di versione
        super(context, DATABASE_NAME, null, 1);
        // Only a log line is written here; the base constructor does not open or create the file.
        SmartLog.d("DatabaseHelper", "LogOpenHelper Constructor !");
        // When built through getInstance, this is the application context.
        this.context = context;
    }

    /**
     * Synchronized on the class, so two threads calling at once cannot build two helpers. Only the
     * first caller's context is used; later arguments are ignored. For example, a first call from
     * an activity stores that activity's application context, and a later call from a service
     * returns the same helper.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // se la classe non è stata mai istanziata, verrà creata una nuova istanza,
        // in caso contrario, verrà restituito il riferimento di un'istanza esistente
        if (instance == null) {
            // creo una instanza del LogOpenHelper come ApplicationContext
            // in questo modo mi prendo il context che persiste finchè l'applicativo è in vita
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        // Every call after the first returns this same object.
        return instance;
    }

    /**
     * The base class calls this the first time a connection is requested for a file that has no
     * schema version yet, and it runs inside a transaction. If any execSQL throws, all the tables
     * created so far roll back and the version stays unset, so creation is tried again on the next
     * open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        SmartLog.d("DatabaseHelper", "LogOpenHelper onCreate!");
        // Creates tables //

        db.execSQL(CREATE_TABLE_REPORTS_NOT_UPLOADED);
        // Diagnostics and reports_not_uploaded reference no other table.
        db.execSQL(CREATE_TABLE_DIAGNOSTICS);
        // Users is created before session, composer_experiments, user_licenses and
        // experiments_results, whose foreign keys point to it.
        db.execSQL(CREATE_TABLE_USERS);
        db.execSQL(CREATE_TABLE_SESSION);
        // Composer or predefined experiments and their types of analysis
        db.execSQL(CREATE_TABLE_COMPOSER_EXPERIMENTS);
        // user_licenses declares a foreign key to users, which already exists at this point.
        db.execSQL(CREATE_TABLE_USER_LICENSES);
        // Analysis experiments results //
        db.execSQL(CREATE_TABLE_EXPERIMENTS_RESULTS);
        // Calibration and notifications declare no foreign keys.
        db.execSQL(CREATE_TABLE_CALIBRATION);
        db.execSQL(CREATE_TABLE_NOTIFICATIONS);
        // The flag is read only while the file is being created. If it is false at that moment,
        // the delta E table is never created, and turning the flag on later does not add it,
        // because onCreate does not run again for that file.
        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
            db.execSQL(CREATE_TABLE_DELTA_E_REFERENCES);
        }
    }

    /**
     * The base class calls this only when the stored version is below the number given to the base
     * constructor, currently 1. For example, raising that number to 2 makes a file at version 1
     * receive onUpgrade(db, 1, 2); every table is dropped and recreated, so all stored rows are
     * lost, and the version is then set to 2.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SmartLog.d("DatabaseHelper", "LogOpenHelper onUpgrade!");
        // Drop all the tables and create them again
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SESSION);
        // IF EXISTS keeps each DROP from failing when a table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXPERIMENTS_RESULTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMPOSER_EXPERIMENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALIBRATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_LICENSES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DIAGNOSTICS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS_NOT_UPLOADED);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
        // When the flag is false, the delta E table is not dropped, so an existing one keeps its
        // rows and its old structure through the upgrade.
        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DELTA_E_REFERENCES);
        }
        // Recreates the tables inside the same transaction the base class opened for the upgrade.
        onCreate(db);
    }

    /**
     * Opens database for this session.
     *
     * @return SQLiteDatabase obj.
     */
    public SQLiteDatabase openDb() {
        // The base class keeps one cached connection, so repeated calls return the same open
        // object. The first call runs onCreate or onUpgrade when they are needed. If the file
        // cannot be opened for writing, the call throws an SQLiteException.
        return this.getWritableDatabase();
    }

    /**
     * Leaves the shared database open; does nothing.
     *
     * @param db SQLiteDatabase obj.
     */
    public void closeDb(SQLiteDatabase db) {
    }
}
