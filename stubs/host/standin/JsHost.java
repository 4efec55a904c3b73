package standin;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's JavaScript side (its engine and native bridge don't run on a desktop
 * JVM): a React context on the app, the native modules that the app's own packages create, each
 * initialized as React Native does, and a device-event emitter that records each event JavaScript
 * would receive as {name, data}.
 */
public class JsHost extends ReactApplicationContext {
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> modules = new HashMap<>();

    public JsHost(Application application) {
        super(application);
        List<ReactPackage> packages = ((ReactApplication) application).getReactNativeHost()
                .getReactInstanceManager().getPackages();
        for (ReactPackage reactPackage : packages) {
            // React Native's own packages make their modules lazily, inside the runtime.
            if (!(reactPackage instanceof TurboReactPackage)) {
                for (NativeModule module : reactPackage.createNativeModules(this)) {
                    // React Native initializes each module when it creates it.
                    module.initialize();
                    modules.put(module.getName(), module);
                }
            }
        }
    }

    /** The module JavaScript reaches as NativeModules[name]. */
    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) modules.get(name);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> events.add(args)));
    }
}
