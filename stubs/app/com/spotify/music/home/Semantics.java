// Part of the music app stand-in: its (minified) Compose UI semantics tree as a Compose host view
// hands it out through getSemanticsOwner(): an owner with a root getter, nodes with children,
// bounds in root and window pixels, and a configuration whose map holds accessibility keys.
package com.spotify.music.home;

import java.util.ArrayList;
import java.util.List;

public final class Semantics {
    public static final Key TEXT = new Key("Text");
    public static final Key SELECTED = new Key("Selected");

    private Semantics() {
    }

    public static final class Owner {
        private final FilterChipRow view;

        Owner(FilterChipRow view) {
            this.view = view;
        }

        /** A fresh tree from the view's current state, as Compose builds its nodes on each call. */
        public Node getUnmergedRootSemanticsNode() {
            return view.semanticsTree();
        }
    }

    public static final class Node {
        final Config config = new Config();
        final List<Node> children = new ArrayList<>();
        final Bounds bounds;
        final int windowX;
        final int windowY;

        Node(float left, float top, float right, float bottom, int windowX, int windowY) {
            bounds = new Bounds(left, top, right, bottom);
            this.windowX = windowX;
            this.windowY = windowY;
        }

        /**
         * Both flags are ignored; this tree has no replaced or fake nodes for them to filter.
         */
        public List<Node> getChildren(boolean includeReplacedSemantics, boolean includeFakeNodes) {
            return new ArrayList<>(children);
        }

        public Bounds getBoundsInRoot() {
            return bounds;
        }

        public Bounds getBoundsInWindow() {
            return new Bounds(bounds.a + windowX, bounds.b + windowY, bounds.c + windowX, bounds.d + windowY);
        }

        public Config getConfig() {
            return config;
        }
    }

    /** A rectangle; minified, its fields a, b, c, d are left, top, right, bottom in declaration order. */
    public static final class Bounds {
        final float a;
        final float b;
        final float c;
        final float d;

        Bounds(float a, float b, float c, float d) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
        }
    }

    public static final class Config {
        final PropertyMap props = new PropertyMap();

        void set(Key key, Object value) {
            props.put(key, value);
        }
    }

    /** A scatter map: keys and values in two parallel arrays. */
    static final class PropertyMap {
        Object[] keys = new Object[4];
        Object[] values = new Object[4];
        int size;

        /**
         * A repeated key is appended, not replaced as in a scatter map.
         */
        void put(Object key, Object value) {
            if (size == keys.length) {
                keys = java.util.Arrays.copyOf(keys, size * 2);
                values = java.util.Arrays.copyOf(values, size * 2);
            }
            keys[size] = key;
            values[size++] = value;
        }
    }

    public static final class Key {
        final String name;

        Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "AccessibilityKey: " + name;
        }
    }
}
