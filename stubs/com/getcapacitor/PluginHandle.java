// Stand-in for Capacitor's PluginHandle: one loaded plugin, its name and its @PluginMethod methods.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginHandle {
    private final Plugin instance;

    PluginHandle(Bridge bridge, Class<? extends Plugin> type) throws ReflectiveOperationException {
        instance = type.getDeclaredConstructor().newInstance();
        instance.bridge = bridge;
    }

    public String getId() { return instance.getClass().getAnnotation(CapacitorPlugin.class).name(); }

    public Plugin getInstance() { return instance; }

    public void invoke(String methodName, PluginCall call) throws ReflectiveOperationException {
        Method method = instance.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
        try {
            method.invoke(instance, call);
        } catch (InvocationTargetException e) {
            // An exception from a plugin method reaches the caller as a RuntimeException, whereas
            // Capacitor's PluginHandle throws its own PluginInvocationException.
            throw new RuntimeException(e.getCause());
        }
    }
}
