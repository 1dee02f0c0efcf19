/*
 * Groups static helpers used across the app. getNetXml fetches a document with an optional file
 * cache. findElements, fillObject and appendObject map XML onto public fields by name and back.
 * Bookmarks, the two download-task lists and the module value stores are XML files in private
 * storage, each read and then rewritten in full. Every task-list change holds TASK_LOCK from the
 * read to the write, so two changes never interleave.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Shared helpers: fetching the site's XML and mapping it onto classes with public fields, the
 * app-private lists (bookmarks, download tasks, web module data), cookies and small conversions.
 */
public class Utils {

    /** ifNetError is set when a fetch fails and stays set for the later fetches of a run. */
    public static class GetNetXmlResultInfo {
        /**
         * Only getNetXml sets it, and only ever to true.
         */
        public boolean ifNetError = false;
    }

    /** One entry of the download lists; downloadState is 0 new, 1 downloading, 2 done, 3 error. */
    public static class DownloadTaskInfo {
        public ListItemData data;
        public boolean ifPause = false;
        /**
         * Only states 0 and 1 are picked up by getFirstDownloadTask; state 2 moves the task to the
         * downloaded list.
         */
        public int downloadState = 0;
        public long totalSize = 0;
        public long downloadedSize = 0;
        public String fileName;
    }

    /**
     * Lower-case constants, used as they are by callers of writeMobileModuleConfig.
     */
    public enum action { add, delete, edit }

    /**
     * Private file names of the queued list and the finished list.
     */
    private static final String DOWNLOADING = "downloading.xml";
    private static final String DOWNLOADED = "downloaded.xml";
    /** The download service and the download screens read and write the lists under this lock. */
    private static final Object TASK_LOCK = new Object();

    /**
     * Fetches url and parses it as XML. Returns null when the fetch or the parse fails, and then
     * sets resInfo.ifNetError. With ifCache and a context, a good reply is kept in the cache
     * directory and read back from there when a later fetch fails.
     */
    public static Document getNetXml(String url, boolean ifCache, Context context, GetNetXmlResultInfo resInfo) {
        // There is no cache file without ifCache or without a context, so a failure then returns
        // null.
        File cached = (ifCache && context != null)
                ? new File(context.getCacheDir(), "xml_" + Integer.toHexString(url.trim().hashCode())) : null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect and 20 s between reads; a timeout is treated like any other failure.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            InputStream is = conn.getInputStream();
            byte[] body;
            try {
                // Read fully into memory so that the same bytes can be parsed and then written to
                // the cache.
                body = readAll(is);
            } finally {
                is.close();
                conn.disconnect();
            }
            Document doc = parseXml(new java.io.ByteArrayInputStream(body));
            // Written only after a successful parse, so the cache never holds a reply that did not
            // parse.
            if (cached != null) {
                OutputStream os = new FileOutputStream(cached);
                os.write(body);
                os.close();
            }
            return doc;
        } catch (Exception e) {
            // Any failure, network or parse, marks the result and falls through to the cache.
            if (resInfo != null)
                resInfo.ifNetError = true;
        }
        // The cached copy is read only after a failure; a successful fetch never reads it.
        if (cached != null && cached.exists()) {
            try {
                InputStream is = new FileInputStream(cached);
                try {
                    return parseXml(is);
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static Document parseXml(InputStream is) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
    }

    private static byte[] readAll(InputStream is) throws java.io.IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        CopyStream(is, bos);
        return bos.toByteArray();
    }

    /** "a/b" names the b elements under a elements; a plain name every element of that name. */
    private static List<Element> findElements(Document doc, String path) {
        // A null document gives an empty list, so a failed fetch can be passed straight in.
        List<Element> res = new ArrayList<Element>();
        if (doc == null)
            return res;
        // Each step searches all descendants, not just direct children: "list/item" finds item
        // elements at any depth under any list element.
        String[] parts = path.split("/");
        for (Node n : nodes(doc.getElementsByTagName(parts[0])))
            res.add((Element) n);
        for (int i = 1; i < parts.length; i++) {
            List<Element> next = new ArrayList<Element>();
            for (Element e : res)
                for (Node n : nodes(e.getElementsByTagName(parts[i])))
                    next.add((Element) n);
            res = next;
        }
        return res;
    }

    /**
     * Copies the NodeList into a List so it can be walked with for-each.
     */
    private static List<Node> nodes(NodeList list) {
        List<Node> res = new ArrayList<Node>();
        for (int i = 0; i < list.getLength(); i++)
            res.add(list.item(i));
        return res;
    }

    /** "a.b.A::B" is the nested class B of a.b.A. */
    private static Class<?> classForName(String className) throws ClassNotFoundException {
        // Nested classes are named Outer$Inner at run time; this turns the "::" form used by
        // callers into that.
        return Class.forName(className.replace("::", "$"));
    }

    /**
     * Looks at direct children only, so a field is filled from its own element and not from a
     * deeper element with the same name.
     */
    private static Element childElement(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
                return (Element) n;
        return null;
    }

    /** Fills the public fields of obj from the child elements of the same name. */
    private static void fillObject(Object obj, Element e) throws Exception {
        // getFields gives public fields only, inherited ones included.
        for (Field f : obj.getClass().getFields()) {
            // Static and final fields are never filled here, and appendObject never writes them.
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                continue;
            Class<?> t = f.getType();
            Element child = childElement(e, f.getName());
            // A missing element leaves the field as it was, except a String field, which becomes
            // the empty string.
            if (child == null) {
                if (t == String.class)
                    f.set(obj, "");
                continue;
            }
            // The trimmed text is used for numbers, booleans and times.
            String text = child.getTextContent().trim();
            if (t == String.class) {
                // Strings keep their untrimmed text, surrounding whitespace included.
                f.set(obj, child.getTextContent());
            } else if (t == int.class) {
                // Parsed as a double and then cast, so "3.7" gives 3.
                f.setInt(obj, (int) parseNumber(text));
            } else if (t == long.class) {
                f.setLong(obj, (long) parseNumber(text));
            } else if (t == float.class) {
                f.setFloat(obj, (float) parseNumber(text));
            } else if (t == boolean.class) {
                // Only "1" or "true" in any letter case is true; anything else is false.
                f.setBoolean(obj, text.equals("1") || text.equalsIgnoreCase("true"));
            } else if (t == Time.class) {
                // An empty time element leaves the field untouched.
                if (text.length() > 0) {
                    Time time = new Time();
                    time.parse3339(text);
                    f.set(obj, time);
                }
            } else if (!t.isArray() && !t.isPrimitive() && t != Class.class) {
                // If the type has no accessible no-argument constructor, the exception ends the
                // whole mapping and mapElements returns null.
                Object nested = t.newInstance();
                fillObject(nested, child);
                f.set(obj, nested);
            }
        }
    }

    /**
     * Unparsable text gives 0 instead of throwing.
     */
    private static double parseNumber(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Makes one array entry of class c from an element. */
    private interface ElementMapper {
        Object map(Class<?> c, Element e) throws Exception;
    }

    /** The elements at path, each mapped to className, as a typed array; null when none match. */
    private static Object[] mapElements(Document doc, String className, String path, ElementMapper mapper) {
        List<Element> elements = findElements(doc, path);
        // No match gives null, not an empty array, so callers must test for null.
        if (elements.isEmpty())
            return null;
        try {
            Class<?> c = classForName(className);
            // Array.newInstance makes a real array of className, so callers can cast the result,
            // for example to ListItemData[].
            Object[] res = (Object[]) Array.newInstance(c, elements.size());
            for (int i = 0; i < res.length; i++)
                res[i] = mapper.map(c, elements.get(i));
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The elements at path as a typed array of className, or null when none match. */
    public static Object[] getObjectsFromXml(Document doc, String className, String path) {
        return mapElements(doc, className, path, new ElementMapper() {
            public Object map(Class<?> c, Element e) throws Exception {
                Object obj = c.newInstance();
                fillObject(obj, e);
                return obj;
            }
        });
    }

    /**
     * Maps every matching element and keeps only the first; null when none match or the mapping
     * fails.
     */
    public static Object getSingleObjectFromXml(Document doc, String className, String path) {
        Object[] res = getObjectsFromXml(doc, className, path);
        return res == null ? null : res[0];
    }

    /** The texts of the elements at path, as a typed array of className (e.g. String). */
    public static Object[] getSimpleObjectsFromXml(Document doc, String className, String path) {
        return mapElements(doc, className, path, new ElementMapper() {
            public Object map(Class<?> c, Element e) throws Exception {
                // Needs a public constructor that takes one String. The text is not trimmed: with
                // Integer, "7" gives 7, but " 7" throws and the whole array becomes null.
                return c.getConstructor(String.class).newInstance(e.getTextContent());
            }
        });
    }

    /**
     * Writes each public, non-static, non-final field of obj as a child element named after the
     * field, the reverse of fillObject.
     */
    private static void appendObject(Document doc, Element parent, Object obj) throws Exception {
        for (Field f : obj.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                continue;
            Object v = f.get(obj);
            // Null fields are left out, so reading them back turns a null String into the empty
            // string.
            if (v == null || v instanceof Class)
                continue;
            Element child = doc.createElement(f.getName());
            Class<?> t = f.getType();
            // Times are written as RFC 3339 text, the form fillObject parses back; primitives and
            // strings become text, and any other object becomes nested elements.
            if (v instanceof Time)
                child.setTextContent(((Time) v).format3339(false));
            else if (t.isPrimitive() || v instanceof String)
                child.setTextContent(String.valueOf(v));
            else
                appendObject(doc, child, v);
            parent.appendChild(child);
        }
    }

    /**
     * Builds a list root with one tag element per item and rewrites the whole private file; null
     * items write an empty list. A failure is only printed.
     */
    private static void writeObjects(Context context, String file, String tag, Object[] items) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("list");
            doc.appendChild(root);
            if (items != null) {
                for (Object item : items) {
                    Element e = doc.createElement(tag);
                    appendObject(doc, e, item);
                    root.appendChild(e);
                }
            }
            // openFileOutput replaces the existing file.
            OutputStream os = context.openFileOutput(file, Context.MODE_PRIVATE);
            javax.xml.transform.Transformer tr = TransformerFactory.newInstance().newTransformer();
            // The encoding is set explicitly so that non-ASCII text is written as UTF-8.
            tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            tr.transform(new DOMSource(doc), new StreamResult(os));
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Object[] readObjects(Context context, String file, String className, String tag) {
        // getFileStreamPath names the same private file that openFileOutput writes.
        File f = context.getFileStreamPath(file);
        if (!f.exists())
            return null;
        try {
            InputStream is = new FileInputStream(f);
            try {
                Object[] res = getObjectsFromXml(parseXml(is), className, tag);
                // A file with no matching elements gives an empty typed array, so null means only
                // a missing or unreadable file.
                return res != null ? res : (Object[]) Array.newInstance(classForName(className), 0);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // A read or parse error also gives null, the same as a missing file.
            return null;
        }
    }

    /** Writes the items to the app-private file; null writes an empty list. */
    public static void serializeData(Context context, String file, ListItemData[] data) {
        writeObjects(context, file, "item", data);
    }

    /** The items of the app-private file, or null when there is no such file. */
    public static ListItemData[] unserializeData(Context context, String file) {
        return (ListItemData[]) readObjects(context, file, "com.talvara.wxpx.ListItemData", "item");
    }

    public static DownloadTaskInfo[] getDownloadTaskList(Context context, String file) {
        // Java locks are re-entrant, so the other task methods call this while they already hold
        // TASK_LOCK.
        synchronized (TASK_LOCK) {
            // The nested class is written with "::", which classForName turns into "$".
            return (DownloadTaskInfo[]) readObjects(context, file, "com.talvara.wxpx.Utils::DownloadTaskInfo", "task");
        }
    }

    /**
     * Returns a changeable copy, never null, since a missing file gives an empty list. Callers
     * change it and save it with saveTaskList while they still hold TASK_LOCK.
     */
    private static List<DownloadTaskInfo> taskList(Context context, String file) {
        DownloadTaskInfo[] tasks = getDownloadTaskList(context, file);
        List<DownloadTaskInfo> res = new ArrayList<DownloadTaskInfo>();
        if (tasks != null)
            for (DownloadTaskInfo t : tasks)
                res.add(t);
        return res;
    }

    private static void saveTaskList(Context context, String file, List<DownloadTaskInfo> tasks) {
        writeObjects(context, file, "task", tasks.toArray(new DownloadTaskInfo[tasks.size()]));
    }

    /**
     * -1 when no task has this itemUrl; otherwise the first match.
     */
    private static int indexOfTask(List<DownloadTaskInfo> tasks, String itemUrl) {
        for (int i = 0; i < tasks.size(); i++)
            if (tasks.get(i).data.itemUrl.equals(itemUrl))
                return i;
        return -1;
    }

    /** The first unpaused task that is new or still downloading, or null. */
    public static DownloadTaskInfo getFirstDownloadTask(Context context) {
        synchronized (TASK_LOCK) {
            for (DownloadTaskInfo t : taskList(context, DOWNLOADING))
                if (!t.ifPause && (t.downloadState == 0 || t.downloadState == 1))
                    return t;
            return null;
        }
    }

    /**
     * Stores the progress of a task of the downloading list; a finished task moves to the
     * downloaded list. A pause set meanwhile stays, and a task deleted meanwhile is not re-added.
     */
    public static void updateDownloadTaskInfo(Context context, DownloadTaskInfo dti) {
        synchronized (TASK_LOCK) {
            // The list is read again instead of saving dti, so a pause or a deletion made since
            // dti was read is kept.
            List<DownloadTaskInfo> tasks = taskList(context, DOWNLOADING);
            int i = indexOfTask(tasks, dti.data.itemUrl);
            if (i < 0)
                return;
            DownloadTaskInfo stored = tasks.get(i);
            // Only the progress fields are copied; ifPause keeps its stored value.
            stored.downloadState = dti.downloadState;
            stored.totalSize = dti.totalSize;
            stored.downloadedSize = dti.downloadedSize;
            // A finished task is added to the downloaded list before the shorter downloading list
            // is written.
            if (stored.downloadState == 2) {
                tasks.remove(i);
                List<DownloadTaskInfo> done = taskList(context, DOWNLOADED);
                done.add(stored);
                saveTaskList(context, DOWNLOADED, done);
            }
            // Written even when the task stays, so the new progress is stored.
            saveTaskList(context, DOWNLOADING, tasks);
        }
    }

    /** Stores the pause flag of a task of the downloading list. */
    public static void updateDownloadTaskControlInfo(Context context, DownloadTaskInfo dti) {
        synchronized (TASK_LOCK) {
            List<DownloadTaskInfo> tasks = taskList(context, DOWNLOADING);
            int i = indexOfTask(tasks, dti.data.itemUrl);
            if (i >= 0) {
                // Only the pause flag changes; a task that is not in the list is ignored.
                tasks.get(i).ifPause = dti.ifPause;
                saveTaskList(context, DOWNLOADING, tasks);
            }
        }
    }

    /** Removes the task from the list file (and its video file if asked); returns its item or null. */
    public static ListItemData removeTaskAndReturnItem(Context context, String itemUrl, String file, boolean deleteFile) {
        synchronized (TASK_LOCK) {
            List<DownloadTaskInfo> tasks = taskList(context, file);
            int i = indexOfTask(tasks, itemUrl);
            if (i < 0)
                return null;
            // The task's data is returned whether or not the video file could be deleted.
            DownloadTaskInfo t = tasks.remove(i);
            saveTaskList(context, file, tasks);
            // The video is looked for by fileName in the same folder the downloads use.
            if (deleteFile)
                new File(getVideoDir(context), t.fileName).delete();
            return t.data;
        }
    }

    /** 0 when the item is in neither list, 1 while it is queued, 2 once downloaded. */
    public static int getTaskDownloadStatus(Context context, String itemUrl) {
        synchronized (TASK_LOCK) {
            // The downloaded list is checked first, so an item found in both lists reports 2.
            if (indexOfTask(taskList(context, DOWNLOADED), itemUrl) >= 0)
                return 2;
            return indexOfTask(taskList(context, DOWNLOADING), itemUrl) >= 0 ? 1 : 0;
        }
    }

    /** Queues the item for download unless it is queued or downloaded already. */
    public static void addTaskToDownloading(Context context, ListItemData data) {
        synchronized (TASK_LOCK) {
            // Status 1 or 2 means the item is already known, so it is never added twice.
            if (getTaskDownloadStatus(context, data.itemUrl) != 0)
                return;
            List<DownloadTaskInfo> tasks = taskList(context, DOWNLOADING);
            DownloadTaskInfo t = new DownloadTaskInfo();
            t.data = data;
            // Named after the last segment of videoUrl: ".../v/clip.mp4?x=1" gives "clip.mp4".
            t.fileName = getFileNameFromUrl(data.videoUrl);
            tasks.add(t);
            saveTaskList(context, DOWNLOADING, tasks);
        }
    }

    /** The folder FileDownloadService writes the videos to. */
    private static File getVideoDir(Context context) {
        // Without mounted external storage the internal cache directory is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String pkg = context.getPackageName();
            // Uses the last segment of the package name: a package a.b.c gives .../c/Videos.
            return new File(Environment.getExternalStorageDirectory(),
                    "WSLHNetVideo/" + pkg.substring(pkg.lastIndexOf(".") + 1) + "/Videos");
        }
        return context.getCacheDir();
    }

    /** The local file of a downloaded video with this URL, else the URL itself. */
    public static String getVideoPathWithDownload(Context context, String url) {
        synchronized (TASK_LOCK) {
            // Holds the lock while reading, because other callers may be rewriting the list.
            for (DownloadTaskInfo t : taskList(context, DOWNLOADED)) {
                File f = new File(getVideoDir(context), t.fileName);
                // A task counts only if its file still exists; otherwise the URL is returned as it
                // is.
                if (t.data.videoUrl.equals(url) && f.exists())
                    return f.getAbsolutePath();
            }
        }
        return url;
    }

    /** The last path segment of url, without its query. */
    public static String getFileNameFromUrl(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int q = name.indexOf('?');
        return q >= 0 ? name.substring(0, q) : name;
    }

    /** e.g. 1536 -> "1.50K", 3145728 -> "3.00M". */
    public static String formatSize(long size) {
        String[] units = { "B", "K", "M", "G" };
        double s = size;
        int u = 0;
        // Divides by 1024 until the value is below 1024 or the unit is G: 1536 stops after one
        // step at 1.5 with K.
        while (s >= 1024 && u < units.length - 1) {
            s /= 1024;
            u++;
        }
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.2f%s", s, units[u]);
    }

    /**
     * Errors are caught here and not rethrown, so readAll returns whatever bytes arrived before
     * one.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        byte[] bytes = new byte[4096];
        try {
            int count;
            while ((count = is.read(bytes)) != -1)
                os.write(bytes, 0, count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isMobileNetworkUsed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as not mobile.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The rate choice for a video: vodrate is "code,label;code,label" and the file of a rate has
     * "_code" before its extension. Returns {labels, urls}; without rates, the url itself.
     */
    public static String[][] getVodRateItems(String url, String vodrate) {
        // Without rates the only choice is the plain url, under a fixed label.
        if (vodrate == null || vodrate.trim().length() == 0)
            return new String[][] { { "默认" }, { url } };
        String[] rates = vodrate.split(";");
        String[][] res = new String[2][rates.length];
        // The dot counts only if it lies in the last path segment; otherwise the suffix goes at
        // the end. Example: ".../v.mp4" with "400,Low" gives the label "Low" and the url
        // ".../v_400.mp4".
        int dot = url.lastIndexOf('.');
        if (dot < url.lastIndexOf('/'))
            dot = url.length();
        for (int i = 0; i < rates.length; i++) {
            String[] pair = rates[i].split(",");
            // A rate without a comma uses its code as its label.
            res[0][i] = pair.length > 1 ? pair[1] : pair[0];
            res[1][i] = url.substring(0, dot) + "_" + pair[0] + url.substring(dot);
        }
        return res;
    }

    /** The query parameters of url (undecoded). */
    public static Map<String, String> getQueryMap(String url) {
        Map<String, String> map = new HashMap<String, String>();
        int q = url.indexOf('?');
        // With no "?", q is -1, so the whole url is split as if it were the query.
        for (String param : url.substring(q + 1).split("&")) {
            int eq = param.indexOf('=');
            // Parameters without "=" or with an empty name are dropped; a repeated name keeps its
            // last value.
            if (eq > 0)
                map.put(param.substring(0, eq), param.substring(eq + 1));
        }
        return map;
    }

    /** Group 1 of regex in the cookies for url (the last cookie included), or null. */
    public static String getValFromCookie(String url, String regex) {
        // null when no cookie is stored for url.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null)
            return null;
        // The appended ";" lets a pattern that ends at ";" also match the last cookie. Only the
        // first match is used, and regex needs a capturing group.
        Matcher m = Pattern.compile(regex).matcher(cookies + ";");
        return m.find() ? m.group(1) : null;
    }

    /** After a successful login, fetches the sync-login scripts that the reply names. */
    public static void processSynLogin(String reply, String successMarker, WebClientEx client) {
        // Nothing is fetched unless the reply contains successMarker.
        if (reply == null || !reply.contains(successMarker))
            return;
        // Each script src in the reply is requested through client, in order, after "&amp;" is
        // turned back into "&".
        Matcher m = Pattern.compile("<script[^>]*src=\"([^\"]+)\"").matcher(reply);
        while (m.find())
            client.GetPageContent(m.group(1).replace("&amp;", "&"));
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // A list without an adapter is left alone.
        if (adapter == null)
            return;
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // measure(0, 0) uses unspecified specs, so each row reports its natural height
            // whatever the list's width.
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 50 with 2 px dividers give 154.
        params.height = height + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /** A file for the camera to write a new photo to. */
    public static String getTempPhotoPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "WSLHNetVideo");
        dir.mkdirs();
        // The file is named from the current time in milliseconds.
        return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    private static File moduleStore(Context context, String appDirName) {
        // One private file per module name: "news" gives module_news.xml.
        return context.getFileStreamPath("module_" + appDirName + ".xml");
    }

    private static Map<String, String> readModuleStore(Context context, String appDirName) {
        // LinkedHashMap keeps the order the values were stored in, so the file and the query
        // string keep that order.
        Map<String, String> res = new java.util.LinkedHashMap<String, String>();
        File f = moduleStore(context, appDirName);
        if (!f.exists())
            return res;
        try {
            InputStream is = new FileInputStream(f);
            try {
                // Each value element maps its key attribute to its text; a repeated key keeps the
                // last text.
                for (Element e : findElements(parseXml(is), "value"))
                    res.put(e.getAttribute("key"), e.getTextContent());
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // A damaged store reads as empty, and the next write replaces it.
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Passes a null value, which a delete never uses.
     */
    public static void writeMobileModuleConfig(Context context, String appDirName, String key, action act) {
        writeMobileModuleConfig(context, appDirName, key, act, null);
    }

    /** Adds, edits or deletes a value of the module's store in the app's private files. */
    public static void writeMobileModuleConfig(Context context, String appDirName, String key, action act, String value) {
        // Reads the whole store, changes it and writes it back in full.
        Map<String, String> values = readModuleStore(context, appDirName);
        // edit changes only a key that exists; add inserts or overwrites.
        if (act == action.delete)
            values.remove(key);
        else if (act == action.add || values.containsKey(key))
            values.put(key, value);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("module");
            doc.appendChild(root);
            for (Map.Entry<String, String> v : values.entrySet()) {
                Element e = doc.createElement("value");
                e.setAttribute("key", v.getKey());
                e.setTextContent(v.getValue());
                root.appendChild(e);
            }
            // The same private file that readModuleStore reads.
            OutputStream os = new FileOutputStream(moduleStore(context, appDirName));
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the module's config.xml (at configPath) lists pageName as a page, the stored values as
     * "key=value&..." (URL-encoded); else "".
     */
    public static String readMobileModuleConfig(Context context, String appDirName, String configPath, String pageName) {
        // Fetched without the cache, so any failure leaves the document null, no page listed and
        // the result empty.
        Document config = getNetXml(configPath, false, null, null);
        boolean listed = false;
        for (Element page : findElements(config, "page"))
            listed |= page.getTextContent().trim().equals(pageName);
        Map<String, String> values = readModuleStore(context, appDirName);
        // Also empty when the page is listed but nothing is stored.
        if (!listed || values.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> v : values.entrySet()) {
                // "&" goes only between pairs: {a=1, b=x y} gives "a=1&b=x+y".
                if (sb.length() > 0)
                    sb.append('&');
                // Keys and values are form-encoded as UTF-8, so a space becomes "+".
                sb.append(URLEncoder.encode(v.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(v.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
        return sb.toString();
    }
}
