// Stand-in for DexKit's ClassDataList: the classes a query found.
package org.luckypray.dexkit.result;

import java.util.ArrayList;

public class ClassDataList extends ArrayList<ClassData> {
}
