package vicio.util;

import vicio.textutil.Strings;

public class Greeting {
    public static String greet(String name) {
        return Strings.shout("hello " + name);
    }
}
