package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficLegendItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.TrafficMasterParser;
import com.mirabex.tunekast3.parsers.WeatherMasterParser;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class TrafficDataTester extends SimpleTester {
    /**
     * Scenario codes kept in the type field and read by updateProfileWithType; TYPE_DEFAULT and
     * TYPE_TRAFFIC_SERVICE_CORRECT share the value 1, so the default scenario is a correct traffic
     * service.
     */
    public static final int TYPE_NO_TRAFFIC = 0;
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_TRAFFIC_SERVICE_CORRECT = 1;
    public static final int TYPE_TRAFFIC_SERVICE_INCORRECT = 2;

    public static final int TYPE_TRAFFIC_SERVICE_EMPTY_DATA = 3;
    public static final int TYPE_TRAFFIC_SERVICE_EMPTY_URL = 4;

    public static final int TYPE_TRAFFIC_WEB_CORRECT = 10;
    public static final int TYPE_TRAFFIC_WEB_INCORRECT = 11;
    public static final int TYPE_TRAFFIC_WEB_NO_AUDIO = 12;
    public static final int TYPE_TRAFFIC_WEB_NO_WEB = 13;
    public static final int TYPE_TRAFFIC_WEB_EMPTY_DATA = 14;
    public static final int TYPE_TRAFFIC_WEB_EMPTY_AUDIO_DATA = 15;

    /**
     * Set from the "type" key of the configuration; it selects the profile rewrite done for queue
     * type 2050.
     */
    private int type = TYPE_DEFAULT;
    private final String itemImages[] = {
            "http://static.cdn-host.example/covers/500/51xNPsEoLwL.jpg",
            "http://static.cdn-host.example/covers/500/41OSsZZ2BXRZZ2B9L.jpg",
            "http://static.cdn-host.example/covers/500/613jyUFGBJL.jpg",
            "http://static.cdn-host.example/covers/500/51xCgy6ZZ2BbrL.jpg",
    };
    private final String  podcastAudios[] = {
            "http://audio.talk-station.example/audio/mp3/7353d7de-a4b5-4cea-a944-650bcb7f7efa.mp3",
            "http://itmpodcasttrack.com/podcast_track.mp3?iTunes=play&stationId=3381&episodeId=6666124&url=http%3A%2F%2Fpodcast.rock-station.example%2Ffeed2%2F4263497.mp3&",
            "http://itmpodcasttrack.com/podcast_track.mp3?iTunes=play&stationId=3381&episodeId=6664741&url=http%3A%2F%2Fpodcast.rock-station.example%2Ffeed2%2F4262296.mp3&",
            "http://itmpodcasttrack.com/podcast_track.mp3?iTunes=play&stationId=3381&episodeId=6659338&url=http%3A%2F%2Fpodcast.rock-station.example%2Ffeed2%2F4258691.mp3&",
    };
    /**
     * testTitles, testIds, itemImages and podcastAudios are indexed together by
     * createTestTrafficMaster and createMockItems, so they must keep the same length.
     */
    private final String testTitles[] = {
            "Test1", "test2", "test3", "test4"
    };
    private final String testIds[] = {
            "361", "112", "id3", "aaa"
    };
    /**
     * The four legend arrays are parallel: index i gives one legend entry's hash, image, title and
     * road condition, for example index 2 pairs "Expect Delays" with condition 3.
     */
    private final String legendItemMd5[] = {
            "297211e0e6c0924016415677137212b0",
            "e1f7cd5828c05f80162805d6a62132be",
            "bf9725aac0e579be5577dcd6a8370ffa",
            "9583c0e21ed3207114d6952eed38d93f"
    };
    private final String legendItemImage[] = {
            "http://static.cdn-host.example/media/images/traffic/dot_green.png",
            "http://static.cdn-host.example/media/images/traffic/dot_yellow.png",
            "http://static.cdn-host.example/media/images/traffic/dot_red.png",
            "http://static.cdn-host.example/media/images/traffic/dot_black.png"
    };
    private final String legendItemTitle[] = {
            "Clear", "Slight Delays", "Expect Delays", "Blocked"
    };
    private final int legendItemRoadCondition[] = {
            1,2,3,4
    };
    private Context context;
    /**
     * Calling setConfiguration(getConfiguration()) loads any persisted configuration, or builds a
     * default one, and applies its type right away; it also writes the configuration back to
     * preferences.
     */
    public TrafficDataTester(TestingHelper testingHelper, Context context) {
        super(testingHelper);
        this.context = context;
        setConfiguration(getConfiguration());
    }

    @Override
    public Object prepareTestData(int queueType, Object object, Object... data) {
        switch (queueType) {
            // Returns an empty WeatherMaster serialized by the injected parser; the profile URL
            // with point=1124 in the empty-audio-data scenario matches this case.
            case 1124:
                WeatherMaster weatherMaster = new WeatherMaster();
                WeatherMasterParser weatherParser = (WeatherMasterParser) RoboGuice.getInjector(LogFactory.getContext().getApplicationContext()).getInstance(ParserFactory.class)
                        .getParser(WeatherMaster.class);
                return new StringBuilder(weatherParser.serialize(weatherMaster, null).toString());
            // Mutates the passed TrafficMaster in place and then falls out of the switch, so the
            // same object is returned.
            case 1120:
                createMockItems((TrafficMaster) object, podcastAudios, testTitles, testIds);
                break;
            // data[0] is taken as the request URL; its "type" query parameter picks empty or full
            // data, and any value other than "empty" falls to the full mock.
            case 1121:
                if (data != null && data.length > 0 && !TextUtils.isEmpty(data[0].toString())) {
                    Uri requestUri = Uri.parse(data[0].toString());
                    String type = requestUri.getQueryParameter("type");
                    switch (type) {
                        case "empty":
                            TrafficMasterParser parser = (TrafficMasterParser) RoboGuice.getInjector(LogFactory.getContext().getApplicationContext())
                                    .getInstance(ParserFactory.class).getParser(TrafficMaster.class);
                            TrafficMaster master = new TrafficMaster();
                            // An empty TrafficMaster is serialized with generate rather than
                            // filled, giving the empty-data response.
                            return new StringBuilder(parser.generate(master).toString());
                        case "correct":
                        default:
                            return createTestTrafficMaster();
                    }
                }
                return createTestTrafficMaster();
            // The play-all URL set in createTestTrafficMaster uses point=1122, which lands here
            // and returns the same full mock data.
            case 1122:
                return createTestTrafficMaster();
            // Only StationProfile objects are rewritten; anything else, and every unlisted queue
            // type, is returned unchanged below.
            case 2050:
                if (object instanceof StationProfile) {
                    updateProfileWithType((StationProfile) object, type);
                }
        }
        return object;
    }

    /**
     * Each scenario sets all three traffic URLs, so a profile's earlier values never leak into a
     * test. A type with no matching case, such as TYPE_TRAFFIC_WEB_EMPTY_DATA, leaves the profile
     * as it was.
     */
    private void updateProfileWithType(StationProfile object, int type) {
        switch (type) {
            case TYPE_NO_TRAFFIC:
                object.setTrafficServiceUrl("");
                object.setTrafficUrl("");
                object.setTrafficAudioUrl("");
                break;
            case TYPE_TRAFFIC_SERVICE_CORRECT:
                // With point=1121 and type=correct, the request is answered by the 1121 case of
                // prepareTestData with the full mock traffic data.
                object.setTrafficServiceUrl("internal_test://?point=1121&type=correct");
                object.setTrafficUrl("");
                object.setTrafficAudioUrl("");
                break;
            case TYPE_TRAFFIC_SERVICE_INCORRECT:
                // A plain http address outside the test scheme, so the service request gets a real
                // response that is not traffic data.
                object.setTrafficServiceUrl("http://google.com");
                object.setTrafficUrl("");
                object.setTrafficAudioUrl("");
                break;
            case TYPE_TRAFFIC_SERVICE_EMPTY_DATA:
                // With type=empty, the 1121 case answers with a serialized empty TrafficMaster.
                object.setTrafficServiceUrl("internal_test://?point=1121&type=empty");
                object.setTrafficUrl("");
                object.setTrafficAudioUrl("");
                break;
            case TYPE_TRAFFIC_SERVICE_EMPTY_URL:
                object.setTrafficServiceUrl("");
                object.setTrafficUrl("");
                object.setTrafficAudioUrl("");
                break;
            case TYPE_TRAFFIC_WEB_CORRECT:
                object.setTrafficServiceUrl("");
                object.setTrafficUrl("https://devwidget.trafficcarma.com/#/mobile/teststation");
                // The audio URL is a weather service request rather than a traffic audio feed.
                object.setTrafficAudioUrl("https://ws.api-host.example/ws/getWeatherMaster.php?sid=88888&station_grp_id=88888&scrn=80x128&did=andr&uid=123456789&app_ver=5.0.0.60-d&build_number=60&msg_fmt=json&lang=eng&multi_station=0&car=MegaFon+RUS&mcc=250&mnc=02&misocc=ru&sess=00000000-0000-0000-0000-000000000000&store=google&page_name=appStart&adid=&adid_gen=&lat=&lon=&lat=&lon=");
                break;
            case TYPE_TRAFFIC_WEB_INCORRECT:
                object.setTrafficServiceUrl("");
                // Both the web and audio URLs point at the weather request, so the web view is not
                // given a traffic widget.
                object.setTrafficUrl("https://ws.api-host.example/ws/getWeatherMaster.php?sid=88888&station_grp_id=88888&scrn=80x128&did=andr&uid=123456789&app_ver=5.0.0.60-d&build_number=60&msg_fmt=json&lang=eng&multi_station=0&car=MegaFon+RUS&mcc=250&mnc=02&misocc=ru&sess=00000000-0000-0000-0000-000000000000&store=google&page_name=appStart&adid=&adid_gen=&lat=&lon=&lat=&lon=");
                object.setTrafficAudioUrl("https://ws.api-host.example/ws/getWeatherMaster.php?sid=88888&station_grp_id=88888&scrn=80x128&did=andr&uid=123456789&app_ver=5.0.0.60-d&build_number=60&msg_fmt=json&lang=eng&multi_station=0&car=MegaFon+RUS&mcc=250&mnc=02&misocc=ru&sess=00000000-0000-0000-0000-000000000000&store=google&page_name=appStart&adid=&adid_gen=&lat=&lon=&lat=&lon=");
                break;
            case TYPE_TRAFFIC_WEB_NO_WEB:
                object.setTrafficServiceUrl("");
                object.setTrafficUrl("");
                object.setTrafficAudioUrl("https://ws.api-host.example/ws/getWeatherMaster.php?sid=88888&station_grp_id=88888&scrn=80x128&did=andr&uid=123456789&app_ver=5.0.0.60-d&build_number=60&msg_fmt=json&lang=eng&multi_station=0&car=MegaFon+RUS&mcc=250&mnc=02&misocc=ru&sess=00000000-0000-0000-0000-000000000000&store=google&page_name=appStart&adid=&adid_gen=&lat=&lon=&lat=&lon=");
                break;
            case TYPE_TRAFFIC_WEB_NO_AUDIO:
                object.setTrafficServiceUrl("");
                object.setTrafficUrl("https://devwidget.trafficcarma.com/#/mobile/teststation");
                object.setTrafficAudioUrl("");
                break;
            case TYPE_TRAFFIC_WEB_EMPTY_AUDIO_DATA:
                object.setTrafficServiceUrl("");
                object.setTrafficUrl("https://devwidget.trafficcarma.com/#/mobile/teststation");
                // Points the audio source at the 1124 case, which serves an empty WeatherMaster.
                object.setTrafficAudioUrl("internal_test://?point=1124&type=empty");
                break;
        }
    }

    /**
     * Builds a fully populated TrafficMaster from the fixed arrays and returns it serialized by
     * the injected TrafficMasterParser, wrapped in a StringBuilder as the fake response body.
     */
    private StringBuilder createTestTrafficMaster() {

        TrafficMaster master = new TrafficMaster();
        master.setAdListParameters("");
        master.setAdListSiteId("");
        master.setAdListPartnerId("");
        master.setCity("Test city");
        master.setPageTitle("Test page title");
        master.setPlayAllUrl("internal_test://?point=1122");
        ArrayList<TrafficLegendItem> legendItems = new ArrayList<>();
        TrafficLegendItem legendItem;
        // Produces one legend item per hash, four in all, with the image, title and condition
        // taken from the same index.
        for (int i=0;i<legendItemMd5.length;i++) {
            legendItem = new TrafficLegendItem();
            legendItem.setImgMd5(legendItemMd5[i]);
            legendItem.setImgUrl(legendItemImage[i]);
            legendItem.setRoadCondition(legendItemRoadCondition[i]);
            legendItem.setTitle(legendItemTitle[i]);
            legendItems.add(legendItem);
        }
        master.setLegendItems(legendItems);
        ArrayList<TrafficItem> items = new ArrayList<>();
        TrafficItem item;
        // Each item reuses the legend data at its own index. For i = 2 this gives line1 "test3",
        // line2 "Test subtitle #2", road condition 3 and the red dot image.
        for (int i=0;i<podcastAudios.length;i++) {
            item = new TrafficItem();
            item.setAudioUrl(podcastAudios[i]);
            item.setId(testIds[i]);
            item.setImageMd5("");
            item.setImageUrl(itemImages[i]);
            item.setLine1(testTitles[i]);
            item.setLine2("Test subtitle #" + i);
            item.setRoadCondition(legendItemRoadCondition[i]);
            item.setRoadConditionImageMd5(legendItemMd5[i]);
            item.setRoadConditionImageUrl(legendItemImage[i]);
            items.add(item);
        }
        master.setItems(items);
        master.setJsonData("");
        master.setLoadComplete(true);
        TrafficMasterParser parser = (TrafficMasterParser) RoboGuice.getInjector(LogFactory.getContext().getApplicationContext())
                .getInstance(ParserFactory.class).getParser(TrafficMaster.class);
        return new StringBuilder(parser.generate(master).toString());
    }

    /**
     * Replaces the items list of the given master with one item per audio URL; titles and ids must
     * be at least as long as audios.
     */
    private void createMockItems(TrafficMaster item, String audios[], String titles[], String ids[]) {
        ArrayList<TrafficItem> items = new ArrayList<>();
        TrafficItem trafficItem;
        Random random = new Random();
        for (int i = 0; i < audios.length; i++) {
            trafficItem = new TrafficItem();
            trafficItem.setAudioUrl(audios[i]);
            trafficItem.setId(ids[i]);
            trafficItem.setLine1(titles[i]);
            trafficItem.setLine2("Test #" + i);
            // nextInt(3) yields 0 to 2, so the conditions are random values from 1 to 3, and
            // condition 4 never appears here.
            trafficItem.setRoadCondition(random.nextInt(3) + 1);
            trafficItem.setImageMd5("");
            trafficItem.setImageUrl("");
            items.add(trafficItem);
        }
        item.setItems(items);
    }

    @Override
    public View createConfigurationView(Activity activity, final Runnable onConfigurationComplete) {
        final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(context);

        builder.fromJson((JSONObject) getConfiguration());
        builder.compile(new Runnable() {
            @Override
            public void run() {
                setConfiguration(builder.getResult());
                onConfigurationComplete.run();
            }
        });
        return builder.getView();
    }

    @Override
    public void setConfiguration(Object config) {
        // Accepts either a JSONObject or its string form; any other value, or null, goes to the
        // superclass unchanged.
        if (config != null && (config instanceof JSONObject || config instanceof String)) {
            JSONObject object = null;
            if (config instanceof String) {
                try {
                    object = new JSONObject((String) config);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                object = (JSONObject) config;
            }
            // A configuration without "type" falls back to TYPE_DEFAULT.
            type = object.optInt("type", TYPE_DEFAULT);
            // commit writes synchronously, so the saved configuration is in preferences before
            // this call returns.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TRAFFIC_DATA_TESTER_CONFIG", object.toString()).commit();
            configuration = object;
        } else super.setConfiguration(config);
    }

    @Override
    public Object getConfiguration() {
        // Loads lazily. It first tries the persisted string, and if there is none it builds
        // {"type": current type}, which is TYPE_DEFAULT on first use.
        if (configuration == null) {
            String settings = PreferenceManager.getDefaultSharedPreferences(context).getString("TRAFFIC_DATA_TESTER_CONFIG", null);
            try {
                if (TextUtils.isEmpty(settings)) {
                    configuration = new JSONObject()
                            .put("type", type);
                } else {
                    configuration = new JSONObject(settings);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return configuration;
    }

    @Override
    public String getName() {
        return "Traffic Data Tester";
    }
}
