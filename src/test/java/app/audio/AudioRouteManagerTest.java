/*
 * Robolectric tests of the call session's audio routing, on a manager started the way
 * SnailPhoneManagerTest does. They check the stored route, the routeApplied flag and the
 * speakerphone state of Robolectric's AudioManager. A synchronous change reaches the AudioManager
 * when callActive is set and is only stored without a call; an asynchronous one with capturerReady
 * set is applied from another thread.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioRouteManagerTest {
    private SnailPhoneManager manager;
    private AudioRouteManager audio;
    private AudioManager audioManager;

    @Before
    public void setUp() throws Exception {
        manager = SnailPhoneManagerTest.start(RuntimeEnvironment.getApplication().getFilesDir() + "/cfg");
        // The asserts read speakerphone state from the session's own audioManager.
        audio = manager.callSession;
        audioManager = audio.audioManager;
    }

    @After
    public void tearDown() {
        manager.shutdown();
    }

    @Test
    public void routeSwitchesBetweenSpeakerAndEarpieceDuringACall() {
        audio.callActive = true;
        audio.setRoute(AudioRoute.SPEAKERPHONE, false);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertTrue(audio.routeApplied);

        audio.setRoute(AudioRoute.EARPIECE, false);
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(AudioRoute.EARPIECE, audio.audioRoute);
    }

    @Test
    public void routeIsOnlyKeptWhileNoCallIsActive() {
        audio.setRoute(AudioRoute.SPEAKERPHONE, false);
        assertEquals(AudioRoute.SPEAKERPHONE, audio.audioRoute);
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void asyncRouteIsAppliedOnAnotherThread() throws Exception {
        audio.capturerReady = true;
        audio.setRoute(AudioRoute.SPEAKERPHONE, true);
        // Polls at most 100 times at 20 ms, about two seconds, since the route is set on another
        // thread; routeApplied turning true shows that thread ran.
        for (int i = 0; i < 100 && !audio.routeApplied; i++) {
            Thread.sleep(20);
        }
        assertTrue(audio.routeApplied);
        assertTrue(audioManager.isSpeakerphoneOn());
    }
}
