package com.pelretro.facemelter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES 1.0 (GL10), which these machines lack, so that the
 * renderer can run: glGenTextures hands out fresh names, every other call answers a default.
 */
public class StandInGL10 implements InvocationHandler {
    private int mLastName;

    public static GL10 create() {
        return create(new StandInGL10());
    }

    public static GL10 create(InvocationHandler handler) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, handler);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if(method.getName().equals("glGenTextures")) {
            int[] names = (int[]) args[1];
            for(int i = 0; i < (Integer) args[0]; i++)
                names[(Integer) args[2] + i] = ++mLastName;
        }
        return method.getReturnType() == int.class ? (Object) 0 : null;
    }
}
