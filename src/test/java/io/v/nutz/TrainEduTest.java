/*
 * Integration test that launches a Python VOD server on port 19099 and the app on port 18080. It
 * then calls the trainEdu URLs over HTTP as admin, as learner or with no user, and checks the JSON
 * replies and rows read through the app's own Dao. The helpers chain: send builds a POST, result
 * requires status 200 and parses the JSON, data requires code 0 as admin, and rows turns a page or
 * a list into NutMaps.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.boot.NbApp;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.http.Request;
import org.nutz.http.Response;
import org.nutz.http.Sender;
import org.nutz.http.sender.FilePostSender;
import org.nutz.json.Json;
import org.nutz.lang.Streams;
import org.nutz.lang.util.NutMap;

/**
 * Starts the program (MainLauncher) against MariaDB and the VOD stand-in, and calls its URLs as the pages do.
 */
public class TrainEduTest {

    /**
     * The port must match the server.port set in start(); helpers append paths such as type/doAdd.
     */
    private static final String BASE = "http://localhost:18080/platform/trainEdu/";
    /**
     * Relative to the working directory; the upload test compares the bytes fetched from mediaUrl
     * with this file's length.
     */
    private static final File SAMPLE = new File("src/test/resources/sample.mp4");
    /**
     * Made in start(); both refused-upload checks expect code 1.
     */
    private static File untyped; // a file without an extension, which the VOD client refuses to upload

    private static Process vod;
    private static NbApp app;
    /**
     * Taken from the app's Ioc, so setup inserts and checks reach the same database the app uses.
     */
    private static Dao dao;

    @BeforeClass
    public static void start() throws Exception {
        vod = new ProcessBuilder("python3", "stubs/vod_stub.py", "19099").inheritIO().start();
        // Polls up to 50 times, 200 ms apart (about 10 s), until port 19099 accepts a connection.
        // If it never does, the loop just ends and startup goes on.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("localhost", 19099)) {
                break;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        // Set before the NbApp is built so the app reads them: the app listens on 18080, and
        // vod.proxy carries the Python server's address.
        System.setProperty("server.port", "18080");
        System.setProperty("vod.proxy", "localhost:19099");
        app = new NbApp(MainLauncher.class);
        // execute() must report a successful start, or the whole class fails here.
        assertTrue(app.execute());
        dao = app.getAppContext().getIoc().get(Dao.class);
        // An empty suffix gives a name with no extension, whereas a null suffix would add .tmp.
        untyped = File.createTempFile("clip", "");
    }

    @AfterClass
    public static void stop() {
        app.shutdown();
        vod.destroy();
    }

    @Before
    public void clear() {
        // Clearing each table by name empties all its rows, so no test sees another test's types,
        // albums, videos or watch records.
        for (String table : new String[]{"train_edu_type", "train_edu_album", "train_edu_video", "train_edu_video_watch_record"}) {
            dao.clear(table);
        }
    }

    private static Response send(String user, String path, Object... params) {
        Map<String, Object> map = new LinkedHashMap<>();
        // params are name/value pairs: ("title", "Fire", "typeId", id) gives {title=Fire,
        // typeId=id} in that order. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        Header header = Header.create();
        // With no user, no Authorization header is sent; otherwise Basic credentials are built
        // from the user name and a password derived from it.
        if (user != null) {
            header.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "123").getBytes()));
        }
        Request request = Request.create(BASE + path, Request.METHOD.POST, map, header);
        // the video actions read the multipart fields file and data
        Sender sender = map.containsKey("data") ? new FilePostSender(request) : Sender.create(request);
        // Redirects are not followed, so the permission test can read the 302 and its Location
        // header.
        return sender.setFollowRedirects(false).send();
    }

    private static NutMap result(String user, String path, Object... params) {
        Response response = send(user, path, params);
        // JSON calls must answer 200; a failure shows up in the code field inside the body.
        assertEquals(200, response.getStatus());
        return Json.fromJson(NutMap.class, response.getContent());
    }

    /** The data of a successful Result, called as the administrator. */
    private static Object data(String path, Object... params) {
        NutMap re = result("admin", path, params);
        // Code 0 means success; on failure, the whole reply becomes the assertion message.
        assertEquals(re.toString(), 0, re.getInt("code"));
        return re.get("data");
    }

    /** The rows of a Pagination, or the list itself. */
    private static List<NutMap> rows(String path, Object... params) {
        Object data = data(path, params);
        // A map reply is a page, and its list is taken; otherwise data is the list itself. The
        // JSON round trip turns each row into a NutMap.
        return Json.fromJsonAsList(NutMap.class, Json.toJson(data instanceof Map ? ((Map<?, ?>) data).get("list") : data));
    }

    private static String addType(String name) {
        data("type/doAdd", "trainEduType", Json.toJson(NutMap.NEW().setv("typeName", name)));
        // The id is read back by name, so names must differ within a test; the album title below
        // follows the same rule.
        return dao.fetch("train_edu_type", Cnd.where("typeName", "=", name)).getString("id");
    }

    private static String addAlbum(String title, String typeId) {
        data("album/doAdd", "title", title, "typeId", typeId);
        return dao.fetch("train_edu_album", Cnd.where("title", "=", title)).getString("id");
    }

    private static NutMap upload(String albumId, String title) {
        data("video/doAdd", "file", SAMPLE, "data", Json.toJson(NutMap.NEW().setv("albumId", albumId).setv("title", title)));
        // Returns the first row of a title search within the album, so titles in one album should
        // differ within a test.
        return rows("video/pageData", "albumId", albumId, "searchName", "tev.title", "searchKeyword", title).get(0);
    }

    @Test
    public void typesAreAddedEditedDeletedAndPaged() {
        String id = addType("Safety");
        addType("Health");
        // Two types at one per page: page 2 holds one row, while totalCount is 2.
        NutMap page = (NutMap) data("type/pageData", "pageNumber", 2, "pageSize", 1);
        assertEquals(2, page.getInt("totalCount"));
        assertEquals(1, page.getList("list", Object.class).size());
        assertEquals(32, id.length());
        data("type/doEdit", "trainEduType", Json.toJson(NutMap.NEW().setv("id", id).setv("typeName", "Fire")));
        assertEquals("Fire", dao.fetch("train_edu_type", Cnd.where("id", "=", id)).getString("typeName"));
        data("type/doDelete", "id", id);
        assertEquals(1, rows("type/pageData").size());
    }

    @Test
    public void albumsAreAddedEditedAndDeleted() {
        String typeId = addType("Safety");
        String id = addAlbum("Fire", typeId);
        // Album doEdit takes plain form parameters, whereas type/doEdit takes JSON.
        data("album/doEdit", "id", id, "title", "Power", "typeId", typeId);
        assertEquals("Power", rows("album/pageData").get(0).getString("title"));
        data("album/doDelete", "id", id);
        assertTrue(rows("album/pageData").isEmpty());
    }

    @Test
    public void albumPageCountsVideosAndFiltersByNameAndType() {
        String safety = addType("Safety");
        String fire = addAlbum("Fire drill", safety);
        addAlbum("Fire alarm", addType("Health"));
        addAlbum("Power", safety);
        // Two raw video rows for the Fire drill album give it a videoCount of 2.
        dao.insert("train_edu_video", Chain.make("id", "v1").add("albumId", fire));
        dao.insert("train_edu_video", Chain.make("id", "v2").add("albumId", fire));
        // Fire alarm matches the keyword but belongs to Health, so the type filter leaves one
        // album.
        List<NutMap> found = rows("album/pageData", "typeId", safety, "searchName", "tea.title", "searchKeyword", "Fire");
        assertEquals(1, found.size());
        assertEquals(2, found.get(0).getInt("videoCount"));
        assertEquals("Safety", found.get(0).getString("typeName"));
        // With this searchName and the keyword x, which no title contains, all three albums still
        // come back.
        assertEquals(3, rows("album/pageData", "searchName", "1=1 or title", "searchKeyword", "x").size());
        // Three albums at two per page leave one row on page 2.
        NutMap stats = (NutMap) data("statistics/video/pageData", "pageNumber", 2, "pageSize", 2);
        assertEquals(3, stats.getInt("totalCount"));
        assertEquals(1, stats.getList("list", Object.class).size());
    }

    @Test
    public void albumsAreListedWithTheirTypeAndByType() {
        String safety = addType("Safety");
        addAlbum("Fire", safety);
        addAlbum("Power", addType("Health"));
        // getAllAlbum returns each album with its eduType object nested inside it.
        NutMap album = rows("album/getAllAlbum").stream().filter(a -> a.getString("title").equals("Fire")).findFirst().get();
        assertEquals("Safety", ((Map<?, ?>) album.get("eduType")).get("typeName"));
        List<NutMap> byType = rows("album/getAlbumByTypeId", "typeId", safety, "pageNumber", 1, "pageSize", 10);
        assertEquals(1, byType.size());
        assertEquals("Fire", byType.get(0).getString("title"));
    }

    @Test
    public void watchRecordsOfTheLearnerCountInBothStatistics() {
        String albumId = addAlbum("Fire", addType("Safety"));
        for (int seconds : new int[]{30, 15}) {
            // Posted as learner, first with 30 seconds and then with 15. The form's userId is
            // admin, yet the records below are reported under learner.
            NutMap re = result("learner", "study/doAdd", "videoId", "v1", "albumId", albumId, "watchDuration", seconds, "userId", "admin");
            assertEquals(0, re.getInt("code"));
        }
        // Both searchType values give studyNum 1 and unionSum 2 after the two posts.
        NutMap union = rows("statistics/union/pageData", "searchType", "按部门工会分析").get(0);
        assertEquals(1, union.getInt("studyNum"));
        assertEquals(2, union.getInt("unionSum"));
        NutMap unit = rows("statistics/union/pageData", "searchType", "按单位分析").get(0);
        assertEquals("培训中心", unit.getString("unitName"));
        assertEquals(1, unit.getInt("studyNum"));
        assertEquals(2, unit.getInt("unionSum"));
        // An empty searchType still yields one row in total.
        assertEquals(1, ((NutMap) data("statistics/union/pageData", "searchType", "")).getInt("totalCount"));
        assertEquals(1, rows("statistics/video/pageData").get(0).getInt("studyNum"));
        List<NutMap> watched = rows("statistics/video/getWatchDuration", "albumId", albumId, "pageNumber", 1, "pageSize", 10);
        assertEquals(1, watched.size());
        assertEquals("learner", watched.get(0).getString("loginname"));
        // studyDuration sums both posts: 30 + 15 = 45.
        assertEquals(45, watched.get(0).getInt("studyDuration"));
    }

    @Test
    public void signInAndPermissionsAreEnforced() {
        // No credentials or an unknown user gives 401. A known user without the type permission is
        // redirected to the login page, while learner may open study.
        assertEquals(401, send(null, "album/getAllAlbum").getStatus());
        assertEquals(401, send("nobody", "type").getStatus());
        Response refused = send("learner", "type");
        assertEquals(302, refused.getStatus());
        assertTrue(refused.getHeader().get("Location").endsWith("/user/login"));
        assertEquals(200, send("learner", "study").getStatus());
    }

    @Test
    public void pagesOpenWithTheirPermission() {
        // Each page URL is paired with the element id that its HTML must contain.
        String[][] pages = {{"type", "typeForm"}, {"album", "albumForm"}, {"video", "videoForm"}, {"study", "player"},
                {"statistics/union", "unionTable"}, {"statistics/video", "watchTable"}};
        for (String[] page : pages) {
            Response response = send("admin", page[0]);
            assertEquals(page[0], 200, response.getStatus());
            assertTrue(page[0], response.getContent().contains("id=\"" + page[1] + "\""));
        }
    }

    @Test
    public void uploadedVideoIsStoredAndListed() {
        String albumId = addAlbum("Fire", addType("Safety"));
        NutMap video = upload(albumId, "Extinguisher");
        // For the sample, the stored duration is 2 and the size is 0MB.
        assertEquals(2, video.getInt("fileDuration"));
        assertEquals("0MB", video.getString("fileSize"));
        assertEquals("Fire", video.getString("albumTitle"));
        assertEquals("管理员", video.getString("createUserName"));
        assertTrue(video.getString("createTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The file behind mediaUrl must have the same byte length as the sample.
        assertEquals(SAMPLE.length(), Streams.readBytesAndClose(Http.get(video.getString("mediaUrl")).getStream()).length);
        upload(albumId, "Alarm");
        // The file with no extension is refused with code 1 and adds no row, so the count stays at
        // the two uploads.
        NutMap refused = result("admin", "video/doAdd", "file", untyped, "data", Json.toJson(NutMap.NEW().setv("albumId", albumId)));
        assertEquals(1, refused.getInt("code"));
        assertEquals(2, dao.count("train_edu_video"));
        // Alarm sorts before Extinguisher, so ascending lists Alarm first and descending lists
        // Extinguisher first.
        for (String[] order : new String[][]{{"ascending", "Alarm"}, {"descending", "Extinguisher"}}) {
            List<NutMap> ordered = rows("video/pageData", "albumId", albumId, "pageOrderName", "tev.title", "pageOrderBy", order[0]);
            assertEquals(order[1], ordered.get(0).getString("title"));
        }
    }

    @Test
    public void videoIsEditedWithAndWithoutFile() {
        NutMap video = upload(addAlbum("Fire", addType("Safety")), "Extinguisher");
        String fileId = video.getString("fileId");
        // Editing without a file changes the title and keeps the fileId.
        data("video/doEdit", "data", Json.toJson(NutMap.NEW().setv("id", video.get("id")).setv("title", "Hose")));
        NutMap edited = rows("video/pageData", "albumId", video.get("albumId")).get(0);
        assertEquals("Hose", edited.getString("title"));
        assertEquals(fileId, edited.getString("fileId"));
        // Editing with a file replaces the fileId, and the old id then has no media info (its data
        // is null).
        data("video/doEdit", "file", SAMPLE, "data", Json.toJson(NutMap.NEW().setv("id", video.get("id")).setv("fileId", fileId)));
        String newFileId = rows("video/pageData", "albumId", video.get("albumId")).get(0).getString("fileId");
        assertNotEquals(fileId, newFileId);
        assertNull(data("video/getDescribeMediaInfos", "fileId", fileId));
        // a failed upload keeps the current file and says so
        NutMap refused = result("admin", "video/doEdit", "file", untyped, "data", Json.toJson(NutMap.NEW().setv("id", video.get("id")).setv("fileId", newFileId)));
        assertEquals(1, refused.getInt("code"));
        assertEquals(1, rows("video/getDescribeMediaInfos", "fileId", newFileId).size());
    }

    @Test
    public void videoCoversComeFromVod() {
        NutMap video = upload(addAlbum("Fire", addType("Safety")), "Extinguisher");
        // The cover URL points at the VOD server's host and port, and the list's cover equals the
        // one in the media info.
        String cover = rows("video/getVideoList", "albumId", video.get("albumId")).get(0).getString("coverUrl");
        assertTrue(cover.startsWith("http://localhost:19099/"));
        NutMap info = rows("video/getDescribeMediaInfos", "fileId", video.get("fileId")).get(0);
        assertEquals(cover, info.getString("coverUrl"));
        assertEquals(video.get("fileId"), info.getString("fileId"));
    }

    @Test
    public void videoIsDeletedFromVodAndTheRowStaysWhenVodRefuses() {
        NutMap video = upload(addAlbum("Fire", addType("Safety")), "Extinguisher");
        // Delete removes both the row and its VOD media info.
        data("video/doDelete", "id", video.get("id"));
        assertEquals(0, dao.count("train_edu_video"));
        assertNull(data("video/getDescribeMediaInfos", "fileId", video.get("fileId")));
        // This row's fileId is unknown to VOD, so delete fails with code 1 and the row stays.
        dao.insert("train_edu_video", Chain.make("id", "v1").add("fileId", "unknown"));
        assertEquals(1, result("admin", "video/doDelete", "id", "v1").getInt("code"));
        assertEquals(1, dao.count("train_edu_video"));
    }
}
