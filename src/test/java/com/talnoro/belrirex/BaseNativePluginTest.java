/*
 * Robolectric tests for the React Native module BaseNativePlugin. Most tests drive one promise
 * method through TestSupport.call and check the resolved value, the rejection code or a side
 * effect such as a started intent or a written file. start() builds a fresh app and JS host before
 * every test, so shadow settings for app ops, location, the package manager and the media
 * retriever apply to one test only. The module sees those settings through the host's current
 * activity. Location tests move time forward with the main looper. startLocation results are read
 * from the events the host records.
 */
package com.talnoro.belrirex;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.JsHost;
import standin.JsPromise;

import static com.talnoro.belrirex.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseNativePluginTest {
    /**
     * Plays JavaScript's side: it hands out the app's registered modules, records emitted events
     * as name and payload pairs, and tracks the current activity.
     */
    private JsHost js;
    private BaseNativePlugin base;
    private Activity activity;

    /**
     * Runs before every test, so module state and the process-wide helpers that TestSupport resets
     * never carry over from an earlier test.
     */
    @Before
    public void start() {
        js = TestSupport.startReactNative();
        base = js.module("BaseNativePlugin");
        // The module reads meta-data from this activity and starts its intents on it, so the
        // shadowOf(activity) checks below see what the module launched.
        activity = js.getCurrentActivity();
    }

    @Test
    public void getChannelReadsTheActivityMetaData() throws Exception {
        // The activity from TestSupport has a DEMO_CHANNEL value in its manifest meta-data, and
        // getChannel resolves with that value.
        assertEquals("huawei", call(base::getChannel).value);
        // A bare Activity has no such meta-data, so once it is the current activity getChannel
        // falls back to "android".
        js.onHostResume(Robolectric.buildActivity(Activity.class).get());
        assertEquals("android", call(base::getChannel).value);
    }

    @Test
    public void allFilePermissionAsksTheSettingsUntilGranted() throws Exception {
        // While the op is errored, both methods resolve with an empty string. getAllFilePermission
        // also opens the system all-files-access screen for this package and waits for a result.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        assertEquals("", call(base::checkAllFilePermission).value);
        assertEquals("", call(base::getAllFilePermission).value);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.intent.getAction());
        assertEquals("package:com.talnoro.belrirex", asked.intent.getDataString());
        assertEquals(1003, asked.requestCode);

        // Switching the op to allowed is enough for both methods to resolve "granted" without
        // opening any screen.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals("granted", call(base::checkAllFilePermission).value);
        assertEquals("granted", call(base::getAllFilePermission).value);

        // Android 10 has no such settings screen.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        // At this SDK level the method resolves with an empty string and starts nothing, even
        // though the op is still allowed.
        assertEquals("", call(base::getAllFilePermission).value);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Sets the manage-external-storage app op for this app's uid and package, which is the mode
     * these tests switch between errored and allowed.
     */
    private void allFilesAccess(int mode) {
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(), mode);
    }

    /**
     * With this channel value the module reports "granted" even though the op is errored. unzipAPK
     * starts no activity, even for a path whose file was never written.
     */
    @Test
    public void sanxingChannelNeedsNoFilePermissionAndInstallsNoApk() throws Exception {
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        TestSupport.setChannel(activity, "sanxing");
        assertEquals("granted", call(base::checkAllFilePermission).value);
        assertEquals("granted", call(base::getAllFilePermission).value);
        base.unzipAPK(new File(activity.getCacheDir(), "update.apk").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private ShadowLocationManager locationService() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a network-provider fix stamped with the current elapsed realtime, so the fix is fresh
     * at the moment it is made.
     */
    private static Location fix(double longitude, double latitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(android.os.SystemClock.elapsedRealtime()));
        return location;
    }

    /**
     * With fine permission and the network provider on, getLocation resolves a map with the
     * provider's last known longitude and latitude. For example, a fix at 116.4, 39.9 comes back
     * within 1e-9.
     */
    @Test
    public void getLocationResolvesTheFix() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationService().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locationService().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(116.4, 39.9));
        ReadableMap location = (ReadableMap) call(base::getLocation).value;
        assertEquals(116.4, location.getDouble("longitude"), 1e-9);
        assertEquals(39.9, location.getDouble("latitude"), 1e-9);
    }

    /**
     * Each step removes exactly one cause, so the codes show the order of the checks. No
     * permission gives 10502 and location switched off gives 10503. With every listed provider off
     * the code is 10504. An enabled provider that never delivers a fix gives 10510.
     */
    @Test
    public void getLocationRejectsInOrder() throws Exception {
        assertEquals("10502", call(base::getLocation).code);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locationService().setLocationEnabled(false);
        assertEquals("10503", call(base::getLocation).code);
        locationService().setLocationEnabled(true);
        // Providers are turned off by name so that none of the four can be picked. Only then does
        // the all-off case show up.
        for (String provider : new String[] {"network", "gps", "passive", "fused"}) {
            locationService().setProviderEnabled(provider, false);
        }
        assertEquals("10504", call(base::getLocation).code);
        locationService().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The promise is handed in directly because it settles only after the main looper has been
        // idled 31 seconds forward. Calling call() first would block before time could move.
        JsPromise noFix = new JsPromise();
        base.getLocation(noFix);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals("10510", noFix.await().code);
    }

    @Test
    public void startLocationSendsEventsUntilStopped() throws Exception {
        // startLocation answers through events named after the module, not through a promise. Each
        // payload carries isSuccess and a data map.
        base.startLocation();
        ReadableMap error = (ReadableMap) js.events.get(0)[1];
        assertEquals("BaseNativePlugin", js.events.get(0)[0]);
        assertFalse(error.getBoolean("isSuccess"));
        assertEquals("10502", error.getMap("data").getString("code"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        base.startLocation();
        // The simulated fix reaches registered listeners, and idling the main looper lets the
        // module's update become the second recorded event.
        locationService().simulateLocation(fix(121.5, 31.2));
        ShadowLooper.idleMainLooper();
        ReadableMap event = (ReadableMap) js.events.get(1)[1];
        assertEquals("location", event.getString("event"));
        assertTrue(event.getBoolean("isSuccess"));
        assertEquals(121.5, event.getMap("data").getDouble("longitude"), 1e-9);
        assertEquals(31.2, event.getMap("data").getDouble("latitude"), 1e-9);

        // After stopLocation a further fix adds no event, so the count stays at two.
        base.stopLocation();
        locationService().simulateLocation(fix(120, 30));
        ShadowLooper.idleMainLooper();
        assertEquals(2, js.events.size());
    }

    @Test
    public void getAddressTakesTheFirstAddress() throws Exception {
        // With the Geocoder unmocked no address is found, and the resolved map has no keys at all.
        assertEquals(0, ((ReadableMap) call(p -> base.getAddress("39.9", "116.4", p)).value).toHashMap().size());
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("北京市");
        address.setLocality("北京");
        address.setSubLocality("东城区");
        address.setPostalCode("100010");
        ReadableMap map;
        // Only Geocoder objects built inside this block are mocks. The stub answers only latitude
        // 39.9, longitude 116.4 and one result, so the module must parse its two string arguments
        // in that order and ask for a single address.
        try (MockedConstruction<Geocoder> geocoder = mockConstruction(Geocoder.class, (mock, context) ->
                when(mock.getFromLocation(39.9, 116.4, 1)).thenReturn(Collections.singletonList(address)))) {
            map = (ReadableMap) call(p -> base.getAddress("39.9", "116.4", p)).value;
        }
        assertEquals("北京市", map.getString("province"));
        assertEquals("北京", map.getString("city"));
        assertEquals("东城区", map.getString("district"));
        // The address sets no AOI name and no feature name, and the map holds empty strings for
        // both rather than leaving the keys out.
        assertEquals("", map.getString("aoiName"));
        assertEquals("100010", map.getString("adCode"));
        assertEquals("", map.getString("featureName"));
    }

    @Test
    public void zipAndUnzipRoundTripAndRefuseEscapingEntries() throws Exception {
        File source = new File(activity.getFilesDir(), "src/sub");
        assertTrue(source.mkdirs());
        Files.writeString(new File(source, "a.txt").toPath(), "nested");
        File zip = new File(activity.getCacheDir(), "out.zip");
        File target = new File(activity.getCacheDir(), "unzipped");
        // zipFile is given the parent of src/sub, so entries are stored relative to src. Unzipping
        // therefore recreates sub/a.txt under the target directory.
        assertEquals(true, call(p -> base.zipFile(source.getParent(), zip.getPath(), p)).value);
        assertEquals(true, call(p -> base.unzipFile(zip.getPath(), target.getPath(), p)).value);
        assertEquals("nested", Files.readString(new File(target, "sub/a.txt").toPath()));

        // The entry name ../escaped.txt points one level above the target. unzipFile must reject
        // the promise and leave no file beside the target.
        File evil = new File(activity.getCacheDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
        }
        assertTrue(call(p -> base.unzipFile(evil.getPath(), target.getPath(), p)).rejected);
        assertFalse(new File(activity.getCacheDir(), "escaped.txt").exists());
    }

    @Test
    public void unzipApkOpensTheInstallerThroughTheFileProvider() throws Exception {
        File apk = new File(activity.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1});
        base.unzipAPK(apk.getPath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's file provider, with the cache file under
        // the cache segment. It is sent with the package-archive MIME type.
        assertEquals("content://com.talnoro.belrirex.fileprovider/cache/update.apk", install.getDataString());
    }

    @Test
    public void getVideoFirstImageSavesTheFirstFrame() throws Exception {
        // The retriever shadow holds one red 64x48 frame at time 1 for this path. The module saves
        // that frame as digits followed by _video_thumb.jpg in the given directory and resolves
        // with the path.
        ShadowMediaMetadataRetriever.addFrame("/videos/v.mp4", 1, TestSupport.filled(64, 48, Color.RED));
        String path = (String) call(p -> base.getVideoFirstImage("/videos/v.mp4", activity.getCacheDir().getPath(), p)).value;
        assertTrue(path.matches(".*/\\d+_video_thumb\\.jpg"));
        Bitmap thumb = BitmapFactory.decodeFile(path);
        assertEquals(64, thumb.getWidth());
        // The thumbnail is a JPEG, so the centre pixel (32, 24) is checked against margins rather
        // than exact red.
        assertTrue(Color.red(thumb.getPixel(32, 24)) > 240 && Color.green(thumb.getPixel(32, 24)) < 16);

        // A path with no registered frame rejects with code NO_FRAME. A path whose data source
        // throws rejects with that exception's message, here "gone".
        assertEquals("NO_FRAME", call(p -> base.getVideoFirstImage("/videos/empty.mp4", activity.getCacheDir().getPath(), p)).code);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/videos/gone.mp4"), new IllegalArgumentException("gone"));
        assertEquals("gone", call(p -> base.getVideoFirstImage("/videos/gone.mp4", activity.getCacheDir().getPath(), p)).message);
    }

    @Test
    public void jsonToReactKeepsEveryJsonValue() throws Exception {
        // One object covers every JSON kind, including nested arrays, a null inside an array and
        // an empty array inside an object inside an array. This checks that jsonToReact converts
        // recursively and keeps explicit nulls as null-valued keys.
        JSONObject json = new JSONObject("{\"s\":\"x\",\"i\":7,\"d\":1.5,\"b\":true,\"n\":null,"
                + "\"o\":{\"a\":[1,\"two\",false,null,{\"k\":[]}]}}");
        ReadableMap map = JsonConvert.jsonToReact(json);
        assertEquals("x", map.getString("s"));
        assertEquals(7, map.getInt("i"));
        assertEquals(1.5, map.getDouble("d"), 0);
        assertTrue(map.getBoolean("b"));
        assertTrue(map.hasKey("n") && map.isNull("n"));
        ReadableArray array = map.getMap("o").getArray("a");
        assertEquals(1, array.getInt(0));
        assertEquals("two", array.getString(1));
        assertFalse(array.getBoolean(2));
        assertTrue(array.isNull(3));
        assertEquals(0, array.getMap(4).getArray("k").size());
    }

    @Test
    public void exitAppFinishesTheActivity() {
        // exitApp finishes the host's current activity.
        base.exitApp();
        assertTrue(activity.isFinishing());
    }
}
