// Stand-in for DexKit's ClassData: one class found, loaded on request.
package org.luckypray.dexkit.result;

public class ClassData {
    private final String name;

    public ClassData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Class<?> getInstance(ClassLoader classLoader) throws ClassNotFoundException {
        return Class.forName(name, false, classLoader);
    }
}
