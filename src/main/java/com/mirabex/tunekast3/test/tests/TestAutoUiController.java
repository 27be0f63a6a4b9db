/*
 * Sets up the Android Auto UI for tests and hands data preparation to a traffic tester. Queue type
 * 8000 turns on the test URI scheme and builds a TrafficDataTester on the AndroidAutoService
 * passed in data[0]. It then wires a TestAndroidAutoUiStub into that service's UI manager under
 * several player categories and uses the stub as the prepared object. From then on, every queue
 * type is passed through that traffic tester; before that, objects come back unchanged.
 */
package com.mirabex.tunekast3.test.tests;

import com.mirabex.tunekast3.auto.AndroidAutoService;
import com.mirabex.tunekast3.auto.TestAndroidAutoUiStub;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.ui.UiController;

import roboguice.RoboGuice;

public class TestAutoUiController extends SimpleTester {
    /**
     * Stays null until queue type 8000 has been prepared once; after that it receives every
     * prepareTestData call, so this tester only adds behaviour for 8000.
     */
    TrafficDataTester trafficTester;

    public TestAutoUiController(TestingHelper testingHelper) {
        super(testingHelper);
    }

    @Override
    public void executeTest(int queueType, Object... data) {

    }

    @Override
    public Object prepareTestData(int queueType, Object object, Object... data) {
        // data[0] must be the AndroidAutoService; the service also serves as the Context for the
        // traffic tester and the stub's injection.
        if (queueType == 8000) {
            testingHelper.switchFeature(TestingHelper.FEATURE_USE_TEST_URI_SCHEME, true);

            AndroidAutoService service = (AndroidAutoService) data[0];
            trafficTester = new TrafficDataTester(testingHelper, service);

            final TestAndroidAutoUiStub stub = new TestAndroidAutoUiStub();
            RoboGuice.injectMembers(service.getApplicationContext(), stub);
            // The same stub is registered under its own category and five explicit ones, so one
            // object answers for radio, podcast, weather, traffic and Android Auto players alike.
            service.getUiManager().addPlayer(stub.getCategory(), stub);
            service.getUiManager().addPlayer(UiController.Category.RADIO_PLAYER, stub);
            service.getUiManager().addPlayer(UiController.Category.PODCAST_PLAYER, stub);
            service.getUiManager().addPlayer(UiController.Category.WEATHER, stub);
            service.getUiManager().addPlayer(UiController.Category.TRAFFIC, stub);
            service.getUiManager().addPlayer(UiController.Category.ANDROID_AUTO, stub);
            stub.setService(service);
            stub.setHandler(service.getHandler());
            // initialize and setupView run only after the service and handler are set, so the stub
            // can use them while building its view.
            stub.initialize();
            stub.setupView();

            object = stub;
        }
        // Even the 8000 result goes through the traffic tester, which returns the stub unchanged
        // because it has no case for 8000.
        return trafficTester != null ? trafficTester.prepareTestData(queueType, object, data) : object;
    }

}
