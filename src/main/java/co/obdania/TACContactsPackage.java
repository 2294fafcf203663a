/*
 * Registers one native module, TACContactsModule, with the React Native bridge, and adds no
 * JavaScript modules or view managers.
 */
package co.obdania;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands the module to React Native: an app lists {@code new TACContactsPackage()} in its ReactActivity's getPackages().
 */
public class TACContactsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built for each call and bound to the context passed in. The tests pick
        // it out either by index 0 or by the name "TACContacts".
        List<NativeModule> modules = new ArrayList<NativeModule>();
        modules.add(new TACContactsModule(reactContext));
        return modules;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
