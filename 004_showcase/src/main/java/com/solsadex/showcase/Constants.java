/*
 * Shared constant values for the showcase module: export version bounds, bean and resource names,
 * string keys and action names, and upload size limits in bytes. The class holds only static final
 * fields, and its private constructor prevents instances.
 */
package com.solsadex.showcase;

public class Constants {

    /**
     * Lower bound and current value of the export version, kept as doubles so they compare
     * numerically, e.g. 7.0 < 7.2.
     */
    public static final double MINIMAL_EXPORT_VERSION = 7.0;
    public static final double EXPORT_VERSION = 7.2;

    public static final String SHOWCASE_RESOURCE_IDENTIFIER = "resources";

    public static final String SECRET_KEY = "CHANGE_ME_KEY_16";
    public static final String INIT_VECTOR = "CHANGE_ME";
    public static final String SESSION_BEAN_NAME = "sessionBean";
    public static final String LANGUAGE_BEAN_NAME = "languageBean";
    public static final String APPLICATION_TITLE = "RCS 3D Showcase";
    public static final String SERVER_RESOURCE = "servlet/resource/";
    public static final String CHANGE_LOG_URL = "http://docs.example/suivi/devel/Showcase.xml";
    /**
     * File type identifiers and an extension; ZIP_EXT carries no leading dot.
     */
    public final static String RCS = "rcs";
    public final static String RCSDM = "rcsdm";
    public final static String ZIP_EXT = "zip";
    /**
     * Key names mix camelCase and snake_case (variantId versus variant_from_id), so each must be
     * used exactly as spelled.
     */
    public static final String APPLICATION = "application";
    public static final String VERSION = "version";
    public static final String VISIBLE = "visible";
    public static final String ITEMS = "items";
    public static final String MATERIALS = "materials";
    public static final String PROGRESSION = "progression";
    public static final String UUID = "uuid";
    public static final String OPTIONS = "options";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String UPDATED = "updated";
    public static final String EXT = "ext";
    public static final String THUMBNAIL = "thumbnail";
    public static final String PNG = "png";
    public static final String VARIANT = "variant";
    public static final String VARIANTS = "variants";
    public static final String MODEL_ID = "modelId";
    public static final String REV = "rev";
    public static final String CREATOR_NAME = "creatorName";
    public static final String VARIANT_ID = "variantId";
    public static final String REFERENCE_CODE = "reference_code";
    public static final String REFERENCE_REV = "reference_rev";
    public static final String VARIANT_FROM_ID = "variant_from_id";
    public static final String VARIANT_NAME = "variantName";
    public static final String CREATOR_COMPANY = "creatorCompany";
    public static final String COMMENT = "comment";
    public static final String EXTERNAL_ID = "external_id";
    public static final String MODEL_NAME = "modelName";
    public static final String NB_DAYS = "nbDays";
    /**
     * ACTION names a key, and the ACTION_* constants that follow are its distinct action values,
     * each a different string.
     */
    public static final String ACTION = "action";
    public static final String ACTION_ADD = "add";
    public static final String ACTION_SAVE = "save";
    public static final String ACTION_GET = "get";
    public static final String ACTION_REMOVE = "remove";
    public static final String ACTION_UPDATE_VISIBILITY = "updateVisibility";    
    public static final String ACTION_BUILD = "build";
    public static final String ACTION_GET_UUID = "getUuid";
    public static final String ACTION_RESET_LEASES = "resetLeases";

    /**
     * Size limits in bytes: 2 MiB is 2,097,152, 10 MiB is 10,485,760 and 50 MiB is 52,428,800, all
     * well within int range.
     */
    public static final int FILE_SIZE_THRESHOLD = 1024 * 1024 * 2; // 2MB
    public static final int MAX_FILE_SIZE = 1024 * 1024 * 10; // 10MB
    public static final int MAX_REQUEST_SIZE = 1024 * 1024 * 50; // 50MB
    
    private Constants() {
    }
}
