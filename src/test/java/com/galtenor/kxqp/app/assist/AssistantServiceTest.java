package com.galtenor.kxqp.app.assist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssistantServiceTest {

    /**
     * The service has no work to do, so it must stop itself right after onCreate.
     */
    @Test
    public void stopsItselfOnceCreated() {
        AssistantService service = Robolectric.buildService(AssistantService.class).create().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
