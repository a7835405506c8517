/*
 * Fetches weather data for batches of requests and delivers it. Each start hands its intent to a
 * Process thread, which turns it into one prioritized QueueItem on the shared queue. A single Sync
 * thread, holding a partial wake lock, takes items in priority order and fetches each request over
 * HTTP. It parses the XML into a WSPData, caches and broadcasts it, and reports per-item success
 * to the caller's category. Once the queue stays empty for 10 seconds, the thread stops the
 * service and releases the lock; a start while the thread is alive only adds to the queue.
 */
package com.htc.sync.provider.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;

import com.htc.util.weather.WSPData;
import com.htc.util.weather.WSPRequest;
import com.htc.util.weather.WSPUtility;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// The major purposes of this class
//
// use a thread as the sync-engine, and a priority queue to control the order of sync items.
// also, use an additional process thread to enqueue the records, so that the sync-engine thread only
// takes items from the queue.
//
// happy flow: onStartCommand -> Process Thread -> "queue" -> Sync Thread -> done
public class SyncService extends Service {
    private static final String LOG_TAG = "WSP";
    private static final String LOG_PREFIX = "[SyncService] ";
    private static final boolean LOG_FLAG = false;

    /**
     * Handle to the one consumer thread; it is replaced only when null or finished, so starts made
     * while it runs reuse it.
     */
    private Sync sync = null;
    /**
     * Shared by the Process producers and the Sync consumer. PriorityBlockingQueue is thread-safe
     * and hands out the smallest QueueItem first, meaning the lowest priority number.
     */
    private final BlockingQueue<QueueItem> queue = new PriorityBlockingQueue<QueueItem>();

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is refused.
        return (null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // verify whether weather account exists at this moment
        if (WSPUtility.getWeatherSyncAccount(this) == null) {
            Log.w(LOG_TAG, LOG_PREFIX + "no weather account, add a new one");
            Helper.addWeatherAccount(this);
        }

        // process records. generate QueueItem and enqueue it.
        // it should be done in a thread, not blocking the main UI thread.
        new Process(intent).start();

        // create a thread for sync data. only one sync thread runs at a time.
        if (sync == null || !sync.isAlive()) { // there is no thread or the thread is dead.
            // a single thread.
            sync = new Sync();
            sync.start();
        }

        // If we get killed, after returning from here, do not restart.
        return (START_NOT_STICKY);
    }

    private class Process extends Thread {
        private static final String THREAD_PREFIX = "[SyncService] (Process) ";

        private String categoryName = null;
        private Parcelable[] requests = null;
        private int source = -1;

        /**
         * Extras are copied here, while onStartCommand still holds the intent. A missing source
         * becomes -1, and run then drops the item.
         */
        public Process(Intent intent) {
            categoryName = intent.getStringExtra("categoryName");
            requests = intent.getParcelableArrayExtra("requests");
            source = intent.getIntExtra("source", -1);
        }

        @Override
        public void run() {
            // The source picks the priority: 2 gives 100 (high), 1 gives 200 and 3 gives 300
            // (low). Sources 1 and 2 sync the caller's requests, while source 3 ignores them and
            // asks Helper which stored items are past their custom time.
            QueueItem item = new QueueItem();
            item.source = source;
            item.categoryName = categoryName;

            if (2 == item.source) {
                item.priority = QueueItem.PRIORITY_HIGH;
                item.requests = requests;
            }
            else if (1 == item.source) {
                item.priority = QueueItem.PRIORITY_NORMAL;
                item.requests = requests;
            }
            else if (3 == item.source) {
                item.priority = QueueItem.PRIORITY_LOW;

                // here, we will figure out which items are over custom time.
                item.requests = Helper.getOverCustomTimeItems(SyncService.this);
            }
            else {
                Log.e(LOG_TAG, THREAD_PREFIX + "unknown trigger source: " + item.source);
                return;
            }

            // An empty request array queues nothing; if no other item arrives, Sync times out
            // after 10 seconds and stops the service.
            if (item.requests.length < 1) {
                return;
            }

            try {
                // put does not block on this unbounded queue, so the producer thread ends right
                // after.
                queue.put(item);
            }
            catch (InterruptedException e) {
            }
        }
    }

    private class Sync extends Thread {
        private static final String THREAD_PREFIX = "[SyncService] (Sync) ";

        private static final String WAKELOCK_KEY = "com.htc.sync.provider.weather.POWER_LOCK";
        private PowerManager.WakeLock powerLock = null;

        /**
         * Creates the lock only once. It is not reference counted, so a single release frees it
         * however many acquires came before. On failure, such as a SecurityException, powerLock
         * stays null and the thread runs without it.
         */
        public void newPowerLock() {
            try {
                if (powerLock == null) {
                    powerLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).
                                    newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
                    powerLock.setReferenceCounted(false);
                }
            } catch (Exception e) { // catch security exception
                Log.w(LOG_TAG, THREAD_PREFIX + "new power lock failed: " + e.getMessage());
            }
        }

        /**
         * Acquired with no timeout, so it stays held until releasePowerLock; skipped when there is
         * no lock or it is already held.
         */
        private void setPowerLock() {
            try {
                if (powerLock == null || powerLock.isHeld()) {
                    return;
                }
                else {
                    powerLock.acquire(); // forever.
                }
            } catch (Exception e) { // catch security exception
                Log.w(LOG_TAG, THREAD_PREFIX + "set power lock failed: " + e.getMessage());
            }
        }

        /**
         * Clearing the field after release means a later newPowerLock builds a fresh lock.
         */
        private void releasePowerLock() {
            try {
                if (powerLock != null && powerLock.isHeld()) {
                    powerLock.release();
                    powerLock = null;
                }
            } catch (Exception e) { // catch security exception
                Log.w(LOG_TAG, THREAD_PREFIX + "release power lock failed: " + e.getMessage());
            }
        }

        @Override
        public void run() {
            // The CPU stays awake for the thread's whole life, covering every item and the final
            // 10-second wait.
            newPowerLock();
            setPowerLock();

            // take items from the queue until it stays empty for 10 seconds.
            while (true) {
                // poll waits up to 10 seconds. An interrupt is swallowed and leaves item null,
                // which is handled the same as a timeout.
                QueueItem item = null;
                try {
                    // get an item, otherwise NULL.
                    item = queue.poll(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                }

                if (item == null) { // timeout, stop here.
                    // An idle period of 10 seconds ends the service and frees the CPU.
                    SyncService.this.stopSelf();
                    releasePowerLock();
                    return; // stop this thread.
                }

                // Items are synced one at a time in priority order: a waiting high-priority item
                // is taken before lower ones, but it never interrupts the item already in
                // progress.
                syncItem(item);
            }
        }

        /**
         * Returns the user's background-data setting, or false when no ConnectivityManager is
         * available; false blocks fetching for every source except 2.
         */
        private boolean allowBackgroundData(Context context) {
            boolean allowBackgroundData = false;
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                allowBackgroundData = connManager.getBackgroundDataSetting();
            }
            else {
                Log.w(LOG_TAG, THREAD_PREFIX + "can't get Connectivity Manager");
            }
            return allowBackgroundData;
        }

        /**
         * Go sync data from server. If success, save to cache and broadcast it.
         * @param item QueueItem
         */
        private void syncItem(QueueItem item) {
            // success counts only the requests that were fetched and parsed. Skipped type-1
            // requests, unfetched ones and failures all keep it below requests.length.
            int success = 0; // hope to equal to the length of {requests}
            String response = null;
            Parcelable[] requests = item.requests;
            // Read once per item, so a change made partway through takes effect on the next item.
            boolean allowBackgroundData = allowBackgroundData(SyncService.this);
            // One try wraps the whole loop. An encoding, I/O or parse exception ends the loop,
            // leaving the later requests in this item unsynced and the status false.
            try {
                // sync data one-by-one
                for (Parcelable req : requests) {
                    WSPRequest request = (WSPRequest)req;
                    String url = null;
                    WSPData data = new WSPData();
                    
                    // Type 1 is the current location. It needs non-empty latitude and longitude
                    // strings; otherwise it is skipped without any broadcast.
                    if (request.getType() == 1) {
                        if (request.getReqCurLocLat().length() < 1 || request.getReqCurLocLng().length() < 1) {
                            Log.e(LOG_TAG, THREAD_PREFIX + "type is current locaiton, but has no latitude");
                            continue;
                        }

                        data.setTypeCurrentLocation(request.getReqCurLocLat(), request.getReqCurLocLng(),
                                                     request.getReqCurLocLatTrim(), request.getReqCurLocLngTrim(),
                                                     request.getReqCurLocName(), request.getReqCurLocState(), request.getReqCurLocCountry(),
                                                     request.getReqCurLocTimezoneId());

                        // The query carries the current millis, so each request URL differs from
                        // the one before.
                        String urlFormat = "http://weather-feed.example/widget/app/lat-lon-search.asp?ac=ACCESS_CODE_PLACEHOLDER&lat=%s&lon=%s&nocache=%d";
                        url = String.format(urlFormat,
                                            request.getReqCurLocLat(), request.getReqCurLocLng(), System.currentTimeMillis());
                    }
                    else if (request.getType() == 3) {
                        // Type 3 uses the two params as latitude and longitude, with the same
                        // query as type 1 but without the location details.
                        data.setTypeLatitude(request.getParam1(), request.getParam2());

                        String urlFormat = "http://weather-feed.example/widget/app/lat-lon-search.asp?ac=ACCESS_CODE_PLACEHOLDER&lat=%s&lon=%s&nocache=%d";
                        url = String.format(urlFormat,
                                            request.getParam1(), request.getParam2(), System.currentTimeMillis());
                    }
                    else if (request.getType() == 2) {
                        // Type 2 uses a location code, URL-encoded in latin1 to match the charset
                        // passed to getText; an unsupported charset throws
                        // UnsupportedEncodingException and ends the loop.
                        data.setTypeLocCode(request.getParam1());

                        String urlFormat = "http://weather-feed.example/widget/app/forecast-data_v3.asp?ac=ACCESS_CODE_PLACEHOLDER&loccode=%s&nocache=%d";
                        url = String.format(urlFormat,
                                            URLEncoder.encode(request.getParam1(), "latin1"), System.currentTimeMillis());
                    }

                    // make a HTTP GET
                    if (allowBackgroundData || 2 == item.source) {
                        // Source 2 fetches even when background data is off. Other sources get a
                        // null response here and take the failure path below.
                        response = HttpURLConnectionHelper.getText(url, "latin1",
                                                                   5000, 5000);
                    }
                    else {
                        response = null;
                    }

                    // parse XML
                    if (response != null && response.length() > 0) {
                        // data already holds the request's type fields; parseXml adds the weather
                        // values and the update time, so the cache and the broadcast see the
                        // filled object.
                        parseXml(response, data);

                        // success. save the data and broadcast it.
                        Helper.saveWeatherDataToCache(SyncService.this, data);
                        WSPUtility.broadcastDataIntent(SyncService.this, data);
                        success++;
                    }
                    else {

                        // Only source 1 with type 1 is handled on failure. If the request matches
                        // the cached current location and the flag is on, the flag is cleared and
                        // the cached data is broadcast once, so later failures with the flag off
                        // broadcast nothing. A different location broadcasts data as built from
                        // the request, with no parsed weather.
                        Log.w(LOG_TAG, THREAD_PREFIX + "no response of item " + request.toDebugInfo() + " (allow background data: " + allowBackgroundData + ")");
                        // a failed current location sync from trigger source 1 is still broadcast.
                        if (1 == item.source) {
                            if (1 == request.getType()) {
                                if (request.isCurEqualsToCacheCur()) {
                                    if (WSPUtility.isWSPCurrentLocationFlagOn(SyncService.this)) {
                                        WSPUtility.turnOffWSPCurrentLocationFlag(SyncService.this);

                                        // send the cached current location data instead.
                                        WSPUtility.broadcastDataIntent(SyncService.this, request.getCurLocCacheData());
                                    }
                                }
                                else {
                                    // in here (response == null), data is the fail data. so use data.
                                    WSPUtility.broadcastDataIntent(SyncService.this, data);
                                }
                            }
                        }
                    }
                }
            }
            catch (UnsupportedEncodingException e) {
                Log.w(LOG_TAG, THREAD_PREFIX + "can not sync data, " + e.getMessage(), e);
            }
            catch (XmlPullParserException e) {
                Log.w(LOG_TAG, THREAD_PREFIX + "can not parse response data, " + e.getMessage() + ", response:\n" + response);
            }
            catch (IOException e) {
                Log.w(LOG_TAG, THREAD_PREFIX + "can not sync data, " + e.getMessage(), e);
            }
            catch (RuntimeException e) { // e.g. a temperature that is missing or not a number
                Log.w(LOG_TAG, THREAD_PREFIX + "can not parse response data, " + e.getMessage() + ", response:\n" + response);
            }

            // Only callers that gave a category get a result. status is true only when every
            // request succeeded; for example, 3 requests with 2 successes give false.
            if (item.categoryName != null) {
                String categoryName = item.categoryName;
                boolean status = requests.length == success;

                // broadcast the result of sync
                Intent intent = new Intent("com.htc.sync.provider.weather.result");
                intent.addCategory(categoryName);
                intent.putExtra("status", status);
                SyncService.this.sendBroadcast(intent);
            }
        }

        /**
         * Parse the whole XML into the given data.
         * @param response XML response
         * @param data data to fill
         * @throws XmlPullParserException 
         * @throws IOException 
         */
        private void parseXml(String response, WSPData data) throws XmlPullParserException, IOException {
            // The whole response is first built into a kDOM tree. Then only direct children of the
            // root named current or forecast are read; other names and text nodes are skipped.
            XmlPullParser xmlParser = new KXmlParser();
            StringReader reader = new StringReader(response);
            xmlParser.setInput(reader);

            // parse "weather"
            Document document = new Document();
            document.parse(xmlParser);
            // current has to come before forecast in the document, because the first day's high
            // and low are compared against the current temperatures already stored in data.
            Element eWeather = document.getRootElement();
            int totalWeatherChild = eWeather.getChildCount();
            for (int index = 0; index < totalWeatherChild; index++) {
                Object objWeather = eWeather.getChild(index);
                if (objWeather instanceof Element) {
                    Element item = (Element)objWeather;
                    String itemName = item.getName();

                    // go check "current"
                    if (itemName.equals("current")) {
                        parseItemCurrent(item, data);
                    }
                    // go check "forecast"
                    else if (itemName.equals("forecast")) {
                        parseItemForecast(item, data);
                    }
                }
            }

            // Stamped only after a full parse; a parse exception skips it, and the caller then
            // skips the cache and broadcast.
            data.setLastUpdate(System.currentTimeMillis());
        }

        /**
         * Parse the "current" item.
         * @param eCurrent
         * @param data P.S. only parse "/weather/current" nodes
         */
        private void parseItemCurrent(Element eCurrent, WSPData data) {
            // Both temperature attributes must be present integers. A missing or non-numeric one
            // makes Integer.parseInt throw NumberFormatException, which syncItem catches as a
            // RuntimeException.
            int totalCurrentChild = eCurrent.getChildCount();
            for (int index = 0; index < totalCurrentChild; index++) {
                Object objCurrent = eCurrent.getChild(index);
                if (objCurrent instanceof Element) {
                    Element item = (Element)objCurrent;
                    String itemName = item.getName();

                    // go check "temp"
                    if (itemName.equals("temp")) {
                        String c = item.getAttributeValue(null, "c");
                        String f = item.getAttributeValue(null, "f");
                        data.setCurTempC(Integer.parseInt(c));
                        data.setCurTempF(Integer.parseInt(f));
                    }
                    // go check "condition"
                    else if (itemName.equals("condition")) {
                        // The icon attribute is stored as given, and it is null when absent.
                        String conditionIcon = item.getAttributeValue(null, "icon");
                        data.setCurConditionId(conditionIcon);
                    }
                }
            }
        }

        /**
         * Parse the "forecast" item.
         * @param eForecast
         * @param data P.S. only parse "/weather/forecast" nodes
         */
        private void parseItemForecast(Element eForecast, WSPData data) {
            // Days are parsed in document order, so index n of each forecast list in data refers
            // to the n-th day element.
            int totalForecastChild = eForecast.getChildCount();
            for (int index = 0; index < totalForecastChild; index++) {
                Object objForecast = eForecast.getChild(index);
                if (objForecast instanceof Element) {
                    Element item = (Element)objForecast;
                    String itemName = item.getName();

                    // go check "day"
                    if (itemName.equals("day")) {
                        parseItemDay(item, data);
                    }
                }
            }
        }

        /**
         * Parse the "day" item to get forecast information.
         * @param eDay
         * @param data P.S. only parse "/weather/forecast/day" nodes
         */
        private void parseItemDay(Element eDay, WSPData data) {
            // Each child appends to its own list in data; the lists stay aligned by day only if
            // every day has each child exactly once.
            int totalDayChild = eDay.getChildCount();
            for (int index = 0; index < totalDayChild; index++) {
                Object objDay = eDay.getChild(index);
                if (objDay instanceof Element) {
                    Element item = (Element)objDay;
                    String itemName = item.getName();

                    if (itemName.equals("name")) {
                        String name = getItemText(item);
                        data.getFstName().add(name); // append a element
                    }
                    else if (itemName.equals("date")) {
                        String text = getItemText(item);
                        data.getFstDate().add(text); // append a element
                    }
                    // go check "condition"
                    else if (itemName.equals("condition")) {
                        String conditionIcon = item.getAttributeValue(null, "icon");
                        data.getFstConditionId().add(conditionIcon); // append a element
                    }
                    // go check "high"
                    else if (itemName.equals("high")) {
                        // For the first day, while the list is still empty, the high is raised to
                        // the current temperature when that is higher. For example, current 31 °C
                        // with a forecast high of 29 stores 31; later days store the attribute
                        // strings unchanged.
                        if (data.getFstHighTempC().size() == 0) {
                            int curC = data.getCurTempC();
                            int curF = data.getCurTempF();
                            int fstC = Integer.parseInt(item.getAttributeValue(null, "c")); // high temp c actually
                            int fstF = Integer.parseInt(item.getAttributeValue(null, "f")); // high temp f actually
                            data.getFstHighTempC().add(""+Math.max(curC, fstC)); // append a element
                            data.getFstHighTempF().add(""+Math.max(curF, fstF)); // append a element
                        }
                        else {
                            data.getFstHighTempC().add(item.getAttributeValue(null, "c")); // high temp c, append a element
                            data.getFstHighTempF().add(item.getAttributeValue(null, "f")); // high temp f, append a element
                        }
                    }
                    // go check "low"
                    else if (itemName.equals("low")) {
                        // Mirror of high: the first day's low becomes the lower of the current and
                        // forecast values. For example, current 12 with a low of 15 stores 12;
                        // later days store the attribute strings unchanged.
                        if (data.getFstLowTempC().size() == 0) {
                            int curC = data.getCurTempC();
                            int curF = data.getCurTempF();
                            int fstC = Integer.parseInt(item.getAttributeValue(null, "c")); // low temp c actually
                            int fstF = Integer.parseInt(item.getAttributeValue(null, "f")); // low temp f actually
                            data.getFstLowTempC().add(""+Math.min(curC, fstC)); // append a element
                            data.getFstLowTempF().add(""+Math.min(curF, fstF)); // append a element
                        }
                        else {
                            data.getFstLowTempC().add(item.getAttributeValue(null, "c")); // low temp c, append a element
                            data.getFstLowTempF().add(item.getAttributeValue(null, "f")); // low temp f, append a element
                        }
                    }
                }
            }
        }

        /**
         * Get all text of A XML element
         * @param item {@link Element}
         * @return {@link String} return all text of A XML element. return empty string if no text found.
         */
        private String getItemText(Element item) {
            // Concatenates getText for every child index; an element without children yields an
            // empty string.
            StringBuffer text = new StringBuffer("");
            int total = item.getChildCount();
            for (int i = 0; i < total; i++) {
                text.append(item.getText(i));
            }
            return text.toString();
        }
    }

    /**
     * Fields are set by Process before put, and the queue orders items only through compareTo.
     */
    private class QueueItem implements Comparable<QueueItem> {
        public static final int PRIORITY_HIGH    = 100;
        public static final int PRIORITY_NORMAL  = 200;
        public static final int PRIORITY_LOW     = 300;

        public int priority = PRIORITY_NORMAL;
        public String categoryName = null;
        public Parcelable[] requests = null;
        public int source = -1;

        public QueueItem() {
        }

        @Override
        public int compareTo(QueueItem item) {
            // Orders by priority number, ascending, so PRIORITY_HIGH (100) is taken before
            // PRIORITY_LOW (300). Equal priorities compare as 0, and PriorityBlockingQueue does
            // not promise first-in-first-out among them.
            if (this.priority < item.priority) {
                return (-1);
            }
            else {
                return (this.priority == item.priority ? 0 : 1);
            }
        }
    }
}
