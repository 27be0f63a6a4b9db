/*
 * Test hook that trims and extends app responses for playlist screens and steers the app into a
 * playlist activity. The testing framework calls prepareTestData at numbered points so it can
 * alter a parsed Playlist, a NavigationControl menu or a raw StringBuilder response. It calls
 * executeTest with activity codes: the int field state, advanced there, gates opening the playlist
 * (code 5400) and finishing activities (code 101). maxItemsNow shrinks by DEC each time a
 * PlaylistActivity arrives and caps the cells kept. Configuration round-trips through a four-key
 * JSON object, and the nested State/StateProcessor types form a small point-driven state machine
 * that startTest builds and starts.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.MenuItemParser;
import com.mirabex.tunekast3.test.utils.DataGenerators;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.mirabex.tunekast3.test.utils.TesterWithTimeout;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.logging.ToFileLogger;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistDataTester extends TesterWithTimeout {

    /**
     * Progress marker compared against the States constants; it starts at OPEN_PLAYLIST (0), so
     * the first 5400 event opens the playlist.
     */
    int state = 0;

    /**
     * Milliseconds the PlaylistActivity launch is postponed after a 5400 event; the launch is
     * posted on the MainActivity handler.
     */
    public static final int OPEN_PLAYLIST_FROM_MAIN_ACTIVTIY_DELAY = 5000;

    ToFileLogger log = new ToFileLogger();

    /**
     * Value maxItemsNow is reset to when decrementing drives it below zero.
     */
    private int MAX_ITEMS = 47;
    /**
     * Amount maxItemsNow is lowered by each time a PlaylistActivity arrives with code 100.
     */
    private int DEC = 4;
    /**
     * Current cap on playlist lines used by prepareTestData; with the defaults, successive
     * arrivals give 43, 39, ... 3, then 3 - 4 = -1 resets it to 47.
     */
    private int maxItemsNow = MAX_ITEMS;

    /**
     * When false, only the cut at points 2076/5210 is skipped; the other points still alter their
     * results.
     */
    private boolean enabled = true;

    @Inject
    private MenuItemParser menuItemParser;

    public PlaylistDataTester(TestingHelper testingHelper) {

        super(testingHelper);

        log.i(PlaylistDataTester.class, "\n\n\n------------------------------------------");
        log.i(PlaylistDataTester.class, "\t\t\tInitialize testing");
        log.i(PlaylistDataTester.class, "------------------------------------------\n\n\n");

        // Feeds the current field values back through setConfiguration as JSON, so the constructor
        // runs the same path a user edit would.
        Object obj = getConfiguration();
        setConfiguration(obj);

    }

    @Override
    public void setConfiguration(Object configuration) {
        // Only a JSONObject or a String is read here; null or any other type goes to the
        // superclass.
        if (configuration != null && (configuration instanceof JSONObject || configuration instanceof String)) {

            JSONObject jObj = null;
            if (configuration instanceof String) {
                try {
                    jObj = new JSONObject((String) configuration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                jObj = (JSONObject) configuration;
            }


            // Each key falls back to its own default when absent, so a partial JSON keeps the
            // remaining defaults; playlist_current falls back to 47 whatever playlist_maxItems is.
            enabled = jObj.optBoolean("test_enabled", true);
            MAX_ITEMS = jObj.optInt("playlist_maxItems", 47);
            DEC = jObj.optInt("playlist_decrement", 4);
            maxItemsNow = jObj.optInt("playlist_current", 47);

        } else {
            super.setConfiguration(configuration);
        }
    }

    /**
     * The editor is seeded from the current JSON; when compile's callback fires, the edited result
     * is applied through setConfiguration before the caller's runnable runs, so the caller sees
     * the updated fields.
     */
    @Override
    public View createConfigurationView(Activity activity, final Runnable onConfigurationComplete) {
        final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(activity);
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

    /**
     * Builds a fresh JSONObject from the four fields on every call, or returns null if a put
     * throws.
     */
    @Override
    public Object getConfiguration() {
        try {
            return new JSONObject()
                    .put("test_enabled", enabled)
                    .put("playlist_maxItems", MAX_ITEMS)
                    .put("playlist_decrement", DEC)
                    .put("playlist_current", maxItemsNow);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onTimeout() {
        switch (state) {

        }
    }

    /**
     * Last PlaylistActivity received with code 100; showLinesCount uses its handler.
     */
    private PlaylistActivity playlistActivity;

    /**
     * Posts the toast onto the playlist activity's handler so it runs on that handler's thread;
     * before any PlaylistActivity has arrived it does nothing.
     */
    private void showLinesCount(final int count) {
        if (playlistActivity != null) {
            playlistActivity.getHandlerWrapper().post(new Runnable() {
                @Override
                public void run() {
                    CustomToast.showToast(playlistActivity, "Max lines is : " + count);
                }
            });
        }
    }

    /**
     * Returns the possibly altered result for the given point; points without a case return
     * originalResult untouched.
     */
    @Override
    public Object prepareTestData(int point, Object originalResult, Object... params) {

        switch (point) {
            case 2076:
            case 5210:// Cut response to maxItems
                if (enabled) {

                    Playlist r = (Playlist) originalResult;

                    int lines = maxItemsNow;

                    showLinesCount(lines);

                    // calculateTotal gives the current line count; with sum 50 and cap 43, eol is
                    // set and the loop calls removeLastCellItem 7 times, stopping early if no
                    // cells remain.
                    int sum = r.calculateTotal();
                    // Equality also marks the end: sum 43 with cap 43 sets eol but removes
                    // nothing, while sum 40 sets nothing and the loop does not run.
                    if (sum >= lines) {
                        r.getCells().setEol("1");
                    }
                    for (int i = 0; i < sum - lines && r.getPlaylistCells().size() > 0; i++) {
                        r.removeLastCellItem();
                    }
                    originalResult = r;
                }
                break;
            case 2080: //insert menu item to foot
                {
                    // Adds a "Playlist" menu entry built from inline JSON whose next-screen URL is
                    // the test URI for point 1123, the point handled below.
                    NavigationControl r = (NavigationControl) originalResult;
                    MenuItem mi = null;
                    try {
                        JSONObject jObj = new JSONObject("{\n" +
                                "\"name\": \"Playlist\",\n" +
                                "\"enabled_url\": \"http://static.media-host.example/stations/st_grp_master/img/nv/h/v5/80x128/playlist_en.png\",\n" +
                                "\"enabled_md5\": \"2359483cbc141552757d8a80c74d976f\",\n" +
                                "\"focus_url\": \"http://static.media-host.example/stations/st_grp_master/img/nv/h/v5/80x128/playlist_sel.png\",\n" +
                                "\"focus_md5\": \"c91d5a79d060c84e0c8ab7746915b821\",\n" +
                                "\"disabled_url\": \"\",\n" +
                                "\"disabled_md5\": \"\",\n" +
                                "\"nxt_scrn_url\": \"" + TestingHelper.testUriForPoint(1123) + "\",\n" +
                                "\"view_type\": \"list11\",\n" +
                                "\"view_scrn\": \"\",\n" +
                                "\"nxt_scrn_title\": \"Playlist\"\n" +
                                "}");

                        mi = menuItemParser.deserialize(jObj, null);
                    } catch (JSONException e) {
                    }
                    // The element count and both menu lists are updated together, so the count
                    // matches the entry just added.
                    r.setElementCount(r.getElementCount() + 1);
                    r.getMenuItems().add(mi);
                    r.getMenuItemsWithoutAd().add(mi);
                    originalResult = r;
                }
                break;
            case 1123:
                {
                    // At point 1123 the raw response buffer gets a minimal JSON body with only
                    // time_taken appended to whatever it already holds.
                    StringBuilder sb = (StringBuilder)originalResult;

                    sb.append("{\n" +
                            "\t\"time_taken\" : 0.0197728428934\n" +
                            "}");
                }
                break;
        }
        return originalResult;
    }

    /**
     * After the fixed delay, builds an explicit intent for PlaylistActivity with fixed next-screen
     * URL, title and station extras, and opens it through MirabexAppUtils from the MainActivity
     * context.
     */
    private void openPlaylistActivity(final MainActivity mainActivity) {
        mainActivity.getHandlerWrapper().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mainActivity, PlaylistActivity.class);
                intent.putExtra("nxt_scrn_url", "TestPlayListUrl");
                intent.putExtra("nxt_scrn_title", "Testing playlist");
                intent.putExtra("station_name", "Testing playlist");

                MirabexAppUtils.openActivity(mainActivity, PlaylistActivity.class, intent);
            }
        }, OPEN_PLAYLIST_FROM_MAIN_ACTIVTIY_DELAY);

    }

    /**
     * Constants for test states
     */

    public static class States {
        /**
         * Values of the outer state field; executeTest moves 0 to 1 on code 5400 and 1 to 3 when a
         * PlaylistActivity arrives.
         */
        public static final int OPEN_PLAYLIST = 0;
        public static final int WAIT_OPEN_PLAYLIST = 1;
        public static final int FINISHING_WORK = 2;
        public static final int INITIALIZATION = 3;
    }

    /** State processor **/

    public static class IdGenerator {
        private int id = 0;
        /**
         * Pre-increments, so after reset() the first next() returns 1, and after setTo(n) it
         * returns n + 1.
         */
        public int next() {
            return ++id;
        }

        public void reset() {
            id = 0;
        }

        public void setTo(int id) {
            this.id = id;
        }
    }

    public static class TestDataProcessor {
        protected HashMap<Integer, Object> states;


        protected DataGenerators.DataGenerator dataGenerator;
        protected DataGenerators.DataGenerator modelGenerator;
        protected int id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public DataGenerators.DataGenerator getDataGenerator() {
            return dataGenerator;
        }

        public void setDataGenerator(DataGenerators.DataGenerator dataGenerator) {
            this.dataGenerator = dataGenerator;
        }

        public DataGenerators.DataGenerator getModelGenerator() {
            return modelGenerator;
        }

        public void setModelGenerator(DataGenerators.DataGenerator modelGenerator) {
            this.modelGenerator = modelGenerator;
        }
    }

    /**
     * Interface for points of detection event
     */
    public static interface StatePoints {
        /**
         * Maps a detection code to a state id, or to -1 when the code is not covered;
         * StateProcessor.getFor treats any id below zero as no match.
         */
        public int getStateId(int code);
    }

    public static class HashedStatePoints implements StatePoints {
        /**
         * Keyed by point, valued by state id.
         */
        private SparseArray<Integer> stateIds;

        public HashedStatePoints() {
            stateIds = new SparseArray<>();
        }

        public HashedStatePoints(SparseArray<Integer> stateIds) {
            this.stateIds = stateIds;
        }

        public void add(int point, State state) {
            // SparseArray.append falls back to put for keys that are not increasing, so points may
            // be added in any order, and adding the same point again replaces its state id.
            this.stateIds.append(point, state.getId());
        }

        public void add(int point, int stateId) {
            this.stateIds.append(point, stateId);
        }

        public SparseArray<Integer> getPoints() {
            return stateIds;
        }

        public void setPoints(SparseArray<Integer> stateIds) {
            this.stateIds = stateIds;
        }

        /**
         * An unmapped point yields -1.
         */
        public int getStateId(int point) {
            Integer stateId = stateIds.get(point);
            return stateId == null ? -1 : stateId;
        }
    }

    /**
     * Points of detection event, that will be passed to specified state object with sets id.
     */
    public static class ArrayStatePoints implements StatePoints {
        private int[] points;
        private int stateId;

        /**
         * Sorts the given array in place, so the caller's array is reordered; every listed point
         * maps to the single stateId.
         */
        public ArrayStatePoints(int[] points, int index) {
            this.stateId = index;
            this.points = points;
            Arrays.sort(this.points);
        }

        public ArrayStatePoints(ArrayList<Integer> array, int index) {
            this.stateId = index;
            this.points = new int[array.size()];
            for (int i = 0; i < array.size(); i++) {
                points[i] = array.get(i);
            }
            Arrays.sort(this.points);
        }

        public int getStateId(int point) {
            // binarySearch gives a non-negative index only for a present value: points {5, 2, 9}
            // become {2, 5, 9}, point 5 returns stateId and point 4 returns -1.
            return Arrays.binarySearch(points, point) >= 0 ? stateId : -1;
        }
    }

    /**
     * Points of detection event, that will be passed to specified state object with sets id.
     * Stores segments of from-to points of detections and choose suitable point to state by segment in current point
     * belongs
     */
    public static class SegmentStatePoints implements StatePoints {
        private ArrayList<SegmentStatePoint> points;

        public int getStateId(int point) {
            // Segments are tried in list order, so when segments overlap, the first one containing
            // the point decides.
            for (SegmentStatePoint p : points) {
                if(p.isIn(point)) {
                    return p.getStateId();
                }
            }
            return -1;
        }

        public static class SegmentStatePoint {
            private int from;
            private int to;
            private int stateId;

            public SegmentStatePoint(int from, int to, int stateId) {
                // Reversed bounds are swapped, so (10, 3) covers 3 through 10.
                if (to >= from) {
                    this.from = from;
                    this.to = to;
                } else {
                    this.to = from;
                    this.from = to;
                }
                this.stateId = stateId;
            }

            public boolean isIn(int point) {
                // Both ends are inclusive: a segment 3..10 matches 3 and 10.
                return point >= from && point <= to;
            }

            public int getStateId() {
                return stateId;
            }
        }
    }

    public static class State {

        /**
         * Point sets consulted by check in the fixed order next, error, continue; a null set never
         * matches.
         */
        protected StatePoints nextPoints;
        protected StatePoints errorPoints;
        protected StatePoints continuePoints;

        protected int pointId;
        protected int id;
        protected int type;
        protected String name;

        protected StateListener listener;

        /**
         * A null sourceId reports a fresh start through onStarted; otherwise the source id is
         * handed to onSwitch, and without a listener nothing happens.
         */
        public void start(Integer sourceId, Object... params) {
            if (sourceId == null) {
                if (listener != null) {
                    listener.onStarted(this, params);
                }
            } else if (listener != null) {
                listener.onSwitch(this, sourceId, params);
            }
        }

        /**
         * Only one outcome per call, in priority order: a next point switches through the
         * processor, passing the target id and this state's id; otherwise an error or continue
         * point notifies the listener; a code matching none goes to onUnknow.
         */
        public void check(int point, StateProcessor processor, Object... params) {

            // getFor also needs the mapped id to be registered in the processor, so an id listed
            // in the points but absent from its states falls through to the next check.
            State state = processor.getFor(nextPoints, point);
            if (state != null) {
                processor.switchTo(state.getId(), id, params);
                return;
            }

            state = processor.getFor(errorPoints, point);
            if (state != null) {
                if (listener != null) {
                    listener.onError(this, point, params);
                }
                return;
            }

            state = processor.getFor(continuePoints, point);
            if (state != null) {
                if (listener != null) {
                    listener.onContinue(this, point, params);
                }
                return;
            }

            if (listener != null) {
                listener.onUnknow(this, point, params);
            }

        }

        /* Chained setters */

        public State name(String name) {
            // Chained setters return this, so calls like id(0).name(...) can be strung together.
            this.name = name;
            return this;
        }

        public State id(int id) {
            this.id = id;
            return this;
        }

        /* Fields Getters/Setters*/

        public int getPointId() {
            return pointId;
        }

        public void setPointId(int pointId) {
            this.pointId = pointId;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public StatePoints getNextPoints() {
            return nextPoints;
        }

        public void setNextPoints(StatePoints nextPoints) {
            this.nextPoints = nextPoints;
        }

        public StatePoints getErrorPoints() {
            return errorPoints;
        }

        public void setErrorPoints(StatePoints errorPoints) {
            this.errorPoints = errorPoints;
        }

        public StatePoints getContinuePoints() {
            return continuePoints;
        }

        public void setContinuePoints(StatePoints continuePoints) {
            this.continuePoints = continuePoints;
        }

        public StateListener getListener() {
            return listener;
        }

        public void setListener(StateListener listener) {
            this.listener = listener;
        }

    }

    public static class StateProcessor {

        /**
         * States keyed by id; getFor and switchTo find a state only if it was stored here through
         * putState or setStates.
         */
        protected SparseArray<State> states = new SparseArray<>();

        protected IdGenerator genId = new IdGenerator();

        protected State startState = null;
        protected State currentState = null;
        protected State successState = null;
        protected State failureState = null;

        /**
         * Add state to processor, under a generated id if the given id is negative
         */
        public void putState(int id, State state) {
            // A negative id takes the generator's next value (1, 2, ...); put replaces any state
            // already stored under that id, including one placed explicitly with the same number.
            id = id < 0 ? genId.next() : id;
            states.put(id, state);
        }

        /**
         * Returns state by point index
         * @param stateId points that map the point index to a state id
         * @param point index of point
         * @return State object, if point detected, or null
         */
        public State getFor(StatePoints stateId, int point) {
            // A null point set, or a code it does not map, yields null.
            if (stateId != null) {
                int id = stateId.getStateId(point);
                if (id >= 0) {
                    return states.get(id);
                }
            }
            return null;
        }

        /**
         * Returns state by defined id
         */
        public State getState(int stateId) {
            return states.get(stateId);
        }

        /**
         * Start processor from the start state and call its onStarted handler
         * @param params
         */
        public void start(Object... params) {
            // Without a start state nothing happens, and currentState keeps its previous value.
            if (startState != null) {
                currentState = startState;
                currentState.start(null, params);
            }
        }

        public SparseArray<State> getStates() {
            return states;
        }

        public void setStates(SparseArray<State> states) {
            this.states = states;
        }

        public State getStartState() {
            return startState;
        }

        public void setStartState(State startState) {
            this.startState = startState;
        }

        public State getCurrentState() {
            return currentState;
        }

        public void setCurrentState(State currentState) {
            this.currentState = currentState;
        }

        public State getSuccessState() {
            return successState;
        }

        public void setSuccessState(State successState) {
            this.successState = successState;
        }

        public State getFailureState() {
            return failureState;
        }

        public void setFailureState(State failureState) {
            this.failureState = failureState;
        }

        /**
         * Calls start on the state stored at oldIndex with indexTo as its source id; currentState
         * is not changed by this method.
         */
        public void switchTo(int indexTo, int oldIndex, Object... params) {
            State st = states.get(oldIndex);
            if (st != null) {
                st.start(indexTo, params);
            }
        }

        /**
         * Match code with currentState for next point, error point or continuePoints
         */
        public void execute(int code, Object... params) {
            // Does nothing until start or setCurrentState has given a current state.
            if(currentState != null) {
                currentState.check(code, this, params);
            }
        }

    }

    public static interface StateListener {

        public void onStarted(State state, Object... params);

        public void onSwitch(State prevState, int currentState, Object... params);

        public void onError(State state, int pointIndex, Object... params);

        public void onContinue(State state, int pointIndex, Object... params);

        public void onUnknow(State state, int pointIndex, Object... params);
    }

    /**
     * Every callback is empty, so a subclass can override only the callbacks it needs.
     */
    public static class SimpleStateListener implements StateListener {

        @Override
        public void onStarted(State state, Object... params) {

        }

        @Override
        public void onSwitch(State prevState, int currentState, Object... params) {

        }

        @Override
        public void onError(State state, int pointIndex, Object... params) {

        }

        @Override
        public void onContinue(State state, int pointIndex, Object... params) {

        }

        @Override
        public void onUnknow(State state, int pointIndex, Object... params) {

        }

    }


    public static class StetedTest extends StateProcessor {

        public String testName;
        public int id;
        public int state = 0;

        public String testResult;
        public SparseArray<Object> testResults;

        @Override
        public void start(Object... params) {
            // Marks the test as running (1) before the base start runs the start state.
            state = 1;
            super.start(params);
        }

    }

    /**
     * Built in startTest only when still null; a processor assigned beforehand is started as it
     * is.
     */
    public StateProcessor processor;


    public ArrayList<StetedTest> tests = new ArrayList<>();
    public int testsIndex;

    private Activity activity;

    /**
     * Replaces processor with a new one whose start state has id 0.
     */
    private void createStates() {
        processor = new StateProcessor();

        State s = new State();
        s.id(0).name("Start playlist state");

        new ArrayStatePoints(new int[]{}, 1);

        processor.setStartState(s);

        new State().setName("Wait main activity loaded, to open playlist");
        new State().setName("Wait open playlist activity");
        new State().setName("Initialization of Test");
        new State().setName("Select testing sequence");
        new State().setName("Testing sequence successful");
        new State().setName("Testing sequence fail, run next sequence");
        new State().setName("Testing sequence fail, restart activity, run next sequence");
        new State().setName("Testing sequence critical failure - close app.");
        new State().setName("Test complete, no more sequences");
        new State().setName("Close all activities, finishing test");
        new State().setName("Test complete");
    }

    private void testInitialization() {

    }

    @Override
    public void startTest() {
        super.startTest();

        // The states are built here when no processor has been set yet.
        if (processor == null) {
            createStates();
        }
        // Starts with no params, so onStarted receives an empty array.
        processor.start();
    }

    @Override
    protected long getTimeout() {
        // 1000 ms × 60 × 2 = 120000 ms.
        return 1000*60*2; // TIMEOUT = 2 minute
    }

    @Override
    public void executeTest(int params, Object... args) {
        // Code 100 records the arriving activity and lowers the cap for a PlaylistActivity; 101
        // finishes the passed activity only in FINISHING_WORK; 5400 expects a MainActivity as
        // args[0].
        switch (params) {
            case 100:
                activity = (Activity) args[0];
                if (args[0] instanceof PlaylistActivity) {
                    playlistActivity = (PlaylistActivity) args[0];
                    // With MAX_ITEMS 47 and DEC 4, a value of 3 becomes -1 and is reset to 47.
                    maxItemsNow -= DEC;
                    if (maxItemsNow < 0) {
                        maxItemsNow = MAX_ITEMS;
                    }

                    if (state == States.WAIT_OPEN_PLAYLIST) {
                        state = States.INITIALIZATION;
                    }
                }
                break;
            case 101:
                if (state == States.FINISHING_WORK) {
                    finishActivity((Activity) args[0]);
                }
                break;
            case 5400:
                // The state guard means repeated 5400 events open the playlist only once, until
                // state returns to OPEN_PLAYLIST.
                if (state == States.OPEN_PLAYLIST) {
                    state = States.WAIT_OPEN_PLAYLIST;
                    openPlaylistActivity((MainActivity) args[0]);
                }
                break;
        }
    }

    @Override
    protected void Fail(String errorMessage, Object... args) {
        super.Fail(errorMessage, args);
    }

    /**
     * Playlist and main activities are finished 3000 ms later on their own handlers; any other
     * activity is logged as an error and finished at once.
     */
    private void finishActivity(final Activity activity) {
        if(activity instanceof PlaylistActivity) {
            ((PlaylistActivity) activity).getHandlerWrapper().postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.i(PlaylistDataTester.class, "Finishing activitiy : " + activity.getClass().getSimpleName());
                    activity.finish();
                }
            }, 3000);
        } else if(activity instanceof MainActivity) {
            ((MainActivity) activity).getHandlerWrapper().postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.i(PlaylistDataTester.class, "Finishing activitiy : " + activity.getClass().getSimpleName());
                    activity.finish();
                }
            }, 3000);
        } else {
            log.e(PlaylistDataTester.class, "Finishing unknown activity");
            activity.finish();
        }
    }
}
