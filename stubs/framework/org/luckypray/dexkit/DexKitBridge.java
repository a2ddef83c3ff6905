// Stand-in for DexKit's DexKitBridge: instead of an APK's dex files it reads the class files of
// the app it was created for (a classes folder or a jar) and finds classes by the string
// constants their code uses.
package org.luckypray.dexkit;

import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.ClassDataList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DexKitBridge {
    /** Class name → the string constants in its constant pool. */
    private final Map<String, Set<String>> strings = new LinkedHashMap<>();

    private DexKitBridge() {
    }

    public static DexKitBridge create(String apkPath) {
        DexKitBridge bridge = new DexKitBridge();
        File file = new File(apkPath);
        try {
            if (file.isDirectory()) {
                List<Path> classFiles = new ArrayList<>();
                try (Stream<Path> walk = Files.walk(file.toPath())) {
                    walk.filter(p -> p.toString().endsWith(".class")).forEach(classFiles::add);
                }
                for (Path p : classFiles) {
                    String name = file.toPath().relativize(p).toString().replace(File.separatorChar, '.');
                    bridge.read(name, Files.readAllBytes(p));
                }
            } else {
                try (ZipFile zip = new ZipFile(file)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry e = entries.nextElement();
                        if (!e.getName().endsWith(".class")) continue;
                        try (InputStream in = zip.getInputStream(e)) {
                            bridge.read(e.getName().replace('/', '.'), in.readAllBytes());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + apkPath, e);
        }
        return bridge;
    }

    public ClassDataList findClass(FindClass query) {
        ClassDataList found = new ClassDataList();
        List<String> wanted = query.getMatcher().getUsingStrings();
        for (Map.Entry<String, Set<String>> e : strings.entrySet()) {
            boolean all = true;
            for (String w : wanted) {
                boolean hit = false;
                for (String s : e.getValue()) {
                    if (s.contains(w)) {
                        hit = true;
                        break;
                    }
                }
                if (!hit) {
                    all = false;
                    break;
                }
            }
            if (all) found.add(new ClassData(e.getKey()));
        }
        return found;
    }

    private void read(String fileName, byte[] bytes) throws IOException {
        String className = fileName.substring(0, fileName.length() - ".class".length());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        if (in.readInt() != 0xCAFEBABE) return;
        in.readUnsignedShort();
        in.readUnsignedShort();
        int count = in.readUnsignedShort();
        Map<Integer, String> utf8 = new LinkedHashMap<>();
        List<Integer> stringRefs = new ArrayList<>();
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1: utf8.put(i, in.readUTF()); break;
                case 8: stringRefs.add(in.readUnsignedShort()); break;
                case 7: case 16: case 19: case 20: in.readUnsignedShort(); break;
                case 15: in.readUnsignedByte(); in.readUnsignedShort(); break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: in.readInt(); break;
                case 5: case 6: in.readLong(); i++; break;
                // A class whose constant pool holds a tag not listed here is left out of the
                // index, so no query finds it, whereas DexKit searches every class.
                default: return;
            }
        }
        Set<String> constants = new HashSet<>();
        for (int ref : stringRefs) constants.add(utf8.get(ref));
        strings.put(className, constants);
    }
}
