/*
 * Shared constants for the app: request URLs for the comics API and the login portal, string keys,
 * local folder fragments, load-state labels and thumbnail suffixes. Many URLs are a script path
 * plus fixed query parameters, and callers append the rest of the query. How they must join
 * depends on the last character: an "&" or "?" ending takes "key=value" directly, and a full query
 * needs "&" first. Fields without final, such as MY_POINT and Mogu_AUTH_URL, are process-wide
 * mutable state that any caller may reassign.
 */
package com.velvoto.util;

public class SysCons {
    /**
     * Lists the bookshelf through the platform=android entry point; adding to the shelf goes
     * through the index_2.0.php script in ADD_BOOKSHELF instead.
     */
    public static final String SHELF = "http://comics-api.example/api/?platform=android&action=bookshelf";
    public static final String ADD_BOOKSHELF = "http://comics-api.example/api/index_2.0.php"
            + "?action=bookshelf";
    /**
     * Not final, so it can be replaced at runtime; it asks the portal for an OAuth2 token response
     * (response_type=token) with the user scope.
     */
    public static String Mogu_AUTH_URL = "http://www.comics-portal.example/oauth2/authorize?response_type=token"
            + "&redirect_uri=www.comics-portal.example&scope=user&client_id=YOUR_CLIENT_ID";
    public static final String Mogu_USERINFO_URL = "http://www.comics-portal.example/api/user/me?format=json";
    public static final String Mogu_BASE_URL = "http://www.comics-portal.example/api";
    /**
     * Ends with "&", so a caller appends a pair directly, e.g. BASE_URL + "action=x" gives a query
     * ending "platform=android&action=x".
     */
    public static final String BASE_URL = "http://comics-api.example/api/?platform=android&";
    /**
     * Host only, with no path or query, so the caller supplies both.
     */
    public static final String BASE_URL_SPECIAL = "http://comics-api.example";
    public static final String USER_API = "http://comics-api.example/api/?"
            + "platform=android&action=user";
    public static final String AREA_CATEGORY = "http://comics-api.example/api/?"
            + "platform=android&action=classification&task=region";
    public static final String CONTENT_CATEGORY = "http://comics-api.example/api/?"
            + "platform=android&action=classification&task=class";
    public static final String LETTER_CATEGORY_FIRST = "http://comics-api.example/api/?"
            + "platform=android&action=get_alphabet";
    public static final String SEARCH_KEY = "http://comics-api.example/api/?"
            + "platform=android&action=search&task=hot";
    /**
     * The page size is fixed at 10 here, and any further parameters must start with "&".
     */
    public static final String SEARCH_RESULT = "http://comics-api.example/api/?"
            + "platform=android&action=search&limit=10";
    public static final String BOOK_CHAPTER = "http://comics-api.example/api/?"
            + "platform=android&action=chapter&limit=10";
    public static final String BOOK_READ = "http://comics-api.example/api/?"
            + "platform=android&action=read_cartoon";
    public static final String VERSION_UPDATE_URL = "http://comics-api.example/api/update.php?"
            + "platform=android";
    /**
     * Only a query fragment starting with "?", so it must follow a path that has no query yet.
     */
    public static final String ANDROID_DEV_URL = "?action=android_dev";
    /**
     * Ends with "?", so the first appended parameter takes no leading "&".
     */
    public static final String RE_CHARGE = "http://comics-api.example/api/ios_payment_callback.php?";
    public static final String RANK_READER = "http://comics-api.example/api/?"
            + "platform=android&action=ranking&task=read";
    public static final String RANK_SCORE = "http://comics-api.example/api/?"
            + "platform=android&action=ranking&task=score";
    public static final String Get_UserPoint = "http://comics-api.example/api/?"
            + "platform=android&action=get_user_point";
    public static final String FEEDBACK = "http://comics-api.example/api/?platform=android&"
            + "action=set_user_feedback";

    public static final String server_url = "https://msp.alipay.com/x.htm";
    public static final String CARTOON_CATEGORY = "http://comics-api.example/api/index_2.0.php"
            + "?action=get_ec_cartoon_list";
    public static final String CATEGORY_NETCARTOON = "http://comics-api.example/api/index_2.0.php"
            + "?action=get_n_cartoon_list";
    /**
     * Ends at "action=", so the caller must append the action name; NETCARTOON_BOOK_CHAPTER below
     * is the same string.
     */
    public static final String CARTOON_BOOK_CHAPTER = "http://comics-api.example/api/index_2.0.php"
            + "?action=";
    public static final String NETCARTOON_BOOK_CHAPTER = "http://comics-api.example/api/index_2.0.php"
            + "?action=";
    public static final String CARTOON_SEARCH_RESULT = "http://comics-api.example/api/index_2.0.php"
            + "?action=search&limit=10";
    public static final String CARTOON_SEARCH_KEY = "http://comics-api.example/api/index_2.0.php"
            + "?action=get_key_word";
    public static final String MAIN_URL = "http://comics-api.example/api/index_2.0.php";

    public static final String ANIMATION_MAINDATA = "http://comics-api.example/api/index_2.0.php";

    /**
     * These key names are not final, so reassigning one changes it for every reader in the
     * process.
     */
    public static String ReadFavorite = "read_favorite";
    public static String ReadHistory = "read_history";
    public static String CartoonBookMark = "read_mark";
    public static String ID = "id";
    public static String STATE = "state";
    public static String CartoonID = "cartoonid";
    public static String CartoonAuthorID = "cartoonauthorid";
    public static String CartoonName = "cartoonname";
    public static String CartoonImageUrl = "cartoonimageurl";
    public static String Date = "date";
    public static String ChapterName = "chaptername";
    public static String ChapterID = "chapterid";
    public static String CartoonNum = "imgcount";
    public static String CurrentItem = "currentitem";// 阅读器当前图片的位置。
    public static String CartoonReadFlag = "cartoonrecord";
    public static String CartoonAuthor = "cartoonauthor";
    public static String CartoonAuthorImage = "cartoonauthorimage";
    public static String CartoonNational = "cartoonnational";
    public static String CartoonDesc = "cartoondesc";
    public static String CartoonPoint = "cartoonpoint";
    public static String CartoonState = "cartoonstate";
    public static String CartoonType = "cartoontype";
    public static String CartoonTotalCount = "cartoontotalcount";
    public static String BookMarkID = "markid";
    /**
     * Starts at 0 and keeps whatever was last assigned, for this process only.
     */
    public static int MY_POINT = 0;// 点余额等。
    /**
     * Ends with "&" after the action, so the comment fields are appended as plain "key=value"
     * pairs.
     */
    public static final String BOOK_COMMENTS_SUBMIT = "http://comics-api.example/api/index_2.0.php"
            + "?action=set_estimate&";// 评论提交
    public static final String NET_CARTOON_DETAILS = "http://comics-api.example/api/index_2.0.php"
            + "?action=get_n_cartoon_detail";
    /**
     * Not final, so the limit can be changed at runtime.
     */
    public static int TIME_OUT = 15000;// 连接超时时间限制ms

    /**
     * Folder fragments start with "/". Only FOCUS_IMAGE and FINALIMAGE_CACHE also end with "/", so
     * joining needs care to avoid a missing or doubled separator.
     */
    public static final String FOCUS_IMAGE = "/test/";
    public static final String SINGLETON_STORE = "/velvoto";
    public static final String SINGLETON_STORE_NET = "/velvoto/net";
    public static final String NETCARTOON_IMAGE = "/netcartoon";
    public static final String MINICARTOON_LOAD_PATH = "/velvoto/minicartoonloadpath";
    public static final String MINICARTOON_COLLECTION_PATH = "/velvoto/minicartooncollectionpath";
    public static final String DOWNLOAD_LOCATION = "/download";
    public static final String DOWNLOAD_LOCATION_Net = "/downloadnet";
    public static final String DOWNLOAD_CACHE = "/cache";
    public static final String Focus_Url = "http://comics-api.example/api/index_2.0.php";
    public static final String FINALIMAGE_CACHE = "/velvoto/finalimage/cache/";

    /**
     * Load states are plain strings, so they must be compared with equals, not ==.
     */
    public static final String LOADSTATE_READY = "ready";
    public static final String LOADSTATE_LOADING = "loading";
    public static final String LOADSTATE_FINISHED = "finished";
    public static final String LOADSTATE_UNLOAD = "unload";
    public static final String SNS_INTERFACE = "http://comics-api.example/api/sns_platform_open.php";

    // 下载动画的名称。
    public static final String MINICARTOON = "minicartoon";

    // 图片拓展名。
    public static final String ThumbPictureSize = "_160x160";
    // 图片拓展名。(分类界面)
    public static final String CategoryThumbPictureSize = "_120x120";
    // 图片拓展名。(书架界面)
    public static final String BookshelfThumbPictureSize = "_111x147";
}
