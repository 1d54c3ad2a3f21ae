/*
 * Checks that JSON.fromJson fills Task's primitive double Duration from a JSON number exactly, as
 * the delta of 0 demands.
 */
package com.veldenix.app.util;

import com.veldenix.app.classes.Task;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JSONTest {

    @Test
    public void aPrimitiveDoubleFieldIsFilled() throws Exception {
        assertEquals(1.5, JSON.fromJson(Task.class, new JSONObject("{\"Duration\": 1.5}")).Duration, 0);
    }
}
