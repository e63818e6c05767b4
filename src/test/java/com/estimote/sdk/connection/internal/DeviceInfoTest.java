/*
 * Tests the settings DeviceInfo builds over a connection. Version settings are read from the
 * device, while color, form factor, name, tags and locations come from the cloud record. The get
 * and set helpers each start one asynchronous call with a fresh Result and wait for it. Tests
 * rewrite the cloud record between reads to see absent fields read as null, and check that a write
 * changes only its own field of the record's shadow.
 */
package com.estimote.sdk.connection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.settings.DeviceInfo;
import com.estimote.sdk.connection.settings.ReadableDeviceSetting;
import com.estimote.sdk.connection.settings.DeviceSetting;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class DeviceInfoTest extends ConnectionTestBase {

  private DeviceInfo info() {
    // Builds a new DeviceInfo on each call, over the current connection.
    return new DeviceInfo(new DeviceSettingBuilder(connection));
  }

  private static <T> Result<T> get(ReadableDeviceSetting<T> setting) {
    Result<T> result = new Result<>();
    setting.get(result);
    return await(result);
  }

  private static <T> Result<T> set(DeviceSetting<T> setting, T value) {
    Result<T> result = new Result<>();
    setting.set(value, result);
    return await(result);
  }

  @Test public void versionsAreReadFromTheDevice() {
    register("");
    connect();
    assertEquals("4.1.0", get(info().firmware()).value.toString());
    assertEquals("D3.4", get(info().hardware()).value);
    assertEquals("1.2.0", get(info().bootloader()).value.toString());
  }

  @Test public void cloudFieldsAreReadFromTheRecord() {
    register("");
    connect();
    assertEquals("mint", get(info().color()).value);
    assertEquals("card", get(info().formFactor()).value);
    // RECORD's shadow has a name but no indoorLocation, so the indoor location's name reads null.
    // It does not fall back to the shadow's name.
    assertNull(get(info().indoorLocation.name()).value);

    // Replacing the shadow's name with an indoorLocation object makes that location's name and id
    // readable.
    cloud.putDevice(DEVICE_ID, RECORD.replace("\"name\":\"Desk\"", "\"indoorLocation\":{\"id\":\"loc-1\",\"name\":\"Office\"}")
        + ",\"status\":{\"firmware\":\"4.1.0\"}}");
    assertEquals("Office", get(info().indoorLocation.name()).value);
    assertEquals("loc-1", get(info().indoorLocation.id()).value);

    // A record holding only status has no shadow. Geo and indoor location then read null rather
    // than failing.
    cloud.putDevice(DEVICE_ID, "{\"status\":{\"firmware\":\"4.1.0\"}}");
    assertNull(get(info().geoLocation()).value);
    assertNull(get(info().indoorLocation.name()).value);
    assertNull(get(info().indoorLocation.id()).value);
    cloud.putDevice(DEVICE_ID, "{\"shadow\":{\"name\":\"Desk\"}}");
    // A shadow without tags reads as null, not as an empty set.
    assertNull(get(info().tags()).value);
  }

  @Test public void nameTagsAndLocationChangeOnlyTheirOwnField() {
    register("");
    connect();
    set(info().name(), "Kitchen");
    assertEquals("Kitchen", get(info().name()).value);
    // Setting the name leaves the stored tags ["a","b"] untouched.
    assertEquals("[\"a\",\"b\"]", shadow().get("tags").toString());

    set(info().tags(), new LinkedHashSet<>(Arrays.asList("z", "y")));
    // The stored tags are edited to hold a duplicate "z". Reading them back gives z then y: the
    // duplicate collapses and first-seen order is kept.
    cloud.putDevice(DEVICE_ID, cloud.device(DEVICE_ID).toString().replace("[\"z\",\"y\"]", "[\"z\",\"y\",\"z\"]"));
    Set<String> tags = get(info().tags()).value;
    assertEquals(Arrays.asList("z", "y"), Arrays.asList(tags.toArray()));
    assertEquals("Kitchen", shadow().get("name").getAsString());

    Location location = new Location("test");
    location.setLatitude(50.06);
    location.setLongitude(19.94);
    location.setAccuracy(12.5f);
    set(info().geoLocation(), location);
    Location read = get(info().geoLocation()).value;
    assertEquals(50.06, read.getLatitude(), 0);
    assertEquals(19.94, read.getLongitude(), 0);
    assertEquals(12.5f, read.getAccuracy(), 0);
    assertEquals("Kitchen", shadow().get("name").getAsString());
    // The location write keeps the name and leaves the duplicated tag list exactly as stored.
    assertEquals("[\"z\",\"y\",\"z\"]", shadow().get("tags").toString());
  }

  @Test public void emptyNameIsRefusedAndTheRecordKept() {
    register("");
    connect();
    String before = cloud.device(DEVICE_ID).toString();
    // An empty name is refused with this message through onFailure, and the cloud record stays
    // byte for byte the same.
    Result<String> result = set(info().name(), "");
    assertEquals("Device name cannot be empty.", result.error.getMessage());
    assertEquals(before, cloud.device(DEVICE_ID).toString());
  }

  @Test public void cloudErrorReachesOnFailure() {
    register("");
    connect();
    // Stopping the cloud after connecting makes the color read end in onFailure with a
    // DeviceConnectionException.
    cloud.stop();
    assertTrue(get(info().color()).error instanceof DeviceConnectionException);
  }

  private JsonObject shadow() {
    return cloud.device(DEVICE_ID).getAsJsonObject("shadow");
  }
}
