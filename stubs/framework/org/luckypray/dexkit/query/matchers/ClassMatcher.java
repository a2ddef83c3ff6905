// Stand-in for DexKit's ClassMatcher: the string constants a class must use (substring match).
package org.luckypray.dexkit.query.matchers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClassMatcher {
    private final List<String> usingStrings = new ArrayList<>();

    public static ClassMatcher create() {
        return new ClassMatcher();
    }

    public ClassMatcher usingStrings(String... strings) {
        usingStrings.addAll(Arrays.asList(strings));
        return this;
    }

    public List<String> getUsingStrings() {
        return usingStrings;
    }
}
