/*
 * Records how native code settles a promise and lets a test wait for that while the main looper
 * keeps running.
 */
package standin;

import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for React Native's JavaScript side: a promise as JavaScript awaits it, settled once
 * with a value, or with a code and a message.
 */
public class JsPromise implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    public volatile Object value;
    public volatile boolean rejected;
    public volatile String code;
    public volatile String message;

    /** Waits up to 30 s for the promise to settle, letting the main looper run meanwhile. */
    public JsPromise await() throws InterruptedException {
        for (int i = 0; i < 3000 && !settled.await(10, TimeUnit.MILLISECONDS); i++) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowLooper.idleMainLooper();
            }
        }
        if (settled.getCount() > 0) {
            throw new AssertionError("the promise never settled");
        }
        return this;
    }

    @Override
    public void resolve(Object result) {
        value = result;
        settled.countDown();
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        this.rejected = true;
        this.code = code;
        // With neither message nor throwable, the message stays null, whereas React Native's
        // PromiseImpl falls back to a default message.
        this.message = message != null ? message : throwable == null ? null : throwable.getMessage();
        settled.countDown();
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, null, throwable, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message, throwable, null);
    }

    @Override
    public void reject(Throwable throwable) {
        reject("EUNSPECIFIED", null, throwable, null);
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
        reject("EUNSPECIFIED", null, throwable, userInfo);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        reject(code, null, null, userInfo);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
        reject(code, null, throwable, userInfo);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        reject(code, message, null, userInfo);
    }

    @Override
    public void reject(String message) {
        reject("EUNSPECIFIED", message, null, null);
    }
}
