/*
 * Sends HTTP requests to the cloud and hands back parsed answers. Each public method builds a path
 * and calls request, which runs the exchange on a pooled worker thread, parses the body with Gson
 * or keeps raw bytes, and passes the outcome to deliver, which posts it to the main looper. The
 * base address is shared state read once per request, so setBaseUrl must run before the first
 * call.
 */
package com.estimote.sdk.cloud.internal;

import android.os.Handler;
import android.os.Looper;

import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.BufferedSink;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.Okio;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP and JSON client of the cloud. Requests run off the main thread; callbacks come back on the
 * main looper. The cloud's address is a setting with no built-in value.
 */
public class InternalEstimoteCloud {

  /**
   * Created lazily under the class lock in getInstance and then shared by every caller.
   */
  private static InternalEstimoteCloud instance;

  private final Gson gson = new Gson();
  private final ExecutorService executor = Executors.newCachedThreadPool();
  /**
   * Volatile so an address set on one thread is seen by requests started on another.
   */
  private volatile String baseUrl;

  public static synchronized InternalEstimoteCloud getInstance() {
    if (instance == null) {
      instance = new InternalEstimoteCloud();
    }
    return instance;
  }

  /**
   * @param baseUrl the cloud's address, such as "http://127.0.0.1:8080/"
   */
  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
  }

  public void getDeviceSettings(String deviceId, CloudCallback<Device> callback) {
    request("GET", "devices/" + deviceId, null, Device.class, callback);
  }

  /**
   * Sends the fields set in the record; the cloud answers with the merged record.
   */
  public void synchronizeDeviceSettings(Device device, CloudCallback<Device> callback) {
    request("POST", "devices/" + device.identifier, gson.toJson(device), Device.class, callback);
  }

  public void getLatestFirmware(String hardware, CloudCallback<DeviceFirmware> callback) {
    request("GET", "firmware/" + hardware, null, DeviceFirmware.class, callback);
  }

  public void getFirmwareImage(DeviceFirmware firmware, CloudCallback<byte[]> callback) {
    request("GET", "firmware/" + firmware.hardware + "/" + firmware.application + "/image", null, byte[].class, callback);
  }

  private <T> void request(final String method, final String path, final String body, final Class<T> type,
      final CloudCallback<T> callback) {
    // Taken at call time, so a later setBaseUrl does not change a request already queued.
    final String base = baseUrl;
    executor.execute(new Runnable() {
      @Override public void run() {
        try {
          if (base == null) {
            // Status 0 marks failures that carry no HTTP status.
            throw new EstimoteServerException(0, "Cloud address is not set");
          }
          HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
          connection.setRequestMethod(method);
          if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body is written and the sink closed before getResponseCode, which completes the
            // request.
            BufferedSink sink = Okio.buffer(Okio.sink(connection.getOutputStream()));
            sink.writeUtf8(body);
            sink.close();
          }
          int status = connection.getResponseCode();
          // Any status of 300 or more fails with the server's error body, or the status text when
          // there is no body.
          if (status >= 300) {
            InputStream error = connection.getErrorStream();
            throw new EstimoteServerException(status,
                error == null ? connection.getResponseMessage() : Okio.buffer(Okio.source(error)).readUtf8());
          }
          byte[] data = Okio.buffer(Okio.source(connection.getInputStream())).readByteArray();
          // byte[] answers such as firmware images are kept raw; every other type is parsed from
          // UTF-8 JSON.
          T result = type == byte[].class ? type.cast(data) : gson.fromJson(new String(data, "UTF-8"), type);
          deliver(callback, result, null);
        } catch (EstimoteServerException e) {
          deliver(callback, null, e);
        } catch (IOException | RuntimeException e) {
          // I/O and runtime errors, Gson parse failures included, become status 0 with the
          // exception's text.
          deliver(callback, null, new EstimoteServerException(0, e.toString()));
        }
      }
    });
  }

  private static <T> void deliver(final CloudCallback<T> callback, final T result, final EstimoteServerException error) {
    // Callbacks run on the main looper, never on the worker thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        if (error == null) {
          callback.success(result);
        } else {
          callback.failure(error);
        }
      }
    });
  }
}
