// Stand-in for DexKit's FindClass query: holds the class matcher.
package org.luckypray.dexkit.query;

import org.luckypray.dexkit.query.matchers.ClassMatcher;

public class FindClass {
    private ClassMatcher matcher = ClassMatcher.create();

    public static FindClass create() {
        return new FindClass();
    }

    public FindClass matcher(ClassMatcher matcher) {
        this.matcher = matcher;
        return this;
    }

    public ClassMatcher getMatcher() {
        return matcher;
    }
}
