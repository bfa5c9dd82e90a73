package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cocos2d-x script bridge: there is no script engine, so each script given to
 * evalString is kept in order, for a run to show.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> evaluated = new ArrayList<>();

    public static void evalString(String script) {
        evaluated.add(script);
    }
}
